package com.seltanex.display;

import com.seltanex.info.Log;

/**
 * The unit's reboot. The machine itself is a device that cannot be rebooted from here, so a
 * reboot ends the daemon (its shutdown hooks still run); whatever supervises it starts it again.
 */
public class Watchdog
{
	private static final String LOG_ID = "WATCHDOG";

	public static void rebootMachine()
	{
		Log.warn(LOG_ID, "Reboot requested: stopping the unit daemon.");
		System.exit(0);
	}
}
