/*
 * Turns every registered display driver on or off through DisplayController.dc. Progress text is
 * shown first, then each driver in displayDrivers gets setSignOn with true or false.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;

public class DisplayOnOffPage extends CharCellPage
{
	private final static String LOG_ID = "DisplayOnOffPage";
	DisplayItem displayOn;
	DisplayItem displayOff;
	
	public DisplayOnOffPage()
	{	
		addOption("DISPLAY ON OFF", 1, true);
				
		displayOn = addOption("ON", 2, false).addAction();
		displayOff = addOption("OFF", 2, false).addAction();	
	}
	
	@Override
	public int action (DisplayItem actionItem)
	{
		try
		{
			RSTSLTInterface.inProgress("WORKING...");
			
			if(actionItem==displayOn)
			{
				for (DisplayDriver d : DisplayController.dc.displayDrivers)
					d.setSignOn(true);
			}

			if(actionItem==displayOff)
			{
				for (DisplayDriver d : DisplayController.dc.displayDrivers)
					d.setSignOn(false);
			}

			// Every item reaches this point, so SUCCESS and 1 are returned even when neither loop
			// ran. A thrown Error or Exception returns -1 without setting a response.
			setActionResponse("SUCCESS");
			
			return 1;
		}
		catch( Error | Exception e) 
		{
			Log.error(LOG_ID, "Error turning display off or on" , e);
			return -1;
		}
	}

}
