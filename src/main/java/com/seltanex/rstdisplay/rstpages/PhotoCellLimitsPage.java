/*
 * Edits the photocell minimum and maximum limits in steps of 50 and saves them through
 * InformationDaemon, or switches back to automatic mode with fixed limits. reset loads the current
 * pair, edit changes the counter behind the chosen item with wraparound tied to the other limit
 * and the 4050 ceiling, and action puts the pair in order and keeps them apart before storing them
 * with the override flag set to "true". The AUTOMATIC item instead sets the flag to "false" and
 * stores 1500 and 3750.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;

public class PhotoCellLimitsPage extends CharCellPage
{
	private static final String LOG_ID = "PhotocellLimitsPage";
	
	/**
	 * Upper limit for the maximum; wraparound and the separation step both clamp to it.
	 */
	private final int photocellTopLimit = 4050; // upper bound for the limit values

	/**
	 * Starting values, also used when reset cannot read the stored limits.
	 */
	int photocellMaximum = 100, photocellMinimum = 0;
	
	DisplayItem photocellMin, photocellMax, photocellAuto;
	
	public PhotoCellLimitsPage()
	{
		addOption("PHOTOCELL LIMITS", 1, true);
		photocellMin = addOption("MINIMUM", 2, false).setEditable(true).setData(photocellMinimum);
		photocellMax = addOption("MAXIMUM", 2, false).setEditable(true).setData(photocellMaximum);
		photocellAuto = addOption("AUTOMATIC", 2, false).addAction();
		this.reset();
	}
	
	@Override
	public int edit(DisplayItem edit, int direction) 
	{
		if(edit == photocellMin)
		{
			if(direction == 1)
			{
				// Going down below 0 wraps to 50 under the maximum, e.g. max 100 and min 0 gives
				// -50, then 50.
				photocellMinimum -= 50;
				if(photocellMinimum < 0)
					photocellMinimum = photocellMaximum - 50;
			}
			else if(direction == 0)
			{
				// Going up past the maximum wraps to 0; a minimum equal to the maximum is allowed
				// here and is separated later by action.
				photocellMinimum += 50;
				if(photocellMinimum > photocellMaximum)
					photocellMinimum = 0;
			}
			edit.setData(photocellMinimum);
		}
		if(edit == photocellMax)
		{
			if(direction == 1)
			{
				photocellMaximum -= 50;
				// Going down below the minimum or below 0 wraps up to 4050.
				if((photocellMaximum < photocellMinimum) || (photocellMaximum < 0))
					photocellMaximum = photocellTopLimit;
			}
			else if(direction == 0)
			{
				photocellMaximum += 50;
				// Going up past 4050 wraps to 50 above the minimum, e.g. min 1500 gives 4100, then
				// 1550.
				if(photocellMaximum > photocellTopLimit)
					photocellMaximum = photocellMinimum + 50;
			}
			edit.setData(photocellMaximum);
		}
		
		return edit.getEditIndex();
	}

	@Override
	public void reset()
	{
		try
		{
			photocellMaximum = InformationDaemon.getPhotocellMax();
			photocellMinimum = InformationDaemon.getPhotocellMin();
			Log.error(LOG_ID, "Got photocell min and max: "+ photocellMinimum + "  " + photocellMaximum);
		}
		catch(Error | Exception e)
		{
			Log.error(LOG_ID, "Could not retrieve photocell min and max");
			photocellMaximum = 100;
			photocellMinimum = 0;
		}

		photocellMin.setData(photocellMinimum);
		photocellMax.setData(photocellMaximum);
	}
	
	@Override
	public int action(DisplayItem action)
	{
		try
		{
			if(action == photocellMin)
			{
				InformationDaemon.setConfiguration("Photocell Limits Override", "true");
				
				// check if min or max got crossed around during editing
				if(photocellMinimum > photocellMaximum)
				{
					int t = photocellMinimum;
					photocellMinimum = photocellMaximum;
					photocellMaximum = t;
				}
				else if (photocellMinimum == photocellMaximum)  // make sure min and max differ
				{
					// Equal values are separated by 50, e.g. 500/500 becomes 500/550, and
					// 4050/4050 becomes 4000/4050 because the maximum is capped.
					photocellMaximum = Math.min(photocellMaximum + 50, photocellTopLimit);
					photocellMinimum = Math.min(photocellMinimum, photocellMaximum - 50);
				}

				InformationDaemon.setPhotocellLimits(photocellMinimum, photocellMaximum);
			}
			if(action == photocellMax)
			{
				// check if min or max got crossed around during editing
				if(photocellMinimum > photocellMaximum)
				{
					int t = photocellMinimum;
					photocellMinimum = photocellMaximum;
					photocellMaximum = t;
				}
				else if (photocellMinimum == photocellMaximum)  // make sure min and max differ
				{
					photocellMaximum = Math.min(photocellMaximum + 50, photocellTopLimit);
					photocellMinimum = Math.min(photocellMinimum, photocellMaximum - 50);
				}

				Log.info(LOG_ID, "Setting photocell limits to Min: "+ photocellMinimum + "  Max: " + photocellMaximum);
				
				InformationDaemon.setConfiguration("Photocell Limits Override", "true");
				InformationDaemon.setPhotocellLimits(photocellMinimum, photocellMaximum);
			}
			if(action == photocellAuto)
			{
				Log.info(LOG_ID, "Setting photocell auto mode and default limits 1500-3750");
				InformationDaemon.setConfiguration("Photocell Limits Override", "false");
				InformationDaemon.setPhotocellLimits(1500, 3750);
			}
		}
		catch(Error | Exception e)
		{
			Log.error(LOG_ID, "Error setting photocell override: ", e);
			return -1;
		}		
		// Returns this page's id for any item, and -1 only if saving throws.
		return PhotoCellLimitsPage.this.id;
	}

	/**
	 * Copies the limits from a photocell-limits packet into the page's counters; the displayed
	 * items are not refreshed here.
	 */
	private class MyInfoPacketHandler extends InfoPacketHandler
	{
		@Override
		public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p)
		{
			photocellMinimum = p.getMin();
			photocellMaximum = p.getMax();
		}
	}
}
