package com.seltanex.rstdisplay.rstpages;

/**
 * Help on the message editor, part 4 of 4; DONE leads to the create message page.
 */
public class HelpPage4 extends CharCellPage
{
	public HelpPage4()
	{
		addOption("HOME ABANDONS THE", 0, READ_ONLY);
		addOption("MESSAGE. SEND OR", 0, READ_ONLY);
		addOption("SAVE IT WHEN DONE", 0, READ_ONLY);
		addOption("DONE", 2, NOT_READ_ONLY).setLink(70);
	}

	@Override
	public int action(DisplayItem action)
	{
		return id;
	}
}
