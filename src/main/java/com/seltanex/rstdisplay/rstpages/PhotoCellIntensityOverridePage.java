/*
 * Lets the user set a manual sign intensity as a percentage, while the configuration under
 * "Display Intensity Override" holds it on a 0-255 scale. reset reads the stored value and
 * converts it to a percent, edit steps the percent by one with wraparound, and action converts it
 * back and saves it.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

public class PhotoCellIntensityOverridePage extends CharCellPage
{
	int photocellIntensity = 0;
	DisplayItem photocellIntensityValue; // how much to adjust the intensity
	// 0 - 100%
	
	private final static String LOG_ID = "PhotocellIntensityPage";

	public PhotoCellIntensityOverridePage()
	{
		addOption("PHOTOCELL OVERRIDE", 1, true);
		addOption("MANUAL SIGN PANEL INTENSITY LEVEL", 2, true);
		photocellIntensityValue = addOption("VALUE", 2, false).setEditable(true).setData(Integer.toString(photocellIntensity) + "%");
		this.reset();
	}

	@Override
	public int edit(DisplayItem edit, int direction)
	{
		// Direction 1 lowers the percent and wraps below 0 to 100; direction 0 raises it and wraps
		// above 100 to 0.
		if(direction == 1)
		{
			photocellIntensity--;
			if(photocellIntensity < 0)
				photocellIntensity = 100;
			photocellIntensityValue.setData(Integer.toString(photocellIntensity)+"%");
		}
		else if(direction == 0)
		{
			photocellIntensity++;
			if(photocellIntensity > 100)
				photocellIntensity = 0;
			photocellIntensityValue.setData(Integer.toString(photocellIntensity)+"%");
		}
		return edit.getEditIndex();
	}

	@Override
	public void reset() {
		try
		{
			String pcell = InformationDaemon.getConfiguration("Display Intensity Override");
			// Scales 0-255 to a percent with integer division, e.g. 51 gives 5100/255 = 20;
			// Math.max keeps any parsed value at 1% or more.
			int pcellValue = Math.max(1, 100 * Integer.parseInt(pcell) / 255);
			photocellIntensity = pcellValue;
		}
		catch(Error | Exception e)
		{
			Log.error(LOG_ID, "Error preloading intensity override", e);
			// A missing or unparsable value shows 0%.
			photocellIntensity = 0;
		}
		
		photocellIntensityValue.setData(Integer.toString(photocellIntensity)+"%");


	}

	@Override
	public int action(DisplayItem action) {
		try
		{
			if(action == photocellIntensityValue) {
			    
				Log.info(LOG_ID, "Overriding display intensity: " + Integer.toString(255*photocellIntensity/100));
				
				// Scales back to 0-255, e.g. 20% gives 5100/100 = 51. On success the page's id is
				// returned; other items or errors return -1.
				InformationDaemon.setConfiguration("Display Intensity Override", Integer.toString(255*photocellIntensity/100));
				
				return this.id;
			}
			return -1;
		}
		catch(Error | Exception e)
		{
			Log.error(LOG_ID, "Error overriding photocell intensity", e);
			return -1;
		}		
	}

}
