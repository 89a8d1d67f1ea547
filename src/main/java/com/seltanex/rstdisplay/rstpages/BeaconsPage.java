/*
 * Menu page whose ON and OFF actions log the change and set the "Flashing Beacons" configuration
 * entry to "on" or "off".
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

public class BeaconsPage extends CharCellPage {
	
	private static final String LOG_ID = "BeaconsPage";
	
	DisplayItem beaconsOn;
	DisplayItem beaconsOff;
	
	public BeaconsPage() 
	{
		addOption("BEACONS", 1, READ_ONLY);
		beaconsOn = addOption("ON",2, NOT_READ_ONLY).addAction();
		beaconsOff = addOption("OFF", 2, NOT_READ_ONLY).addAction();
	}

	@Override
	public int action(DisplayItem action) 
	{
		try
		{
			if(action == beaconsOn) 
			{
				Log.info(LOG_ID, "Beacons Activated");
				
				InformationDaemon.setConfiguration("Flashing Beacons", "on");
			}
			
			if(action == beaconsOff) 
			{
				Log.info(LOG_ID, "Beacons Deactivated");
				InformationDaemon.setConfiguration("Flashing Beacons", "off");
			}
			
			// Returning id keeps the display on this page; any other item leaves the configuration
			// untouched.
			return id;
		}
		catch(Error|Exception e)
		{
			// The exception is not passed to the log, so only this message records the failure.
			Log.error(LOG_ID, "Failed to enable/disable beacons");
			return -1;
		}
	}

}
