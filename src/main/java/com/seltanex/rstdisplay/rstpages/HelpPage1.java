package com.seltanex.rstdisplay.rstpages;

/**
 * Help on the message editor, part 1 of 4; NEXT leads to the next part.
 */
public class HelpPage1 extends CharCellPage
{
	public HelpPage1()
	{
		addOption("UP/DOWN CHANGES THE", 0, READ_ONLY);
		addOption("LETTER AT THE", 0, READ_ONLY);
		addOption("CURSOR", 0, READ_ONLY);
		addOption("NEXT", 2, NOT_READ_ONLY).setLink(73);
	}

	@Override
	public int action(DisplayItem action)
	{
		return id;
	}
}
