/*
 * Menu for choosing radar gun units: picking MPH or KPH shows a response and passes that unit
 * string to InformationDaemon.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

public class UnitsPage extends CharCellPage
{
	private static final String LOG_ID = "UnitsPage";
    DisplayItem mph;
    DisplayItem kph;
    
	public UnitsPage()
	{
		addOption("UNITS", 1, true);
	    mph = addOption("MPH", 2, false).addAction();
	    kph = addOption("KPH", 2, false).addAction();
	}
	
	public int action(DisplayItem action)
	{
		try
		{
		  	// The two checks are independent; an item matching neither returns id with nothing
		  	// changed.
		  	if (action == mph)
		  	{
		  		setActionResponse("UNITS SET TO MPH");
		      	InformationDaemon.setRadarGunUnits("MPH");
		  	}
		  	if (action == kph)
		  	{
		  		setActionResponse("UNITS SET TO KPH");
		      	InformationDaemon.setRadarGunUnits("KPH");
		  	}
		}
		catch (Error | Exception e)
		{
			// Any failure, Errors included, shows a message, is logged, and returns -1.
			setActionResponse("UNIT CHANGE FAILED");
			Log.error(LOG_ID, "Failed to change units: ", e);
			return -1;
		}
	  
		return id;
	}
}
