package com.seltanex.protocols;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.GsonUtcDateAdapter;

import dev.morphia.annotations.Transient;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.function.BiConsumer;

/**
 * The wire form of carrier control and SolarNet control messages: the class's simple name
 * (writeUTF), its JSON (FileUtils.writeLongUTF), an int blob length (-1 for none) and the blob's
 * bytes. Fields marked transient or with Morphia's @Transient stay out of the JSON.
 */
public final class ControlMessageCodec
{
	private static final String LOG_ID = "ControlMessageCodec";

	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(Date.class, new GsonUtcDateAdapter())
			.setExclusionStrategies(new ExclusionStrategy() {
				@Override public boolean shouldSkipField(FieldAttributes f) { return f.getAnnotation(Transient.class) != null; }
				@Override public boolean shouldSkipClass(Class<?> c) { return false; }
			})
			.create();

	private ControlMessageCodec() {}

	/**
	 * Encode a message. The blob is taken first, since getBinaryBlob may fill fields that the JSON
	 * carries (MsgSensorArchive's offsets).
	 */
	public static byte[] encode(Object msg, byte[] blob) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(msg.getClass().getSimpleName());
		FileUtils.writeLongUTF(out, GSON.toJson(msg));
		out.writeInt(blob == null ? -1 : blob.length);
		if(blob != null) out.write(blob);
		out.flush();
		return bytes.toByteArray();
	}

	/**
	 * Read one message's name, JSON and blob, and make the message: a subclass of base found in the
	 * first of the packages that has a class of that name. The blob (null if none) is handed to
	 * the message through binaryBlob before it is returned.
	 * @return the message, or null if no package has a message of that name (its bytes are read all
	 *         the same, so the stream stays in step)
	 */
	public static <T> T decode(DataInputStream in, Class<T> base, String[] packages, BiConsumer<T, byte[]> binaryBlob) throws IOException
	{
		String name = in.readUTF();
		String json = FileUtils.readLongUTF(in);
		int length = in.readInt();
		if(length < -1) throw new IOException("Invalid blob length " + length + " for " + name);
		byte[] data = null;
		if(length >= 0)
		{
			data = new byte[length];
			in.readFully(data);
		}
		for(String p : packages)
		{
			Class<?> c;
			try
			{
				c = Class.forName(p + "." + name, false, ControlMessageCodec.class.getClassLoader());
			}
			catch(ClassNotFoundException ex)
			{
				continue;
			}
			if(base.isAssignableFrom(c))
			{
				T msg = base.cast(GSON.fromJson(json, c));
				binaryBlob.accept(msg, data);
				return msg;
			}
		}
		Log.warn(LOG_ID, "Unknown control message %s", name);
		return null;
	}
}
