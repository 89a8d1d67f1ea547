package com.seltanex.util;

import com.seltanex.net.Connection;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection with no socket behind it, for protocols whose packets are moved by someone else
 * (for example a unit session on the stateless unit multiplexer). It has no streams of its own.
 */
public class FakeConnection extends Connection
{
	private volatile boolean closed = false;

	public FakeConnection()
	{
		super(false);
	}

	@Override public String getHostName() { return null; }
	@Override public InputStream getInputStream() { return null; }
	@Override public OutputStream getOutputStream() { return null; }
	@Override public boolean isOtherSideLocal() { return false; }
	@Override public boolean isClosed() { return closed; }
	@Override public void close() { closed = true; }
	@Override public void setSoTimeout(int timeout) {}
	@Override public void clearSoTimeout() {}
	@Override public void setTcpNoDelay(boolean on) {}
}
