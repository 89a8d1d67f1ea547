// Stand-in for the Digi radio modem service of the sign unit (port 4100; it drives the remote
// modems' digital output P7), which can't be had here. It tells each client the modem works (one
// status byte 1) and takes DigiRadioModem's P7 commands: one byte, 0x0E low or 0x0F high.
// Start: java stubs.DigiModemStandIn [PORT]   (default 4100); it prints each P7 change.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class DigiModemStandIn extends LocalServiceStandIn
{
	public static final int PORT = 4100;

	private volatile boolean p7;
	private volatile int commands;

	public DigiModemStandIn(int port) throws IOException
	{
		super(port);
	}

	@Override
	protected void connected(Socket s) throws IOException
	{
		s.getOutputStream().write(1);
		Thread t = new Thread(() -> read(s), "DigiModemStandIn client");
		t.setDaemon(true);
		t.start();
	}

	private void read(Socket s)
	{
		try (InputStream in = s.getInputStream())
		{
			for (int b; (b = in.read()) != -1; )
			{
				if (b == 0x0E || b == 0x0F)
				{
					p7 = b == 0x0F;
					commands++;
					System.out.println("Digi modem stand-in: P7 " + (p7 ? "high" : "low"));
				}
			}
		}
		catch (IOException ex)
		{
			// client gone
		}
	}

	/** The state of output P7 as last set. */
	public boolean getP7()
	{
		return p7;
	}

	/** How many P7 commands have come. */
	public int getCommandCount()
	{
		return commands;
	}

	public static void main(String[] args) throws Exception
	{
		new DigiModemStandIn(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("Digi modem stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
		Thread.currentThread().join();
	}
}
