/*
 * Lets the user choose a day of the month, starting from today's day, with up and down edits that
 * wrap within the month's length. action applies the chosen day to a local Calendar, prints the
 * time before and after, and returns 8.
 */
package com.seltanex.rstdisplay.rstpages;

import java.util.Calendar;

public class SetDayPage extends CharCellPage
{
    //=============================================================================
    // DATA
    //=============================================================================
	DisplayItem editDay;
	
	int day = 0;
	int maxDay;
	
	/**
	 * Day counts run from January to December. February is fixed at 28, so day 29 cannot be
	 * reached in a leap year.
	 */
	private final int[] dayCounts = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	
    //=============================================================================
    // CONSTRUCTOR
    //=============================================================================
	public SetDayPage()
	{
		long time = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int curMonth = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		// maxDay is set only here, from the month at construction. reset refreshes day but keeps
		// this limit.
		maxDay = dayCounts[curMonth];
		addOption ( "DAY", 1, true);
		editDay = addOption ( "VALUE", 2, false).setEditable(true).setData(day);
	}

    //=============================================================================
    // METHODS
    //=============================================================================
	@Override
	public int action ( DisplayItem action)
	{
		int day =  action.getIntData();
		Calendar c = Calendar.getInstance();
		System.out.println(c.getTime());
		c.set(Calendar.DAY_OF_MONTH, day);
		System.out.println(c.getTime());
		return 8;
	}
	
	@Override
	public int edit( DisplayItem edit, int direction)
	{
		// Direction 1 steps down and wraps from 1 to maxDay. Direction 0 steps up and wraps past
		// maxDay to 1; for example, with maxDay 30, day 30 goes to 1. Any other direction changes
		// nothing but still returns the edit index.
		if(direction ==1)
		{
			day--;
			if(day <= 0)
			{
				day = maxDay;
			}
			editDay.setData(day);
			System.out.println("Day edited down:" + day);
		}
		else if(direction == 0)
		{
			day++;
			if(day > maxDay)
			{
				day = 1;
			}
			editDay.setData(day);
			System.out.println("Day edited up:" + day);
		}
		return edit.getEditIndex();
	}
	@Override
	public void reset()
	{
		long time = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		day = c.get(Calendar.DAY_OF_MONTH);
		editDay.setData(day);
	}
}
