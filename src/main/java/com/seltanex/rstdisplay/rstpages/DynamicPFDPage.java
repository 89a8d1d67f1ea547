/*
 * Sets the daemon configuration value Incremental Pixel Failure Detection Mode to always, optimal
 * or off, depending on which of three action items is chosen.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

public class DynamicPFDPage extends CharCellPage
{	
	DisplayItem pfdOn;
	DisplayItem pfdAuto;
	DisplayItem pfdOff;
	private final static String LOG_ID = "DynamicPFDPage";
	
	public DynamicPFDPage()
	{
		addOption("DYNAMIC PFD", 1, true);
		// The options sit at depth 1, the same depth as the title item.
		pfdOn = addOption("ON", 1, false).addAction();
		pfdAuto = addOption("AUTOMATIC", 1, false).addAction();
		pfdOff = addOption("OFF", 1, false).addAction();
		
	}
	
	@Override
	public int action(DisplayItem action)
	{
		try
		{
			// Each branch has its own catch that logs at info level and returns -1 without a
			// response; the outer catch only sees failures outside those blocks.
			if(action==pfdOn)
			{
				try
				{
					Log.info( LOG_ID, "PFD Turned On via RSTSLT");
					InformationDaemon.setConfiguration( "Incremental Pixel Failure Detection Mode", "always");
					setActionResponse("PFD ON");
				}
				catch(Error | Exception e)
				{
					Log.info( LOG_ID, "Failed to set PFD on", e);
					return -1;
				}
			}
			
			if(action==pfdAuto)
			{
				try
				{
					Log.info( LOG_ID, "PFD Turned to Auto via RSTSLT");
					InformationDaemon.setConfiguration( "Incremental Pixel Failure Detection Mode", "optimal");
					setActionResponse("PFD AUTO ON");
				}
				catch(Error | Exception e)
				{
					Log.info( LOG_ID, "Failed to set PFD auto", e);
					return -1;
				}
			}
			
			if(action==pfdOff)
			{
				try
				{
					Log.info( LOG_ID, "PFD Turned Off via RSTSLT");
					InformationDaemon.setConfiguration( "Incremental Pixel Failure Detection Mode", "off");
					setActionResponse("PFD OFF");
				}
				catch(Error | Exception e)
				{
					Log.info( LOG_ID, "Failed to set PFD off", e);
					return -1;
				}
			}
		}
		catch(Error | Exception e)
		{
			Log.error(LOG_ID, "Failed setting PFD Options", e);
			return -1;
		}
		// Successful changes and unmatched items both return the page id.
		return id;
	}
}
