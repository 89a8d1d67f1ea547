package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the library's messages, each marked ON when it is a quick pick; choosing one adds it to
 * the quick picks or removes it from them.
 */
public class ManageQuickPicksPage extends CharCellPage
{
	private final Map<DisplayItem, String> titles = new HashMap<>();

	public ManageQuickPicksPage(RSTHandler rstHandler)
	{
		handler = rstHandler;
		reset();
	}

	@Override
	public void reset()
	{
		options.clear();
		titles.clear();
		addOption("MANAGE QUICK PICKS", 1, READ_ONLY);
		String[] library = handler.sequenceLibrary;
		if (library != null)
		{
			for (String title : library)
			{
				if (LibraryPage.isUserMessage(title))
				{
					DisplayItem item = addOption(RSTSLTInterface.trimToLength(title, 12), 2, NOT_READ_ONLY).addAction();
					item.setData(isQuickPick(title) ? "ON" : "OFF");
					titles.put(item, title);
				}
			}
		}
		if (titles.isEmpty())
		{
			addOption("NO MESSAGES", 2, READ_ONLY);
		}
		handler.getSequences();
	}

	private boolean isQuickPick(String title)
	{
		String[] picks = handler.quickPicksLibrary;
		return picks != null && Arrays.asList(picks).contains(title);
	}

	@Override
	public int action(DisplayItem action)
	{
		String title = titles.get(action);
		if (title == null)
		{
			return id;
		}
		if (isQuickPick(title))
		{
			if (!handler.removeQuickPick(title))
			{
				setActionResponseForReal("NOT REMOVED");
				return -1;
			}
			setActionResponseForReal("QUICK PICK REMOVED");
		}
		else
		{
			handler.addQuickPick(title);
			setActionResponseForReal("QUICK PICK ADDED");
		}
		return id;
	}
}
