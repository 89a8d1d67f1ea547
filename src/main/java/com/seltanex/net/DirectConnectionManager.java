package com.seltanex.net;

import com.seltanex.info.Log;
import com.seltanex.util.NetworkConnectClient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Connection manager that opens plain TCP connections to its address, accepts TCP connections on
 * the ports it listens on, and sends and receives plain UDP datagrams.
 */
public class DirectConnectionManager extends ConnectionManager
{
	private static final String LOG_ID = "DirectConnMgr";

	/** The shared secret that protocols on this manager's connections answer challenges with. */
	public volatile byte[] challengeResponseSecret;

	private final boolean debug;
	private volatile boolean started = false;

	private final HashSet<Connection> connections = new HashSet<>();
	/** Listening sockets and who is told of their connections. */
	private final HashMap<ServerSocket, ConnectionListener> listeners = new HashMap<>();
	private final HashMap<Integer, DatagramSocket> datagramSockets = new HashMap<>();

	/**
	 * @param host the address connections go to
	 * @param timeout seconds to wait for a connection to open; 0 waits as long as the system does
	 * @param secret the challenge-response secret (may be null)
	 * @param debug log each connection opened and accepted
	 */
	public DirectConnectionManager(String host, int timeout, byte[] secret, boolean debug)
	{
		super(host, timeout);
		this.challengeResponseSecret = secret;
		this.debug = debug;
	}

	/** Start accepting connections on the ports listened on so far; later ones start at once. */
	@Override
	public void start()
	{
		synchronized(listeners)
		{
			if(started) return;
			started = true;
			for(ServerSocket s : listeners.keySet()) startAccepting(s, listeners.get(s));
		}
	}

	/**
	 * Listen for TCP connections on port and hand each accepted one to listener.
	 * @param localOnly accept connections on the loopback interface only
	 * @param bindAddress the local address to listen on (null: all addresses)
	 */
	public void listen(ConnectionListener listener, int port, boolean localOnly, String bindAddress) throws IOException
	{
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		InetAddress addr = localOnly ? InetAddress.getLoopbackAddress() : bindAddress == null ? null : InetAddress.getByName(bindAddress);
		s.bind(new InetSocketAddress(addr, port));
		Log.info(LOG_ID, "Listening on %s", s.getLocalSocketAddress());
		synchronized(listeners)
		{
			listeners.put(s, listener);
			if(started) startAccepting(s, listener);
		}
	}

	private void startAccepting(ServerSocket s, ConnectionListener listener)
	{
		Thread t = new Thread(() -> {
			while(!s.isClosed())
			{
				try
				{
					Socket socket = s.accept();
					ConnectionManagerConnection c = new ConnectionManagerConnection(socket, s.getLocalPort(), true);
					if(debug) Log.info(LOG_ID, "Accepted a connection from %s on port %d", c.getHostName(), c.port);
					listener.newConnection(c);
				}
				catch(Exception | Error ex)
				{
					if(!s.isClosed()) Log.error(LOG_ID, ex);
				}
			}
		}, "DirectConnMgr-accept-" + s.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	@Override
	public boolean connect(NetworkConnectClient client) throws IOException
	{
		// Nothing stays open: each getConnection opens its own socket.
		connected = true;
		return true;
	}

	@Override
	public ConnectionManagerConnection getConnection(int port) throws IOException
	{
		return getConnection(connectionAddress, port, false);
	}

	/** Open a TCP connection; bindToEthernetAddress has no meaning here, the system picks the local address. */
	@Override
	public ConnectionManagerConnection getConnection(String host, int port, boolean bindToEthernetAddress) throws IOException
	{
		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(host, port), connectionType * 1000);
		}
		catch(IOException ex)
		{
			socket.close();
			throw ex;
		}
		ConnectionManagerConnection c = new ConnectionManagerConnection(socket, port, false);
		if(debug) Log.info(LOG_ID, "Connected to %s:%d", host, port);
		synchronized(connections)
		{
			connections.removeIf(Connection::isClosed);
			connections.add(c);
		}
		return c;
	}

	@Override
	public void closeConnection(Connection c)
	{
		c.close();
		synchronized(connections) { connections.remove(c); }
	}

	@Override
	public void disconnect()
	{
		ArrayList<Connection> open;
		synchronized(connections)
		{
			open = new ArrayList<>(connections);
			connections.clear();
		}
		for(Connection c : open) c.close();
		connected = false;
	}

	@Override
	public void dispose()
	{
		closeListeningPorts();
		disconnect();
		synchronized(datagramSockets)
		{
			for(DatagramSocket s : datagramSockets.values()) s.close();
			datagramSockets.clear();
		}
	}

	@Override
	public void closeListeningPorts()
	{
		synchronized(listeners)
		{
			for(ServerSocket s : listeners.keySet())
			{
				try { s.close(); } catch(IOException ex) { Log.warn(LOG_ID, ex); }
			}
			listeners.clear();
		}
	}

	@Override
	public void reconnectDesired(Object reason)
	{
		// Direct connections are opened per request; there is no standing link to re-establish.
		Log.debug(LOG_ID, "reconnectDesired(%s)", reason);
	}

	@Override
	public void addDisconnectListener(Object disconnectLock)
	{
		// No standing link, so nothing ever disconnects as a whole.
	}

	@Override
	public void setCommSecret(byte[] secret)
	{
		challengeResponseSecret = secret;
	}

	@Override
	public void sendDatagram(String address, int port, byte[] data, boolean bindToEthernetAddress) throws IOException
	{
		try(DatagramSocket s = new DatagramSocket())
		{
			s.send(new DatagramPacket(data, data.length, InetAddress.getByName(address), port));
		}
	}

	/** Also starts receiving UDP on port, if this manager isn't already. */
	@Override
	public void registerForIncomingDatagrams(DatagramReceiver receiver, String address, int port) throws IOException
	{
		super.registerForIncomingDatagrams(receiver, address, port);
		DatagramSocket s;
		synchronized(datagramSockets)
		{
			if(datagramSockets.containsKey(port)) return;
			s = new DatagramSocket(port);
			datagramSockets.put(port, s);
		}
		Thread t = new Thread(() -> {
			byte[] buffer = new byte[65536];
			while(!s.isClosed())
			{
				try
				{
					DatagramPacket p = new DatagramPacket(buffer, buffer.length);
					s.receive(p);
					byte[] data = new byte[p.getLength()];
					System.arraycopy(p.getData(), p.getOffset(), data, 0, data.length);
					deliverPacket(p.getAddress().getHostAddress(), port, data);
				}
				catch(Exception | Error ex)
				{
					if(!s.isClosed()) Log.error(LOG_ID, ex);
				}
			}
		}, "DirectConnMgr-udp-" + port);
		t.setDaemon(true);
		t.start();
	}
}
