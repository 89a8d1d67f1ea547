package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the quick picks (the unit's "QuickPicks" library); choosing one makes it the message
 * shown. MANAGE QUICK PICKS adds and removes them.
 */
public class QuickPicksPage extends CharCellPage
{
	private final Map<DisplayItem, String> titles = new HashMap<>();

	public QuickPicksPage(RSTHandler rstHandler)
	{
		handler = rstHandler;
		reset();
	}

	@Override
	public void reset()
	{
		options.clear();
		titles.clear();
		addOption("QUICK PICKS", 1, READ_ONLY);
		String[] picks = handler.quickPicksLibrary;
		if (picks != null)
		{
			for (String title : picks)
			{
				titles.put(addOption(RSTSLTInterface.trimToLength(title, 18), 2, NOT_READ_ONLY).addAction(), title);
			}
		}
		addOption("MANAGE QUICK PICKS", 2, NOT_READ_ONLY).setLink(82);
		handler.getSequences();
	}

	@Override
	public int action(DisplayItem action)
	{
		String title = titles.get(action);
		if (title == null)
		{
			return id;
		}
		if (!handler.chooseMessage(title))
		{
			setActionResponseForReal("MESSAGE NOT SET");
			return -1;
		}
		handler.setCurrentMessageTitle(title);
		setActionResponseForReal("MESSAGE SET");
		return id;
	}
}
