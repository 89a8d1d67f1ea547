package com.seltanex.net;

import com.seltanex.info.Log;
import com.seltanex.util.NetworkConnectClient;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens connections and carries datagrams to one address, by whatever means the subclass has
 * (plain TCP/UDP in DirectConnectionManager, VPN transports in VpnConnectionManager).
 */
public abstract class ConnectionManager implements Reconnector
{
	private static final String LOG_ID = "ConnectionManager";

	/** The address this manager connects to. */
	protected final String connectionAddress;
	/** What the number means is up to the subclass (DirectConnectionManager: connect timeout in seconds). */
	protected final int connectionType;
	protected volatile boolean connected = false;

	/**
	 * Datagram receivers, keyed by "address:port"; an address of "*" takes datagrams from any
	 * sender on that port.
	 */
	protected final ConcurrentHashMap<String, DatagramReceiver> datagramReceivers = new ConcurrentHashMap<>();

	public ConnectionManager(String address, int type)
	{
		this.connectionAddress = address;
		this.connectionType = type;
	}

	public abstract void start();

	public abstract void dispose();

	/** Get ready to open connections; true if this manager can now do so. */
	public abstract boolean connect(NetworkConnectClient client) throws IOException;

	/** Close every connection this manager opened. */
	public abstract void disconnect();

	/** Open a connection to port on this manager's address. */
	public abstract Connection getConnection(int port) throws Exception;

	public abstract Connection getConnection(String host, int port, boolean bindToEthernetAddress) throws Exception;

	public abstract void closeConnection(Connection c);

	public abstract void addDisconnectListener(Object disconnectLock);

	public abstract void setCommSecret(byte[] secret);

	public abstract void closeListeningPorts();

	public abstract void sendDatagram(String address, int port, byte[] data, boolean bindToEthernetAddress) throws IOException;

	/**
	 * Have datagrams that arrive on port from address (any sender if address is null) handed to
	 * receiver. A later registration for the same address and port replaces the earlier one.
	 */
	public void registerForIncomingDatagrams(DatagramReceiver receiver, String address, int port) throws IOException
	{
		datagramReceivers.put(datagramKey(address, port), receiver);
	}

	/** Hand an arrived datagram to the receiver registered for its sender, or else for its port. */
	protected void deliverPacket(String host, int port, byte[] data)
	{
		DatagramReceiver r = datagramReceivers.get(datagramKey(host, port));
		if(r == null) r = datagramReceivers.get(datagramKey(null, port));
		if(r == null)
		{
			Log.debug(LOG_ID, "No receiver for a datagram from %s on port %d", host, port);
			return;
		}
		try
		{
			r.packet(host, port, data);
		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	protected static String datagramKey(String address, int port)
	{
		return (address == null ? "*" : address) + ":" + port;
	}
}
