// Stand-in for the servers that take the unit's digital pin log (DigitalPinLogger sends each pin
// change to the hosts in /etc/smartzone/servers, UDP port 22296, and resends until acked); they
// can't be had here. It listens on 127.0.0.1 only, reads each packet as a DigitalPinLogMessage,
// keeps it and acks it with its message id.
// Start: java stubs.PinLogServerStandIn   (prints each message). The unit's logger binds port 22296
// too, so on this machine it must bind another loopback address: create <deviceRoot>/etc/smartzone/
// bind_ethernet and set -Dseltanex.pinLoggerBindAddress=127.0.0.2.
package stubs;

import com.seltanex.display.DigitalPinLogMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class PinLogServerStandIn implements AutoCloseable
{
	public static final int PORT = 22296;

	private final DatagramSocket socket;
	/** The messages taken, in order. */
	public final LinkedBlockingQueue<DigitalPinLogMessage> messages = new LinkedBlockingQueue<>();

	public PinLogServerStandIn() throws IOException
	{
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		Thread t = new Thread(this::receive, "PinLogServerStandIn");
		t.setDaemon(true);
		t.start();
	}

	private void receive()
	{
		byte[] b = new byte[1024];
		while (!socket.isClosed())
		{
			try
			{
				DatagramPacket p = new DatagramPacket(b, b.length);
				socket.receive(p);
				DigitalPinLogMessage m = new DigitalPinLogMessage(ByteBuffer.wrap(b, 0, p.getLength()));
				socket.send(new DatagramPacket(new byte[] { m.messageId }, 1, p.getSocketAddress()));
				System.out.printf("pin log: %s %s (%s) = %b at %d%n", m.direction == DigitalPinLogMessage.DIRECTION_INPUT ? "input" : "output",
					m.name, m.file, m.value, m.timestamp);
				messages.add(m);
			}
			catch (IOException | RuntimeException ex)
			{
				// closed, or not a pin log packet
			}
		}
	}

	@Override
	public void close()
	{
		socket.close();
	}

	public static void main(String[] args) throws Exception
	{
		new PinLogServerStandIn();
		Thread.currentThread().join();
	}
}
