// Stand-in for the VPN gateway ("piercer") an organization's units are reached through
// (protocols.vpn.VpnTransport's far end). Hands each datagram to the transports listening on its
// port (the sender's own included), or else sends it on as plain UDP; joins TCP connections to the host and port they name.
// Start: java stubs.VpnGateway PORT KEY   (KEY: the organization's gateway key as UTF-8 text)
package stubs;

import com.seltanex.protocols.vpn.VpnTransport;
import com.seltanex.util.Md5Hmac;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class VpnGateway implements AutoCloseable
{
	private final Md5Hmac mac;
	private final DatagramSocket udp;
	private final ServerSocket tcp;
	/** Who listens: "host:port" or "*:port" to the transports' addresses. */
	private final HashMap<String, HashSet<SocketAddress>> listeners = new HashMap<>();

	public VpnGateway(int port, byte[] key) throws IOException
	{
		mac = new Md5Hmac(key);
		udp = new DatagramSocket(port);
		tcp = new ServerSocket(udp.getLocalPort());
		daemon(this::relayDatagrams);
		daemon(this::acceptConnections);
	}

	public int getPort() { return udp.getLocalPort(); }

	public static void main(String[] args) throws Exception
	{
		VpnGateway g = new VpnGateway(Integer.parseInt(args[0]), args[1].getBytes(StandardCharsets.UTF_8));
		System.out.println("VPN gateway stand-in on port " + g.getPort());
		Thread.currentThread().join();
	}

	private static void daemon(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void relayDatagrams()
	{
		byte[] buffer = new byte[65536];
		while(!udp.isClosed())
		{
			try
			{
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				udp.receive(p);
				VpnTransport.Frame f = VpnTransport.decode(Arrays.copyOf(p.getData(), p.getLength()), mac);
				SocketAddress from = p.getSocketAddress();
				String sender = p.getAddress().getHostAddress();
				String key = (f.type == VpnTransport.LISTEN ? "*" : f.host) + ":" + f.port;
				HashSet<SocketAddress> to = new HashSet<>();
				synchronized(listeners)
				{
					if((f.type == VpnTransport.LISTEN || f.type == VpnTransport.REGISTER) && listeners.computeIfAbsent(key, k -> new HashSet<>()).add(from))
						System.out.println("VPN gateway stand-in: listener for " + key + " at " + from);
					else if(f.type == VpnTransport.DEREGISTER && listeners.containsKey(key)) listeners.get(key).remove(from);
					if(f.type != VpnTransport.DATA) continue;
					to.addAll(listeners.getOrDefault(sender + ":" + f.port, new HashSet<>()));
					to.addAll(listeners.getOrDefault("*:" + f.port, new HashSet<>()));
				}
				if(to.isEmpty())
				{
					udp.send(new DatagramPacket(f.data, f.data.length, new InetSocketAddress(f.host, f.port)));
					continue;
				}
				byte[] frame = VpnTransport.encode(VpnTransport.DATA, sender, f.port, f.data, mac);
				for(SocketAddress a : to) udp.send(new DatagramPacket(frame, frame.length, a));
			}
			catch(Exception ex)
			{
				if(!udp.isClosed()) System.err.println("VPN gateway stand-in: " + ex);
			}
		}
	}

	private void acceptConnections()
	{
		while(!tcp.isClosed())
		{
			try
			{
				Socket s = tcp.accept();
				daemon(() -> join(s));
			}
			catch(IOException ex)
			{
				if(!tcp.isClosed()) System.err.println("VPN gateway stand-in: " + ex);
			}
		}
	}

	/** Reads the CONNECT frame, checks its signature by signing it again, and relays to the host it names. */
	private void join(Socket s)
	{
		try(s)
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			int type = in.readUnsignedByte();
			String host = in.readUTF();
			int port = in.readInt();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			byte[] signature = new byte[8];
			in.readFully(signature);
			byte[] expected = VpnTransport.encode(type, host, port, data, mac);
			if(type != VpnTransport.CONNECT || !Arrays.equals(signature, Arrays.copyOfRange(expected, expected.length - 8, expected.length))) return;
			try(Socket t = new Socket(host, port))
			{
				s.getOutputStream().write(1);
				daemon(() -> pipe(in, t));
				pipe(t.getInputStream(), s);
			}
		}
		catch(IOException ex)
		{
			System.err.println("VPN gateway stand-in: " + ex);
		}
	}

	private static void pipe(InputStream in, Socket to)
	{
		try
		{
			OutputStream out = to.getOutputStream();
			in.transferTo(out);
			to.shutdownOutput();
		}
		catch(IOException ex)
		{
			// the other side closed
		}
	}

	@Override
	public void close() throws IOException
	{
		udp.close();
		tcp.close();
	}
}
