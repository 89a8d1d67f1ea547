/*
 * Menu page that blanks or unblanks the display through the RST handler, or sets the "Power Saving
 * Mode" configuration entry to "true" for automatic blanking.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.rstdisplay.RSTHandler;

public class BlankingPage extends CharCellPage 
{
	
	private static final String LOG_ID = "BlankingPage";
	
	DisplayItem blankingOn;
	DisplayItem blankingAuto;
	DisplayItem blankingOff;
	
	public SchedulerProtocol scheduler;
	
	public BlankingPage(RSTHandler rstHandler) 
	{
		handler = rstHandler;
		addOption("BLANKING", 1, READ_ONLY);
		blankingOn = addOption("ON",2, NOT_READ_ONLY).addAction();
		blankingAuto = addOption("AUTOMATIC", 2, NOT_READ_ONLY).addAction();
		blankingOff = addOption("OFF", 2, NOT_READ_ONLY).addAction();
	}

	@Override
	public int action(DisplayItem action) 
	{
		try
		{
			if(action == blankingOn)
			{
				if(!handler.blankDisplay())
				{
					this.setActionResponseForReal("BLANKING FAILED");
					// Throwing jumps to the catch, which logs the error and returns -1, and the
					// failure text set just above stays as the response.
					throw new Exception();
				}
			}
			
			if(action == blankingAuto) 
			{
			    // Only the configuration changes here; the display's current blank state is left
			    // as it is.
			    InformationDaemon.setConfiguration("Power Saving Mode", "true");
			}
			
			if(action == blankingOff)
			{
				if(!handler.unblankDisplay())
				{
					this.setActionResponseForReal("UNBLANK FAILED");
					throw new Exception();
				}
			}
			
			// setActionResponse ignores its argument and stores "UPDATED", so that is what the
			// page reports.
			this.setActionResponse("SUCCESS");
			
			return id;
		}
		catch(Error|Exception e)
		{
			Log.error(LOG_ID, "Error blanking or unblanking the screen", e);
			return -1;
		}
	}

}
