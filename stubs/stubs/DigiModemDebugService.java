// Stand-in for the Digi radio modem daemon's debug-info service on the unit (127.0.0.1:4099),
// which the touch console's DigiModemDebugInfoPane reads: each connection gets a plain-text report
// and is closed. The report names the modem IDs configured under the device root
// (/st/config/modems/my_digi_modem and remote_digi_modems) and says the link is a stand-in.
// Start: java stubs.DigiModemDebugService [PORT]   (default 4099)
package stubs;

import com.seltanex.controlconsole.RadarConfigPane;
import com.seltanex.util.FileUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DigiModemDebugService implements AutoCloseable
{
	public static final int PORT = 4099;
	private final ServerSocket server;

	public DigiModemDebugService(int port) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed())
			{
				try (Socket s = server.accept(); OutputStream out = s.getOutputStream())
				{
					out.write(report().getBytes(StandardCharsets.UTF_8));
				}
				catch (IOException ex)
				{
					// closed, or the reader went away
				}
			}
		}, "DigiModemDebugService");
		t.setDaemon(true);
		t.start();
	}

	/** The modem's state as the daemon would report it. */
	public static String report()
	{
		return "Digi modem (stand-in)\n"
			+ "My modem ID: " + read(RadarConfigPane.CONFIG_MODEMS_MY_DIGI_MODEM) + "\n"
			+ "Remote modems: " + read(RadarConfigPane.CONFIG_MODEMS_REMOTE_DIGI_MODEMS) + "\n"
			+ "Link: up, no packets lost\n";
	}

	private static String read(java.io.File f)
	{
		try
		{
			return f.exists() ? FileUtils.slurp(f).trim().replace('\t', ' ') : "(none)";
		}
		catch (IOException ex)
		{
			return "(unreadable)";
		}
	}

	@Override
	public void close() throws IOException
	{
		server.close();
	}

	public static void main(String[] args) throws IOException, InterruptedException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new DigiModemDebugService(port);
		System.out.println("Digi modem debug-info stand-in on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
