// Stand-in for the sign unit's GPIO files (the board's pins, which can't be had here): under a
// device root (the seltanex.deviceRoot setting) it writes the pin map /etc/gpios ("name : number",
// as DigitalInputPins and DigitalOutputPins read it) and one /sys/class/gpio/gpioN/value file per
// pin, holding "0".
// Start: java stubs.GpioFilesStandIn ROOT   makes the files, then prints each change of a value file.
package stubs;

import com.seltanex.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GpioFilesStandIn
{
	/** The pins in the map; pin i is GPIO number FIRST_GPIO + i. */
	public static final String[] PINS = { "sign_power0", "sign_power1", "sign_reset0", "sign_reset1", "snow_dumper",
		"flashing_beacons", "ethernet_vs_serial", "second_sign_panel", "unassigned_jumper" };
	public static final int FIRST_GPIO = 40;

	/** Writes the map and the value files under the root. */
	public static void create(File root) throws IOException
	{
		StringBuilder map = new StringBuilder();
		for (int i = 0; i < PINS.length; i++)
		{
			map.append(PINS[i]).append(" : ").append(FIRST_GPIO + i).append('\n');
			File value = valueFile(root, PINS[i]);
			value.getParentFile().mkdirs();
			FileUtils.writeFile(value, "0");
		}
		File f = new File(root, "etc/gpios");
		f.getParentFile().mkdirs();
		FileUtils.writeFile(f, map.toString());
	}

	/** The value file of the named pin. */
	public static File valueFile(File root, String pin)
	{
		return new File(root, "sys/class/gpio/gpio" + (FIRST_GPIO + java.util.Arrays.asList(PINS).indexOf(pin)) + "/value");
	}

	public static void main(String[] args) throws Exception
	{
		File root = new File(args[0]);
		create(root);
		System.out.println("GPIO files under " + root + " (" + new File(root, "etc/gpios") + ")");
		Map<String, String> last = new HashMap<>();
		while (true)
		{
			for (String pin : PINS)
			{
				String v = FileUtils.slurpAnyway(valueFile(root, pin)).trim();
				if (!v.equals(last.put(pin, v)))
				{
					System.out.println(pin + " = " + v);
				}
			}
			Thread.sleep(200);
		}
	}
}
