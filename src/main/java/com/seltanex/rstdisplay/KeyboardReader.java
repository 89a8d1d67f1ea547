package com.seltanex.rstdisplay;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a USB keyboard plugged into the unit: 8-byte boot reports (modifiers, reserved, up to six
 * key usage codes) from its raw HID device. Each key that a report adds goes to the handler the
 * interface names, or to the interface itself.
 */
public class KeyboardReader implements Runnable
{
	private static final String LOG_ID = "KeyboardReader";
	private static final String DEVICE = "/dev/hidraw0";

	private final RSTSLTInterface ui;
	private volatile InputStream in;

	public KeyboardReader(RSTSLTInterface ui)
	{
		this.ui = ui;
	}

	public synchronized void attemptConnection()
	{
		if (in == null)
		{
			try
			{
				in = new FileInputStream(InformationDaemon.deviceFile(DEVICE));
			}
			catch (IOException e)
			{
				in = null;
			}
		}
	}

	public boolean isConnected()
	{
		return in != null;
	}

	@Override
	public void run()
	{
		byte[] report = new byte[8];
		byte[] last = new byte[8];
		try
		{
			while (true)
			{
				int n = 0;
				while (n < 8)
				{
					int r = in.read(report, n, 8 - n);
					if (r < 0)
					{
						throw new IOException("keyboard unplugged");
					}
					n += r;
				}
				for (int i = 2; i < 8; i++)
				{
					if (report[i] != 0 && !contains(last, report[i]))
					{
						key(report[i] & 0xFF);
					}
				}
				System.arraycopy(report, 0, last, 0, 8);
			}
		}
		catch (Error | Exception e)
		{
			Log.warn(LOG_ID, "Keyboard lost: " + e);
		}
		try
		{
			in.close();
		}
		catch (IOException e)
		{
		}
		in = null;
	}

	private static boolean contains(byte[] report, byte code)
	{
		for (int i = 2; i < 8; i++)
		{
			if (report[i] == code)
			{
				return true;
			}
		}
		return false;
	}

	/** Usage codes: 4-29 letters, 30-39 digits 1-9 and 0, 40 enter, 41 escape, 42 backspace, 44 space. */
	private void key(int code)
	{
		// keys take the interface's lock, as the keypad's do, so the editor sees one key at a time
		synchronized (ui)
		{
			dispatch(code);
		}
	}

	private void dispatch(int code)
	{
		ui.resetIdleTimer();
		KeyboardHandler h = ui.getCurrentHandler();
		char c = 0;
		if (code >= 4 && code <= 29)
		{
			c = (char) ('A' + code - 4);
		}
		else if (code >= 30 && code <= 38)
		{
			c = (char) ('1' + code - 30);
		}
		else if (code == 39)
		{
			c = '0';
		}
		else if (code == 45)
		{
			c = '-';
		}
		else if (code == 55)
		{
			c = '.';
		}

		if (c != 0)
		{
			if (h != null) h.handleChar(c); else ui.handleChar(c);
		}
		else if (code == 40)
		{
			if (h != null) h.handleEnter(); else ui.handleEnter();
		}
		else if (code == 41)
		{
			if (h != null) h.handleEscape(); else ui.handleEscape();
		}
		else if (code == 42)
		{
			if (h != null) h.handleBackspace(); else ui.handleBackspace();
		}
		else if (code == 44)
		{
			if (h != null) h.handleSpace(); else ui.handleSpace();
		}
		else if (code >= 79 && code <= 82)
		{
			if (h != null) h.handleArrow(code); else ui.handleArrow(code);
		}
	}
}
