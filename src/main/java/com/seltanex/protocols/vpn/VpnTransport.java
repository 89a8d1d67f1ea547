package com.seltanex.protocols.vpn;

import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.VpnConnectionManager;
import com.seltanex.util.Md5Hmac;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * One VPN gateway (the "piercer") through which the units on an organization's private network are
 * reached.
 * Datagrams travel to and from the gateway over UDP as signed frames: type, host (writeUTF), port,
 * data length and data, then the first 8 bytes of the HMAC-MD5 of all that under the organization's
 * gateway key. The gateway passes DATA frames on to host:port, and sends back as DATA frames (host
 * being the sender) the datagrams arriving for the ports this transport listens on (LISTEN: from
 * anyone, REGISTER: from one host; DEREGISTER ends a REGISTER). Listening is renewed every minute by
 * the connection manager, which keeps the way through any NAT open.
 * A connection is a TCP connection to the gateway's port opened with a signed CONNECT frame naming
 * host and port; the gateway answers one byte (1: joined to host:port) and then relays the bytes.
 */
public class VpnTransport
{
	private static final String LOG_ID = "VpnTransport";
	
	public static final int DATA = 0;
	public static final int LISTEN = 1;
	public static final int REGISTER = 2;
	public static final int DEREGISTER = 3;
	public static final int CONNECT = 4;
	
	/** The transports made so far, by gateway "host:port" and key; they are kept for the life of the program. */
	private static final HashMap<String, VpnTransport> transports = new HashMap<String, VpnTransport>();
	
