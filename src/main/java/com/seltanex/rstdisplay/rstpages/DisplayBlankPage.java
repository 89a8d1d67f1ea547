/*
 * Offers BLANK and UNBLANK items that call the RSTHandler's blankDisplay and unblankDisplay and
 * show whether each succeeded. The handler is connected in the constructor before any item exists
 * and again on each reset.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTHandler;

public class DisplayBlankPage extends CharCellPage
{
	private final static String LOG_ID = "DisplayBlankPage";

	DisplayItem blank;
	DisplayItem unblank;
	
	public DisplayBlankPage(RSTHandler rstHandler)
	{
		handler = rstHandler;
		handler.connect();
		
		addOption("BLANK SIGN PANEL", 1, true);
		
		
		blank = addOption("BLANK", 2, false).addAction();
		unblank = addOption("UNBLANK", 2, false).addAction();
		
	}
	
	@Override
	public int action (DisplayItem actionItem)
	{
		try
		{
			// Success and failure go through different response methods, and both return the page
			// id.
			if(actionItem==blank)
			{
				if(handler.blankDisplay())
				{
					setActionResponse("BLANKING SUCCESS");
				}
				else
				{
					setActionResponseForReal("BLANKING FAILED");
				}
				return id;
			}
			else if(actionItem==unblank)
			{
				if(handler.unblankDisplay())
				{
					setActionResponse("UNBLANK SUCCESS");
				}
				else
				{
					setActionResponseForReal("UNBLANK FAILED");
				}
				return id;
			}
		}
		catch( Error |Exception e)
		{
			// Any thrown Error or Exception is logged, shows BLANKING FAILED for either item, and
			// returns -1.
			Log.error(LOG_ID, "Error with display blank/unblank operation");
			this.setActionResponse("BLANKING FAILED");
			return -1;
		}
		return id;	
	}

	@Override
	public void reset()
	{
		handler.connect();		
	}
}
