/*
 * Lets the user pick a month by name, starting from the current month, by stepping through the
 * MONTHS list without wrapping. action maps the shown name back to its index, applies it to a
 * local Calendar, prints the result and returns 8.
 */
package com.seltanex.rstdisplay.rstpages;

import java.util.Calendar;

public class SetMonthPage extends CharCellPage
{
    //=============================================================================
    // DATA
    //=============================================================================
	DisplayItem setMonth;
	DisplayItem header;

	int monthIndex = 0;
	/**
	 * Indexed like Calendar.MONTH, from 0 for January to 11 for December, so the calendar value
	 * can index this array directly.
	 */
	private final String [] MONTHS = {"JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE",
			"JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"};

    //=============================================================================
    // CONSTRUCTOR
    //=============================================================================
	public SetMonthPage ()
	{
		long time = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		monthIndex = c.get(Calendar.MONTH);
		String month = MONTHS[(monthIndex)].toUpperCase();
		header = addOption ( "MONTH", 1, true);
		setMonth = addOption ( "VALUE", 2, false).setEditable(true).setData(month);
	}

    //=============================================================================
    // METHODS
    //=============================================================================
	@Override
	public int action ( DisplayItem action)
	{
		// If the item's text matches no name, monthID stays 0 and January is used.
		int monthID = 0;
		for ( int i =0; i<12; i++)
		{
			if(MONTHS[i].equals(action.getStringData()))
			{
				monthID = i;
			}
			
		}
		Calendar c = Calendar.getInstance();
		System.out.println(c.getTime());
		c.set(Calendar.MONTH, monthID);
		System.out.println("SET MONTH AT ID: "+monthID);
		System.out.println(c.getTime());
		return 8;
	}

	@Override
	public int edit( DisplayItem edit, int direction)
	{
		// Unlike the day, hour and minute pages, direction 1 moves forward to a later month and
		// direction 0 moves back. Both stop at the ends, so DECEMBER does not wrap to JANUARY.
		if(direction ==1)
		{
			if(monthIndex < 11)
			{
				monthIndex++;
			}
			edit.setData(MONTHS[monthIndex]);
			System.out.println("====================== ITEM EDITED DOWN =====================");
		}
		else if(direction == 0)
		{
			if(monthIndex > 0)
			{
				monthIndex--;
			}
			edit.setData(MONTHS[monthIndex]);
			System.out.println("====================== ITEM EDITED UP =====================");
		}

		return edit.getEditIndex();
	}
	
	@Override
	public void reset()
	{
		long time = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// Resyncs monthIndex with the clock as well as the shown name, so the next edit steps from
		// the current month rather than from the last edited one.
		monthIndex = c.get(Calendar.MONTH);
		String month = MONTHS[(monthIndex)].toUpperCase();
		setMonth.setData(month);
	}
}
