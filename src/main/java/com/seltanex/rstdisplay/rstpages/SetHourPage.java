/*
 * Lets the user pick an hour of the day, from 0 to 23, starting from the current hour, with up and
 * down edits that wrap. action applies the chosen hour to a local Calendar, prints the time before
 * and after, and returns 8.
 */
package com.seltanex.rstdisplay.rstpages;

import java.util.Calendar;

public class SetHourPage extends CharCellPage
{
    //=============================================================================
    // DATA
    //=============================================================================
	DisplayItem setHour;
	
	int hour;
	
    //=============================================================================
    // CONSTRUCTOR
    //=============================================================================
	public SetHourPage()
	{
		long time = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// HOUR_OF_DAY gives the 24-hour value, which matches the 0 to 23 range that edit keeps.
		hour = c.get(Calendar.HOUR_OF_DAY);
		System.out.println(c.getTime());
		
		addOption ( "HOUR", 1, true);
		setHour = addOption ( "VALUE", 2, false).setEditable(true).setData(hour);
	}

    //=============================================================================
    // METHODS
    //=============================================================================
	@Override
	public int action ( DisplayItem action)
	{
		int hour =  action.getIntData();
		Calendar c = Calendar.getInstance();
		System.out.println(c.getTime());
		c.set(Calendar.HOUR_OF_DAY, hour);
		System.out.println(c.getTime());
		//need to check if platform takes in a new calendar
		return 8;
	}
	
	@Override
	public int edit( DisplayItem edit, int direction)
	{
		// Direction 1 decrements and wraps from 0 to 23. Direction 0 increments and wraps from 23
		// to 0. Any other direction leaves hour unchanged but still returns the item's edit index.
		if(direction ==1)
		{
			hour--;
			if(hour < 0)
			{
				hour = 23;
			}
			setHour.setData(hour);
			System.out.println("Hour edited down:" + hour);
		}
		else if(direction == 0)
		{
			hour++;
			if(hour > 23)
			{
				hour = 0;
			}
			setHour.setData(hour);
			System.out.println("Hour edited up:" + hour);
		}
		return edit.getEditIndex();
	}
	@Override
	public void reset()
	{
		// Resyncs the shown value with the current clock, which discards any edit that was not
		// acted on.
		long time = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		hour = c.get(Calendar.HOUR_OF_DAY);
		setHour.setData(hour);
	}
}
