package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the messages of the unit's library; choosing one makes it the message shown.
 */
public class LibraryPage extends CharCellPage
{
	private static final String LOG_ID = "LibraryPage";

	private final Map<DisplayItem, String> titles = new HashMap<>();

	public LibraryPage(RSTHandler rstHandler)
	{
		handler = rstHandler;
		reset();
	}

	@Override
	public void reset()
	{
		options.clear();
		titles.clear();
		addOption("LIBRARY", 1, READ_ONLY);
		String[] library = handler.sequenceLibrary;
		if (library != null)
		{
			for (String title : library)
			{
				if (isUserMessage(title))
				{
					titles.put(addOption(RSTSLTInterface.trimToLength(title, 18), 2, NOT_READ_ONLY).addAction(), title);
				}
			}
		}
		if (titles.isEmpty())
		{
			addOption("NO MESSAGES", 2, READ_ONLY);
		}
		// the list is asked for again for the next visit
		handler.getSequences();
	}

	/** False for the unit's own sequences: "_" ones and those the radar speed trailer makes. */
	static boolean isUserMessage(String title)
	{
		return !title.startsWith("_") && !title.startsWith("RST_") && !"RST Default".equals(title);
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
		Log.info(LOG_ID, "Message chosen from the library: " + title);
		handler.setCurrentMessageTitle(title);
		setActionResponseForReal("MESSAGE SET");
		return id;
	}
}
