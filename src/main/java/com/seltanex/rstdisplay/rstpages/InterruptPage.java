package com.seltanex.rstdisplay.rstpages;

/**
 * Breaks into the menu with a notice (OK leads to a page) or with a yes/no question (each answer
 * leads to its own page). One instance serves both forms; update() replaces what it showed.
 */
public class InterruptPage extends CharCellPage
{
	public InterruptPage(int pageID, String displayText)
	{
		update(pageID, displayText);
	}

	public InterruptPage(String displayLine1, String displayLine2, int yesID, int noID)
	{
		update(displayLine1, displayLine2, yesID, noID);
	}

	public void update(int pageID, String displayText)
	{
		options.clear();
		addOption(displayText, 0, READ_ONLY);
		addOption("OK", 2, NOT_READ_ONLY).setLink(pageID);
	}

	public void update(String displayLine1, String displayLine2, int yesID, int noID)
	{
		options.clear();
		addOption(displayLine1, 0, READ_ONLY);
		addOption(displayLine2, 0, READ_ONLY);
		addOption("YES", 2, NOT_READ_ONLY).setLink(yesID);
		addOption("NO", 2, NOT_READ_ONLY).setLink(noID);
	}

	@Override
	public int action(DisplayItem action)
	{
		return id;
	}
}
