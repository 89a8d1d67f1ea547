package com.seltanex.rstdisplay.rstpages;

/**
 * Help on the message editor, part 3 of 4; NEXT leads to the next part.
 */
public class HelpPage3 extends CharCellPage
{
	public HelpPage3()
	{
		addOption("BACK MOVES TO THE", 0, READ_ONLY);
		addOption("LETTER BEFORE, AT", 0, READ_ONLY);
		addOption("THE START ENDS PAGE", 0, READ_ONLY);
		addOption("NEXT", 2, NOT_READ_ONLY).setLink(75);
	}

	@Override
	public int action(DisplayItem action)
	{
		return id;
	}
}
