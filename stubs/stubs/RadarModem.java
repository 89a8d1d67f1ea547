// Stand-in for the radar speed sensor behind a Sierra Wireless cellular modem (the modem forwards
// one TCP port to the radar's serial line). Answers WavetronixProtocol's Z1 requests ("p": lane
// data, "*": configuration) and HoustonRadarProtocol's speed request ("SPD? MPH" -> "SPD a,b,c"),
// with made-up speeds between 25 and 54 mph.
// Start: java stubs.RadarModem [PORT]   (default 12345, the port SierraWirelessCommunicator's main uses)
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class RadarModem implements AutoCloseable
{
	private final ServerSocket server;
	private final Random random = new Random();

	public RadarModem(int port) throws IOException
	{
		server = new ServerSocket(port);
		Thread t = new Thread(this::accept, "RadarModem");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() { return server.getLocalPort(); }

	public static void main(String[] args) throws Exception
	{
		RadarModem m = new RadarModem(args.length > 0 ? Integer.parseInt(args[0]) : 12345);
		System.out.println("Radar modem stand-in on port " + m.getPort());
		Thread.currentThread().join();
	}

	private void accept()
	{
		while(!server.isClosed())
		{
			try
			{
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "RadarModem-link");
				t.setDaemon(true);
				t.start();
			}
			catch(IOException ex)
			{
				if(!server.isClosed()) System.err.println("Radar modem stand-in: " + ex);
			}
		}
	}

	private void serve(Socket s)
	{
		try(s)
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			int b;
			while((b = in.read()) != -1)
			{
				if(b == 0x5A)
				{
					// Z1 frame: 10 header bytes and their CRC, then the body (length in byte 9) and its CRC.
					byte[] header = new byte[11];
					header[0] = 0x5A;
					in.readFully(header, 1, 10);
					byte[] body = new byte[(header[9] & 0xFF) + 1];
					in.readFully(body);
					out.write(body[0] == 0x70 ? laneData() : new byte[15]);
				}
				else if(b != '\r' && b != '\n')
				{
					StringBuilder line = new StringBuilder().append((char)b);
					while((b = in.read()) != -1 && b != '\n') line.append((char)b);
					if(line.toString().trim().startsWith("SPD?"))
					{
						out.write(("SPD " + speed() + "," + speed() + "," + speed() + "\r\n").getBytes(StandardCharsets.US_ASCII));
					}
				}
				out.flush();
			}
		}
		catch(IOException ex)
		{
			// the link closed
		}
	}

	private int speed() { return 25 + random.nextInt(30); }

	/** An 11-byte header, then 44-byte lane records; bytes 43 and 44 give two lanes and no approaches. */
	private byte[] laneData()
	{
		byte[] r = new byte[11 + 3 * 44 + 1];
		r[0] = 0x5A;
		r[1] = 0x31;
		r[43] = 2;
		r[44] = 0;
		for(int lane = 0; lane < 3; lane++)
		{
			int offset = 11 + lane * 44;
			if(offset + 44 >= r.length) break;
			r[offset + 15] = (byte)speed();	// average speed
			r[offset + 35] = (byte)speed();	// 85th percentile speed
			r[offset + 17] = (byte)random.nextInt(100);	// volume
		}
		return r;
	}

	@Override
	public void close() throws IOException
	{
		server.close();
	}
}
