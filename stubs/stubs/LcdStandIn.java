package stubs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * STAND-IN for the 4x20 character LCD of radar and speed limit trailers: an HD44780-type
 * controller on a 4-bit bus whose lines are sysfs GPIOs (70 RS, 71 RW, 72 E, 73-76 DB4-DB7) and a
 * backlight on a timer's run file. rstdisplay.LCDDriver writes every change of a line as '1' or
 * '0' to the line's value file under the device root (setting seltanex.deviceRoot); this stand-in
 * makes those folders, reads what is added to the files and plays it back as the controller does:
 * each fall of E latches DB7-DB4; in 8-bit mode (after power-up) each latch is an instruction, in
 * 4-bit mode two latches make a byte. RS tells instructions from characters; as the files keep each
 * line's changes but not their order among the lines, a byte's RS is the one written last before it,
 * found by counting (each instruction follows one RS write of 0; characters follow a write of 1 and
 * come either one at a time after an address set on its own, or in a run, each after its own rise of E).
 * CGRAM glyphs show as '#' (glyph 0, the scroll caret, as 'v').
 *
 * Run: java -Dseltanex.deviceRoot=DIR stubs.LcdStandIn (before the unit daemon), it prints the screen
 * each time it changes.
 */
public class LcdStandIn
{
	private static final int[] ROW_ADDRESS = { 0x00, 0x40, 0x14, 0x54 };

	private final File[] pins = new File[6]; // RS, E, DB4, DB5, DB6, DB7
	private final File backlightFile;
	private final long[] offsets = new long[6];
	@SuppressWarnings("unchecked")
	private final ArrayDeque<Integer>[] logs = new ArrayDeque[6];
	private long backlightOffset;
	private volatile boolean backlight;
	private volatile long lastActivity = System.currentTimeMillis();

	// the controller
	private final byte[] ddram = new byte[128];
	private boolean eightBit, cgram, dataRun, lastWasCommand;
	private int address, rises, firstRises, high, lastCommandRises;

	public LcdStandIn(File root)
	{
		String gpio = "sys/class/gpio/gpio";
		int[] numbers = { 70, 72, 73, 74, 75, 76 };
		for (int i = 0; i < pins.length; i++)
		{
			File dir = new File(root, gpio + numbers[i]);
			dir.mkdirs();
			pins[i] = new File(dir, "value");
			logs[i] = new ArrayDeque<>();
		}
		new File(root, gpio + "71").mkdirs();
		File timer = new File(root, "sys/devices/ocp.3/48046000.timer");
		timer.mkdirs();
		backlightFile = new File(timer, "run");
		clear();
	}

	private void clear()
	{
		Arrays.fill(offsets, 0);
		for (ArrayDeque<Integer> l : logs)
		{
			l.clear();
		}
		Arrays.fill(ddram, (byte) ' ');
		eightBit = true;
		cgram = dataRun = lastWasCommand = false;
		address = rises = firstRises = lastCommandRises = 0;
		high = -1;
	}

	/** Reads what the driver has written since the last call and plays it back. */
	public synchronized void poll() throws IOException
	{
		for (int i = 0; i < pins.length; i++)
		{
			if (pins[i].length() < offsets[i])
			{
				clear(); // the driver started again: its files were emptied
				return;
			}
		}
		// E first: whatever the other lines had before a change of E is then in their logs
		boolean grew = read(1);
		for (int i = 0; i < pins.length; i++)
		{
			grew |= i != 1 && read(i);
		}
		if (grew)
		{
			lastActivity = System.currentTimeMillis();
		}
		if (backlightFile.length() > backlightOffset)
		{
			try (RandomAccessFile f = new RandomAccessFile(backlightFile, "r"))
			{
				f.seek(f.length() - 1);
				backlight = f.read() == '1';
				backlightOffset = f.length();
			}
		}
		ArrayDeque<Integer> e = logs[1];
		while (!e.isEmpty())
		{
			if (e.peek() == 1)
			{
				e.poll();
				rises++;
				continue;
			}
			if (logs[2].isEmpty() || logs[3].isEmpty() || logs[4].isEmpty() || logs[5].isEmpty())
			{
				break;
			}
			e.poll();
			latch(logs[5].poll() << 3 | logs[4].poll() << 2 | logs[3].poll() << 1 | logs[2].poll());
			rises = 0;
		}
	}

