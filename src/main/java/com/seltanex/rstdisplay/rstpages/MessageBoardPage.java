package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Menu of the message board's messages: the one showing, the library, and making a new one.
 */
public class MessageBoardPage extends CharCellPage
{
	public MessageBoardPage(RSTSLTInterface rstui)
	{
		ui = rstui;
		addOption("MESSAGES", 1, READ_ONLY);
		addOption("CURRENT MESSAGE", 2, NOT_READ_ONLY).setLink(80);
		addOption("LIBRARY", 2, NOT_READ_ONLY).setLink(69);
		addOption("CREATE MESSAGE", 2, NOT_READ_ONLY).setLink(70);
	}

	/** Asks for the lists again, so the library pages show the unit's messages. */
	@Override
	public void reset()
	{
		ui.getRSTHandler().getSequences();
	}

	@Override
	public int action(DisplayItem action)
	{
		return id;
	}
}
