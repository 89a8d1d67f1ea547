package com.seltanex.protocols.carrier;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * One frame on the carrier's network connection: channel (int), length (int), then that many
 * bytes. Frames carry at most MAX_DATA_LENGTH bytes; larger sends become several frames.
 */
public class LowLevelCarrierPacket
{
	public static final int MAX_DATA_LENGTH = 65536;

	public final int channel;
	public byte[] data;

	/** A packet of the first bytes of data[offset..offset+length), at most MAX_DATA_LENGTH of them. */
	public LowLevelCarrierPacket(int channel, byte[] data, int offset, int length)
	{
		this.channel = channel;
		this.data = Arrays.copyOfRange(data, offset, offset + Math.min(length, MAX_DATA_LENGTH));
	}

	/** Read one frame, blocking until all of it has arrived. */
	public LowLevelCarrierPacket(InputStream in) throws IOException
	{
		DataInputStream din = new DataInputStream(in);
		channel = din.readInt();
		int length = din.readInt();
		if(length < 0 || length > MAX_DATA_LENGTH)
			throw new IOException("Invalid carrier packet length " + length + " on channel " + channel);
		data = new byte[length];
		din.readFully(data);
	}

	/**
	 * Append as many leading bytes of more[offset..offset+length) as still fit.
	 * @return how many bytes were appended
	 */
	public int merge(byte[] more, int offset, int length)
	{
		int n = Math.min(length, MAX_DATA_LENGTH - data.length);
		if(n <= 0) return 0;
		byte[] merged = Arrays.copyOf(data, data.length + n);
		System.arraycopy(more, offset, merged, data.length, n);
		data = merged;
		return n;
	}

	public void write(OutputStream out) throws IOException
	{
		byte[] header = new byte[8];
		for(int i = 0; i < 4; i++)
		{
			header[i] = (byte)(channel >>> (24 - 8 * i));
			header[4 + i] = (byte)(data.length >>> (24 - 8 * i));
		}
		out.write(header);
		out.write(data);
	}
}
