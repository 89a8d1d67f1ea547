// Base of the stand-ins for the sign unit's local TCP services (the Digi modem service, the GPS
// daemon, the switch-closure service), which run on the unit and can't be had here: it listens on
// 127.0.0.1 at the service's port and writes what the service would send to every client.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LocalServiceStandIn implements AutoCloseable
{
	private final ServerSocket server;
	private final List<Socket> clients = new CopyOnWriteArrayList<>();

	protected LocalServiceStandIn(int port) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, getClass().getSimpleName());
		t.setDaemon(true);
		t.start();
	}

	private void accept()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket s = server.accept();
				clients.add(s);
				connected(s);
			}
			catch (IOException ex)
			{
				// closed
			}
		}
	}

	/** Called for each new client. */
	protected void connected(Socket s) throws IOException
	{
	}

	/** How many clients have connected so far. */
	public int clientCount()
	{
		return clients.size();
	}

	/** Writes the bytes to every client; a client that fails is dropped. */
	protected synchronized void sendToAll(byte[] b)
	{
		for (Socket s : clients)
		{
			try
			{
				OutputStream out = s.getOutputStream();
				out.write(b);
				out.flush();
			}
			catch (IOException ex)
			{
				clients.remove(s);
			}
		}
	}

	@Override
	public void close() throws IOException
	{
		server.close();
		for (Socket s : clients)
		{
			s.close();
		}
	}
}
