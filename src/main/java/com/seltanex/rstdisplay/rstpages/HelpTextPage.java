package com.seltanex.rstdisplay.rstpages;

/**
 * Shows a page's help text (three lines) before the page itself; CONTINUE opens the page.
 */
public class HelpTextPage extends CharCellPage
{
	private DisplayItem[] lines = new DisplayItem[3];
	private DisplayItem continueItem;

	public HelpTextPage(int pageID, String[] helpText)
	{
		for (int i = 0; i < lines.length; i++)
		{
			lines[i] = addOption("", 0, READ_ONLY);
		}
		continueItem = addOption("CONTINUE", 2, NOT_READ_ONLY);
		update(pageID, helpText);
	}

	/** Shows helpText, leading to the page pageID. */
	public void update(int pageID, String[] helpText)
	{
		for (int i = 0; i < lines.length; i++)
		{
			String line = helpText != null && i < helpText.length && helpText[i] != null ? helpText[i] : "";
			lines[i].setText(line.length() > 20 ? line.substring(0, 20) : line);
		}
		continueItem.setLink(pageID);
	}

	@Override
	public int action(DisplayItem action)
	{
		return id;
	}
}
