// Stand-in for the sign unit's switch-closure service (127.0.0.1:3139), which reports the sign
// control switches (a device that can't be had here): each change of the switches goes to every
// client as one byte, one bit per switch, as DigitalInputPins.readSignControlSwitchClosures reads it.
// Start: java stubs.SwitchClosureStandIn [PORT]   (default 3139), then type the switch byte (0-255)
// one per line.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SwitchClosureStandIn extends LocalServiceStandIn
{
	public static final int PORT = 3139;

	public SwitchClosureStandIn(int port) throws IOException
	{
		super(port);
	}

	/** The switches are now closed as the bits of closures say. */
	public void set(int closures)
	{
		sendToAll(new byte[] { (byte)closures });
	}

	public static void main(String[] args) throws Exception
	{
		SwitchClosureStandIn s = new SwitchClosureStandIn(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; )
		{
			s.set(Integer.parseInt(line.trim()));
		}
	}
}
