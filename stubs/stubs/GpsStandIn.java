// Stand-in for the sign unit's GPS daemon (localhost:61441), which streams its receiver's NMEA
// sentences (the receiver can't be had here). send() gives every client one sentence; gga() and
// gsa() make the sentences of a 3D fix at a position, with their checksums.
// Start: java stubs.GpsStandIn [LAT LON [INTERVAL_MS]]   (default 45.5231 -122.6765, 1000): it sends
// a GSA and a GGA sentence of that fix every interval, and each line typed as it is.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Locale;

public class GpsStandIn extends LocalServiceStandIn
{
	public static final int PORT = 61441;

	public GpsStandIn(int port) throws IOException
	{
		super(port);
	}

	/** Sends the sentence (a line) to every client. */
	public void send(String sentence)
	{
		sendToAll((sentence + "\r\n").getBytes(StandardCharsets.US_ASCII));
	}

	/** A GGA sentence: a GPS fix at the position with 8 satellites, HDOP 0.9, 545.4 m high. */
	public static String gga(double lat, double lon)
	{
		LocalTime t = LocalTime.now(ZoneOffset.UTC);
		return withChecksum(String.format(Locale.ROOT, "GPGGA,%02d%02d%02d.00,%s,%s,%s,%s,1,08,0.9,545.4,M,46.9,M,,",
			t.getHour(), t.getMinute(), t.getSecond(), degrees(lat, 2), lat < 0 ? "S" : "N", degrees(lon, 3), lon < 0 ? "W" : "E"));
	}

	/** A GSA sentence of a 3D fix. */
	public static String gsa()
	{
		return withChecksum("GPGSA,A,3,04,05,09,12,24,25,29,31,,,,,1.8,0.9,1.6");
	}

	/** "ddmm.mmmm" with the given number of degree digits. */
	private static String degrees(double value, int digits)
	{
		double a = Math.abs(value);
		int d = (int)a;
		return String.format(Locale.ROOT, "%0" + digits + "d%07.4f", d, (a - d) * 60);
	}

	/** "$" + body + "*" + the XOR of the body's characters in hex. */
	private static String withChecksum(String body)
	{
		int c = 0;
		for (char ch : body.toCharArray())
		{
			c ^= ch;
		}
		return String.format("$%s*%02X", body, c);
	}

	public static void main(String[] args) throws Exception
	{
		double lat = args.length > 1 ? Double.parseDouble(args[0]) : 45.5231;
		double lon = args.length > 1 ? Double.parseDouble(args[1]) : -122.6765;
		long interval = args.length > 2 ? Long.parseLong(args[2]) : 1000;
		GpsStandIn gps = new GpsStandIn(PORT);
		Thread typed = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			try
			{
				for (String line; (line = in.readLine()) != null; )
				{
					gps.send(line);
				}
			}
			catch (IOException ex)
			{
				// no more input
			}
		});
		typed.setDaemon(true);
		typed.start();
		while (true)
		{
			gps.send(gsa());
			gps.send(gga(lat, lon));
			Thread.sleep(interval);
		}
	}
}
