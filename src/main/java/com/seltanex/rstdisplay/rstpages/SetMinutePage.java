/*
 * Lets the user pick a minute, from 0 to 59, starting from the current minute, with up and down
 * edits that wrap. action applies the chosen minute to a local Calendar, prints the time before
 * and after, and returns 8.
 */
package com.seltanex.rstdisplay.rstpages;

import java.util.Calendar;

public class SetMinutePage extends CharCellPage
{
    //=============================================================================
    // DATA
    //=============================================================================
	DisplayItem setMinute;
	
	/**
	 * Holds the value being edited. The constructor and reset set it from the clock, and edit
	 * steps it.
	 */
	int minute = 0;
	
    //=============================================================================
    // CONSTRUCTOR
    //=============================================================================
	public SetMinutePage()
	{
		long time = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		minute = c.get(Calendar.MINUTE);
		
		addOption ( "MINUTE", 1, true);
		setMinute = addOption ( "VALUE", 2, false).setEditable(true).setData(minute);
	}

    //=============================================================================
    // METHODS
    //=============================================================================
	@Override
	public int action ( DisplayItem action)
	{
		int minute =  action.getIntData();
		Calendar c = Calendar.getInstance();
		System.out.println(c.getTime());
		c.set(Calendar.MINUTE, minute);
		System.out.println(c.getTime());
		//need to check if platform takes in a new calendar
		return 8;
	}
	
	@Override
	public int edit( DisplayItem edit, int direction)
	{
		// Direction 1 decrements and wraps from 0 to 59. Direction 0 increments and wraps from 59
		// to 0; for example, 59 goes up to 0. Any other direction leaves minute unchanged but
		// still returns the item's edit index.
		if(direction ==1)
		{
			minute--;
			if(minute < 0)
			{
				minute = 59;
			}
			setMinute.setData(minute);
			System.out.println("Minute edited down:" + minute);
		}
		else if(direction == 0)
		{
			minute++;
			if(minute > 59)
			{
				minute = 0;
			}
			setMinute.setData(minute);
			System.out.println("Minute edited up:" + minute);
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
		minute = c.get(Calendar.MINUTE);
		setMinute.setData(minute);
	}
}
