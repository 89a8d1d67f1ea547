/*
 * Saves the automatic-logout choice from this page to a device file and sets the shared
 * ui.autoLogout flag. getCurrentValue reads the same file back, so what saveValue writes must stay
 * readable by Boolean.valueOf.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;
import com.seltanex.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AutomaticLogoutPage extends CharCellPage
{

	private static final String AUTO_LOGOUT_FILE_NAME = "/etc/autologout.data";

	public DisplayItem enable;
	public DisplayItem disable;

	public AutomaticLogoutPage(RSTSLTInterface rstui)
	{
		ui = rstui;

		addOption("AUTOMATIC LOGOUT", 1, READ_ONLY);
		enable = addOption("ENABLE", 2, NOT_READ_ONLY).addAction();
		disable = addOption("DISABLE", 2, NOT_READ_ONLY).addAction();
	}

	@Override
	public int action(DisplayItem action)
	{
		// Starts true, so an item that is neither ENABLE nor DISABLE still returns id.
		boolean successful = true;

		if (action == enable)
		{
			ui.autoLogout = true;
			successful = saveValue(ui.autoLogout);
		}

		if (action == disable)
		{
			ui.autoLogout = false;
			successful = saveValue(ui.autoLogout);
		}

		if (successful)
		{
			return id;
		} else {
			return -1;
		}
	}

	static public boolean getCurrentValue()
	{
		// Stays false when the file is missing or cannot be read.
		boolean result = false;

		try
		{
			String s = FileUtils.slurp(InformationDaemon.deviceFile(AUTO_LOGOUT_FILE_NAME)).trim();
			// Boolean.valueOf gives true only for "true" in any letter case, so any other content
			// reads as false.
			result = Boolean.valueOf(s);
		}
		catch (FileNotFoundException e)
		{
			// no setting saved yet, keep the default
		}
		catch (IOException e)
		{
			Log.error("error reading autologout setting file ", e);
		}

		return result;
	}

	private boolean saveValue(boolean value)
	{
		try
		{
			FileUtils.writeFile(InformationDaemon.deviceFile(AUTO_LOGOUT_FILE_NAME), "" + value);
			return true;
		}
		catch (IOException e)
		{
			Log.error("error saving autologout ", e);
			return false;
		}
	}
}
