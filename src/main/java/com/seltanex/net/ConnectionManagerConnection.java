package com.seltanex.net;

import com.seltanex.info.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * A TCP connection opened or accepted by a connection manager.
 */
public class ConnectionManagerConnection extends Connection
{
	private static final String LOG_ID = "ConnMgrConn";

	/** The port: the remote one for a connection this side opened, the local one for an accepted one. */
	public final int port;

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;

	public ConnectionManagerConnection(Socket socket, int port, boolean incoming) throws IOException
	{
		super(incoming);
		this.socket = socket;
		this.port = port;
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	@Override public String getHostName() { return socket.getInetAddress().getHostAddress(); }
	@Override public InputStream getInputStream() { return in; }
	@Override public OutputStream getOutputStream() { return out; }
	@Override public boolean isOtherSideLocal() { return socket.getInetAddress().isLoopbackAddress(); }
	@Override public boolean isClosed() { return socket.isClosed(); }

	@Override
	public void close()
	{
		try
		{
			socket.close();
		}
		catch(IOException ex)
		{
			Log.warn(LOG_ID, ex);
		}
	}

	@Override public void setSoTimeout(int timeout) throws SocketException { socket.setSoTimeout(timeout); }
	@Override public void clearSoTimeout() throws SocketException { socket.setSoTimeout(0); }
	@Override public void setTcpNoDelay(boolean on) throws SocketException { socket.setTcpNoDelay(on); }

	@Override
	public String toString()
	{
		return getHostName() + ":" + port;
	}
}
