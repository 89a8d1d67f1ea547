/*
 * Builds a sorted, upper-cased list of the platform's time zone IDs, printing each one, and shows
 * a header with one editable blank item. The action prints the current time and returns 8.
 */
package com.seltanex.rstdisplay.rstpages;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class SetTimeZonePage extends CharCellPage {

	private int timezone = 0;

	DisplayItem setTZ;
	DisplayItem header;
	
	private final String[] timeZones;
	
	public SetTimeZonePage() {
		timeZones = TimeZone.getAvailableIDs();
		// Sorting happens before upper-casing, so the order is that of the mixed-case IDs.
		Arrays.sort(timeZones);

		for (int i = 0; i < timeZones.length; i++) {
			timeZones[i] = timeZones[i].toUpperCase();
			System.out.println(timeZones[i]);
		}
		
		long time = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		
		header = addOption("TIMEZONE", 1, true);
		setTZ = addOption("", 2, false).setData("").setEditable(true);
	}

	@Override
	public int action(DisplayItem action) {		
		String tz = "";
		
		Calendar c = Calendar.getInstance();
		System.out.println(c.getTime());
		
		System.out.println("UPDATED TIMEZONE: " + tz);
		
		return 8;
	}

	@Override
	public int edit(DisplayItem edit, int direction) {
		return edit.getEditIndex();
	}
	
	@Override
	public void reset()
	{
		getCurrentTZ();
	}
	
	public void getCurrentTZ() {
		
	}
}
