/*
 * Builds the display submenu as items that link to other pages by numeric ID. Each reset asks the
 * handler for its sequences.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

public class DisplayPage extends CharCellPage
{
	
	public DisplayPage(RSTSLTInterface rstui)
	{	
		addOption("DISPLAY", 1, true);
		
		// Quick picks and messages are not offered on interface types 1 and 2
		if (! (RSTSLTInterface.getType() == 2 || RSTSLTInterface.getType() == 1) )
		{
			addOption("QUICK PICKS", 2, false).setLink(81); 
			addOption("MESSAGES", 2, false).setLink(68);
		}

		addOption("BLANK SIGN PANEL", 2, false).setLink(3).setStart();
		addOption("DISPLAY ON/OFF", 2, false).setLink(4);
		addOption("BEACONS", 2, false).setLink(78);
		
		// ui must be set before reset, which reaches the handler through it.
		ui = rstui;
		reset();
	}

	
	@Override
	public int action(DisplayItem action)
	{
		return id;
	}

	@Override
	public void reset()
	{
		ui.getRSTHandler().getSequences();	
	}
}
