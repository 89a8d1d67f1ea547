package com.seltanex.rstdisplay.rstpages;

import java.util.Calendar;

public class SetDaylightSavingsPage extends CharCellPage
{
    private Calendar rightNow = Calendar.getInstance();
	
	DisplayItem americaRule;
	DisplayItem noRule;
	
	/**
	 * action compares the selected item against these two by reference.
	 */
	public SetDaylightSavingsPage()
	{
		addOption ( "DAYLIGHT SAVINGS", 1, true);
		americaRule = addOption ( "AMERICA", 2, false).addAction();
		noRule = addOption ( "NONE", 2, false).addAction();
	}
	@Override
	public int action ( DisplayItem action)
	{
		//Determine format these rules are stored in
		if(action == americaRule)
		{
			//call platform DST america
		}
		if(action == noRule)
		{
			//call platform DST none
		}
		// Returns 8 for either choice and for any other item.
		return 8;
	}
}