	private final String host;
	private final int port;
	private final Md5Hmac mac;
	private final DatagramSocket socket;
	/** The managers that use this gateway; each is handed every datagram, and routes it by its own receivers. */
	private final Set<VpnConnectionManager> managers = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<VpnConnectionManager, Boolean>()));
	
	/** One decoded frame. */
	public static class Frame
	{
		public int type;
		public String host;
		public int port;
		public byte[] data;
	}
	
	private VpnTransport(String host, int port, byte[] key) throws IOException
	{
		this.host = host;
		this.port = port;
		this.mac = new Md5Hmac(key);
		this.socket = new DatagramSocket();
		Thread t = new Thread(this::receive, "VpnTransport-" + getName());
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * The transports for a list of gateways, each "host:port". Entries that aren't are left out.
	 * Null (a misconfigured gateway) if there is no key.
	 */
	public static ArrayList<VpnTransport> getTransport(VpnConnectionManager manager, String[] hosts, byte[] key)
	{
		if (key == null) { return null; }
		ArrayList<VpnTransport> l = new ArrayList<VpnTransport>();
		for (String h : hosts)
		{
			int i = h == null ? -1 : h.lastIndexOf(':');
			try
			{
				add(l, manager, h.substring(0, i), Integer.parseInt(h.substring(i + 1)), key);
			}
			catch (RuntimeException ex)
			{
				Log.error(LOG_ID, "Gateway %s is not host:port", h);
			}
		}
		return l;
	}
	
	/** The transports for a primary and a secondary gateway (one if both are the same). Null if there is no key. */
	public static ArrayList<VpnTransport> getTransport(VpnConnectionManager manager, String host1, int port1, String host2, int port2, byte[] key)
	{
		if (key == null) { return null; }
		ArrayList<VpnTransport> l = new ArrayList<VpnTransport>();
		add(l, manager, host1, port1, key);
		add(l, manager, host2, port2, key);
		return l;
	}
	
	private static void add(ArrayList<VpnTransport> l, VpnConnectionManager manager, String host, int port, byte[] key)
	{
		if (host == null) { return; }
		VpnTransport t;
		synchronized (transports)
		{
			String name = host + ":" + port + "/" + HexFormat.of().formatHex(key);
			t = transports.get(name);
			if (t == null)
			{
				try
				{
					t = new VpnTransport(host, port, key);
					transports.put(name, t);
				}
				catch (IOException ex)
				{
					Log.error(LOG_ID, ex);
					return;
				}
			}
		}
		t.managers.add(manager);
		if (!l.contains(t)) { l.add(t); }
	}
	
	public String getName()
	{
		return host + ":" + port;
	}
	
	/** Signs and serializes one frame. */
	public static byte[] encode(int type, String host, int port, byte[] data, Md5Hmac mac) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeByte(type);
		out.writeUTF(host == null ? "" : host);
		out.writeInt(port);
		out.writeInt(data.length);
		out.write(data);
		byte[] body = b.toByteArray();
		out.write(mac.get(body), 0, 8);
		return b.toByteArray();
	}
	
	/** Checks the signature of one frame and reads it; a frame that is cut short or wrongly signed throws. */
	public static Frame decode(byte[] frame, Md5Hmac mac) throws IOException
	{
		if (frame.length < 8) { throw new IOException("VPN frame too short"); }
		byte[] body = Arrays.copyOf(frame, frame.length - 8);
		if (!MessageDigest.isEqual(Arrays.copyOf(mac.get(body), 8), Arrays.copyOfRange(frame, body.length, frame.length)))
		{
			throw new IOException("VPN frame signature does not match");
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		Frame f = new Frame();
		f.type = in.readUnsignedByte();
		f.host = in.readUTF();
		f.port = in.readInt();
		f.data = new byte[in.readInt()];
		in.readFully(f.data);
		return f;
	}
	
	private void send(int type, String address, int toPort, byte[] data) throws IOException
	{
		byte[] frame = encode(type, address, toPort, data, mac);
		socket.send(new DatagramPacket(frame, frame.length, new InetSocketAddress(host, port)));
	}
	
	public void sendDatagram(String address, int toPort, byte[] data) throws IOException
	{
		send(DATA, address, toPort, data);
	}
	
	/** Asks the gateway for the datagrams sent to port from address. */
	public void registerForDatagrams(VpnConnectionManager manager, String address, int toPort) throws IOException
	{
		managers.add(manager);
		send(REGISTER, address, toPort, new byte[0]);
	}
	
	/** Ends a registration; key is the manager's receiver key, "address:port". */
	public void deregisterForDatagrams(VpnConnectionManager manager, String key) throws IOException
	{
		int i = key.lastIndexOf(':');
		send(DEREGISTER, key.substring(0, i), Integer.parseInt(key.substring(i + 1)), new byte[0]);
	}
	
	/** Asks the gateway for the datagrams sent to port from anyone (and renews the request). */
	public void listenForDatagrams(int toPort) throws IOException
	{
		send(LISTEN, null, toPort, new byte[0]);
	}
	
	/** A TCP connection through the gateway to host:port. */
	public Connection getConnection(String toHost, int toPort) throws IOException
	{
		Socket s = new Socket();
		try
		{
			s.connect(new InetSocketAddress(host, port), 30000);
			s.getOutputStream().write(encode(CONNECT, toHost, toPort, new byte[0], mac));
			s.getOutputStream().flush();
			if (s.getInputStream().read() != 1) { throw new IOException(getName() + " could not reach " + toHost + ":" + toPort); }
			return new ConnectionManagerConnection(s, toPort, false);
		}
		catch (IOException ex)
		{
			s.close();
			throw ex;
		}
	}
	
	private void receive()
	{
		byte[] buffer = new byte[65536];
		while (!socket.isClosed())
		{
			try
			{
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				socket.receive(p);
				Frame f = decode(Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength()), mac);
				if (f.type != DATA) { continue; }
				VpnConnectionManager[] ms;
				synchronized (managers) { ms = managers.toArray(new VpnConnectionManager[0]); }
				for (VpnConnectionManager m : ms) { m.incomingDatagram(f.host, f.port, f.data); }
			}
			catch (Exception | Error ex)
			{
				if (!socket.isClosed()) { Log.error(LOG_ID, ex); }
			}
		}
	}
}
