package com.seltanex.rstdisplay.rstpages;

/**
 * Menu of the radar speed trailer's display settings; each option opens its page.
 */
public class RSTDisplaySettingsPage extends CharCellPage
{
	public RSTDisplaySettingsPage()
	{
		addOption("RST DISPLAY", PAGE_TITLE, READ_ONLY);
		addOption("SPEED SETTINGS", PAGE_ACTION, NOT_READ_ONLY).setLink(60);
		addOption("WORK ZONE SPEED", PAGE_ACTION, NOT_READ_ONLY).setLink(61);
		addOption("EXCESSIVE SPEED", PAGE_ACTION, NOT_READ_ONLY).setLink(42);
		addOption("EXTREME SPEED", PAGE_ACTION, NOT_READ_ONLY).setLink(43);
		addOption("UNITS", PAGE_ACTION, NOT_READ_ONLY).setLink(44);
	}

	@Override
	public int action(DisplayItem action)
	{
		return id;
	}
}