	private boolean read(int pin) throws IOException
	{
		File f = pins[pin];
		long length = f.length();
		if (length <= offsets[pin])
		{
			return false;
		}
		try (RandomAccessFile in = new RandomAccessFile(f, "r"))
		{
			in.seek(offsets[pin]);
			byte[] b = new byte[(int) (length - offsets[pin])];
			in.readFully(b);
			offsets[pin] = length;
			for (byte x : b)
			{
				if (x == '0' || x == '1')
				{
					logs[pin].add(x - '0');
				}
			}
		}
		return true;
	}

	private void latch(int nibble)
	{
		if (eightBit)
		{
			logs[0].poll();
			instruction(nibble << 4);
			return;
		}
		if (high < 0)
		{
			high = nibble;
			firstRises = rises;
			return;
		}
		int b = high << 4 | nibble;
		high = -1;
		// rises of E before the byte besides the one that ended the byte before
		int extra = Math.max(0, firstRises - 1);
		if (dataRun)
		{
			if (extra == 1)
			{
				data(b);
				return;
			}
			dataRun = false;
		}
		while (true)
		{
			Integer rs = logs[0].poll();
			if (rs == null || rs == 0)
			{
				instruction(b);
				lastWasCommand = true;
				lastCommandRises = extra;
				return;
			}
			if (lastWasCommand && lastCommandRises == 1)
			{
				data(b); // one character, written after an address set of its own
				lastWasCommand = false;
				return;
			}
			if (extra == 1)
			{
				data(b);
				dataRun = true;
				lastWasCommand = false;
				return;
			}
			// a run of no characters: the next RS write is this byte's
		}
	}

	private void instruction(int b)
	{
		if ((b & 0x80) != 0)
		{
			cgram = false;
			address = b & 0x7F;
		}
		else if ((b & 0x40) != 0)
		{
			cgram = true;
		}
		else if ((b & 0x20) != 0)
		{
			eightBit = (b & 0x10) != 0;
		}
		else if (b == 0x01)
		{
			Arrays.fill(ddram, (byte) ' ');
			cgram = false;
			address = 0;
		}
		else if ((b & 0xFE) == 0x02)
		{
			cgram = false;
			address = 0;
		}
		// display control, entry mode and shifts change nothing shown here
	}

	private void data(int b)
	{
		if (!cgram)
		{
			ddram[address] = (byte) b;
			address = (address + 1) & 0x7F;
		}
	}

	/** The four rows shown. */
	public synchronized String[] lines()
	{
		String[] rows = new String[4];
		for (int r = 0; r < 4; r++)
		{
			StringBuilder sb = new StringBuilder();
			for (int c = 0; c < 20; c++)
			{
				int b = ddram[ROW_ADDRESS[r] + c] & 0xFF;
				sb.append(b >= 0x20 && b < 0x7F ? (char) b : b == 0 ? 'v' : '#');
			}
			rows[r] = sb.toString();
		}
		return rows;
	}

	public String screen()
	{
		return String.join("\n", lines());
	}

	public boolean backlight()
	{
		return backlight;
	}

	/** Waits (up to timeoutMs) until the driver has written nothing for quietMs. */
	public void awaitQuiet(long quietMs, long timeoutMs) throws IOException, InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		do
		{
			poll();
			if (System.currentTimeMillis() - lastActivity >= quietMs)
			{
				return;
			}
			Thread.sleep(10);
		}
		while (System.currentTimeMillis() < end);
	}

	public static void main(String[] args) throws Exception
	{
		LcdStandIn lcd = new LcdStandIn(new File(System.getProperty("seltanex.deviceRoot", "/")));
		String shown = "";
		while (true)
		{
			lcd.awaitQuiet(100, 1000);
			String now = lcd.screen() + (lcd.backlight() ? "" : " (dark)");
			if (!now.equals(shown))
			{
				shown = now;
				System.out.println("+--------------------+");
				for (String l : lcd.lines())
				{
					System.out.println("|" + l + "|");
				}
				System.out.println("+--------------------+" + (lcd.backlight() ? "" : " backlight off"));
			}
		}
	}
}
