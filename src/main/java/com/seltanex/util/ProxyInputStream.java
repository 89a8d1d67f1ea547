package com.seltanex.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads from whatever stream was last set with setBuffer, so that one
 * long-lived reader (a DataInputStream, say) can be fed one packet after another. Reading past
 * the current buffer's end signals end of stream.
 */
public class ProxyInputStream extends InputStream
{
	private volatile InputStream buffer;

	public void setBuffer(InputStream in)
	{
		buffer = in;
	}

	@Override
	public int read() throws IOException
	{
		InputStream in = buffer;
		if(in == null) throw new EOFException();
		return in.read();
	}

	@Override
	public int read(byte[] b, int offset, int length) throws IOException
	{
		InputStream in = buffer;
		if(in == null) throw new EOFException();
		return in.read(b, offset, length);
	}

	@Override
	public int available() throws IOException
	{
		InputStream in = buffer;
		return in == null ? 0 : in.available();
	}

	@Override
	public void close() throws IOException
	{
		buffer = null;
	}
}
