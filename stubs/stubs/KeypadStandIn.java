package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * STAND-IN for the keypad of radar and speed limit trailers: the unit's keypad service, which the
 * LCD menu (rstdisplay.RSTSLTInterface) reads on 127.0.0.1, port 3249 (setting seltanex.keypadPort).
 * Like the service it sends one byte, the mask of the keys held down (1 up, 2 down, 4 select,
 * 8 home, 16 back), each time the keys change: a press is the key's mask, then 0 when it is let go.
 *
 * Run: java -Dseltanex.keypadPort=3249 stubs.KeypadStandIn, then type one key a line: up, down,
 * select, back, home (or a number, sent as the mask).
 */
public class KeypadStandIn
{
	private final ServerSocket server;
	private volatile Socket client;

	public KeypadStandIn(int port) throws IOException
	{
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::acceptLoop, "KeypadStandIn");
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket s = server.accept();
				Socket old = client;
				client = s;
				if (old != null)
				{
					old.close();
				}
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	public boolean isConnected()
	{
		return client != null;
	}

	/** The mask of a key name, or the number itself. */
	public static int mask(String key)
	{
		switch (key.trim().toLowerCase())
		{
		case "up": return 1;
		case "down": return 2;
		case "select": return 4;
		case "home": return 8;
		case "back": return 16;
		default: return Integer.parseInt(key.trim());
		}
	}

	/** Presses the key and lets it go 50 ms later. */
	public void press(String key) throws IOException, InterruptedException
	{
		Socket s = client;
		if (s == null)
		{
			throw new IOException("the LCD menu has not connected");
		}
		OutputStream out = s.getOutputStream();
		out.write(mask(key));
		out.flush();
		Thread.sleep(50);
		out.write(0);
		out.flush();
	}

	public void close() throws IOException
	{
		server.close();
		Socket s = client;
		if (s != null)
		{
			s.close();
		}
	}

	public static void main(String[] args) throws Exception
	{
		KeypadStandIn keypad = new KeypadStandIn(Integer.getInteger("seltanex.keypadPort", 3249));
		System.out.println("Keypad stand-in: type up, down, select, back or home, one a line.");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
		{
			if (line.trim().isEmpty())
			{
				continue;
			}
			try
			{
				keypad.press(line);
			}
			catch (IOException | NumberFormatException e)
			{
				System.out.println("not sent: " + e.getMessage());
			}
		}
		keypad.close();
	}
}
