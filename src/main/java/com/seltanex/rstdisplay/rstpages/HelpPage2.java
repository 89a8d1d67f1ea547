package com.seltanex.rstdisplay.rstpages;

/**
 * Help on the message editor, part 2 of 4; NEXT leads to the next part.
 */
public class HelpPage2 extends CharCellPage
{
	public HelpPage2()
	{
		addOption("SELECT MOVES TO THE", 0, READ_ONLY);
		addOption("NEXT LETTER, PAST", 0, READ_ONLY);
		addOption("THE END ENDS PAGE", 0, READ_ONLY);
		addOption("NEXT", 2, NOT_READ_ONLY).setLink(74);
	}

	@Override
	public int action(DisplayItem action)
	{
		return id;
	}
}
