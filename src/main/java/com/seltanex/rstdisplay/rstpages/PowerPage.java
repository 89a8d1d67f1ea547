/*
 * Turns the sign on or off for all display drivers. SYSTEM OFF blanks the display through the
 * handler, then switches each driver off; SYSTEM ON switches each driver on, then unblanks and
 * waits one second. The SIGN OFF/RADAR ON item, present only when the first driver looks like a
 * radar speed trailer, only blanks the display. Each of these shows "SAVING..." first and returns
 * this page's id, and unknown items or errors return -1.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;

public class PowerPage extends CharCellPage 
{
	private static final String LOG_ID = "RST SignPowerPage";
	
	boolean displayOn = true;
	
	DisplayItem title, optionOff, optionOn, optionBlank, optionExit;
	
	public PowerPage(RSTHandler rstHandler)
	{
		this.handler = rstHandler;
		// Read from the first driver's sign-off flag; reset reads it again.
		this.displayOn = !DisplayController.dc.displayDrivers[0].getSignOff();
		
		title = addOption("SYSTEM POWER", 1, true);
		optionOn = addOption("SYSTEM ON", 2, false).addAction();
		optionOff = addOption("SYSTEM OFF", 2, false).addAction();
		// optionBlank stays null on other sign types, which is why action checks for null before
		// comparing with it.
		if (DisplayController.dc.displayDrivers[0].looksLikeRadarSpeedTrailer()) 
			optionBlank = addOption("SIGN OFF/RADAR ON", 2, false).addAction();
	}
	
	@Override
	public int action(DisplayItem action) 
	{
		try 
		{
			if(action == optionOff)
			{
				RSTSLTInterface.inProgress("SAVING...");
				handler.blankDisplay();

                for (DisplayDriver d : DisplayController.dc.displayDrivers)
                    d.setSignOn(false);

				return PowerPage.this.id;
			}
			if(action == optionOn)
			{
				RSTSLTInterface.inProgress("SAVING...");
                for (DisplayDriver d : DisplayController.dc.displayDrivers)
                    d.setSignOn(true);
				handler.unblankDisplay();    
				try
				{
					// An interrupted sleep is ignored and the page id is still returned.
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
				return PowerPage.this.id;
			}
			if(action == optionExit)
				return 0;
			if(optionBlank != null) { 
				if(action == optionBlank) {
					RSTSLTInterface.inProgress("SAVING...");		
					handler.blankDisplay();
					try
					{
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
					return PowerPage.this.id;
				}
			}
			return -1;
		}
		catch(Error | Exception e)
		{
			Log.error(LOG_ID, "Error turning the sign on or off", e);
			return -1;
		}
	}
	
	@Override
	public void reset()
	{
		this.displayOn = !DisplayController.dc.displayDrivers[0].getSignOff();
	}
}
