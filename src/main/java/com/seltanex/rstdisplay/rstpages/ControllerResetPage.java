package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTHandler;

/**
 * Resets of the unit's controller: all schedules (the scheduler is then given its default
 * schedules again) or the override message.
 */
public class ControllerResetPage extends CharCellPage
{
	private static final String LOG_ID = "ControllerResetPage";

	DisplayItem clearSchedules;
	DisplayItem clearOverride;

	public ControllerResetPage(RSTHandler rstHandler)
	{
		handler = rstHandler;
		addOption("CONTROLLER RESETS", 1, READ_ONLY);
		clearSchedules = addOption("CLEAR SCHEDULES", 2, NOT_READ_ONLY).addConfirmAction("CLEAR SCHEDULES?");
		clearOverride = addOption("CLEAR OVERRIDE", 2, NOT_READ_ONLY).addAction();
	}

	@Override
	public int action(DisplayItem action)
	{
		try
		{
			if (action == clearSchedules)
			{
				handler.clearSchedules();
				setActionResponseForReal("SCHEDULES CLEARED");
			}
			if (action == clearOverride)
			{
				if (!handler.clearOverride())
				{
					setActionResponseForReal("OVERRIDE ERROR");
					return -1;
				}
				setActionResponseForReal("OVERRIDE CLEARED");
			}
		}
		catch (Error | Exception e)
		{
			Log.error(LOG_ID, "Controller reset failed", e);
			return -1;
		}
		return id;
	}
}
