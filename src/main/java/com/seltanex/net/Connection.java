package com.seltanex.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * One two-way byte stream to another party: a socket, a carrier channel, or nothing at all
 * (FakeConnection).
 */
public abstract class Connection implements AutoCloseable
{
	/** True if the other side opened this connection (it was accepted by a listener). */
	public final boolean incoming;

	public Connection(boolean incoming)
	{
		this.incoming = incoming;
	}

	public abstract String getHostName();

	public abstract InputStream getInputStream();

	public abstract OutputStream getOutputStream();

	public abstract boolean isOtherSideLocal();

	public abstract boolean isClosed();

	@Override
	public abstract void close();

	public abstract void setSoTimeout(int timeout) throws SocketException;

	public abstract void clearSoTimeout() throws SocketException;

	public abstract void setTcpNoDelay(boolean on) throws SocketException;
}
