package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.info.Log;
import com.seltanex.protocols.ControlMessageCodec;
import com.seltanex.protocols.secure.EmbededProtocol;
import com.seltanex.protocols.secure.SecureProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SolarNet control messages, embedded in a SecureProtocol session under one identifier. Each
 * message travels as one packet (see ControlMessageCodec); every listener is handed each message
 * that arrives.
 */
public class SolarNetControlProtocol implements EmbededProtocol
{
	private static final String LOG_ID = "SolarNetControl";

	/** Where message classes are looked up by name. */
	private static final String[] MESSAGE_PACKAGES = { "com.seltanex.protocols.solarnetcontrol", "com.seltanex.solarnet.messages" };

	private final SecureProtocol protocol;
	private final int identifier;
	private final CopyOnWriteArrayList<SolarNetControlPacketHandler> listeners = new CopyOnWriteArrayList<>();

	public SolarNetControlProtocol(SecureProtocol sp, int identifier)
	{
		this.protocol = sp;
		this.identifier = identifier;
	}

	public void addListener(SolarNetControlPacketHandler h)
	{
		listeners.addIfAbsent(h);
	}

	public void sendMessage(SolarNetControlMessage msg) throws IOException
	{
		byte[] data = ControlMessageCodec.encode(msg, msg.getBinaryBlob());
		synchronized(protocol.sendLock)
		{
			DataOutputStream out = protocol.out;
			if(out == null) throw new IOException("The session is closed.");
			protocol.startPacket(identifier);
			out.write(data);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public int getIdentifier()
	{
		return identifier;
	}

	@Override
	public void readPacket(DataInputStream in, int protocolVersion) throws IOException
	{
		SolarNetControlMessage msg = ControlMessageCodec.decode(in, SolarNetControlMessage.class, MESSAGE_PACKAGES, SolarNetControlMessage::binaryBlob);
		if(msg == null) return;
		for(SolarNetControlPacketHandler h : listeners)
		{
			try
			{
				msg.invoke(h);
			}
			catch(Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}
}
