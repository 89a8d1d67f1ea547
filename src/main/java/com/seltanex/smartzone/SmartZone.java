package com.seltanex.smartzone;

import com.seltanex.commandcenter.CommandCenter;

import java.util.prefs.Preferences;

/**
 * The SmartZone edition of Command Center: the same program started with SmartZone's pages and
 * its own preference node.
 */
public class SmartZone
{
	public static Preferences preferences = getPreferences();

	/** The name of the SolarNet organization being viewed. */
	public static String currentSolarNetOrganizationName;

	public static Preferences getPreferences()
	{
		return Preferences.userNodeForPackage(SmartZone.class);
	}

	public static void info(String text)
	{
		CommandCenter.info(text);
	}

	public static void main(String[] args)
	{
		CommandCenter.SMARTZONE = true;
		CommandCenter.main(args);
	}
}
