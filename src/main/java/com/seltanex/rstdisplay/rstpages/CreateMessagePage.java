package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.MessageManager;
import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Makes a message in the message editor: each PAGE item edits that page on the LCD. The message
 * is then sent to the sign at once (as the "Instant Message") or saved under a name.
 */
public class CreateMessagePage extends CharCellPage
{
	/** The instant message is the one the unit shows as soon as it is sent. */
	public static final String INSTANT_MESSAGE = "Instant Message";

	DisplayItem[] pageItems = new DisplayItem[MessageManager.PAGES];
	DisplayItem displayTime;
	DisplayItem sendNow;
	DisplayItem clear;
	int seconds = 2;

	public CreateMessagePage(RSTSLTInterface rstui)
	{
		ui = rstui;
		addOption("CREATE MESSAGE", 1, READ_ONLY);
		for (int i = 0; i < pageItems.length; i++)
		{
			pageItems[i] = addOption("PAGE " + (i + 1), 2, NOT_READ_ONLY).addAction();
		}
		displayTime = addOption("PAGE TIME", 2, NOT_READ_ONLY).setEditable(true).setConfirmEdit(false).setData(seconds).setUnits(" S");
		sendNow = addOption("SEND NOW", 2, NOT_READ_ONLY).addAction();
		addOption("SAVE MESSAGE", 2, NOT_READ_ONLY).setLink(71);
		clear = addOption("CLEAR MESSAGE", 2, NOT_READ_ONLY).addConfirmAction("CLEAR THE MESSAGE?");
		addOption("HELP", 2, NOT_READ_ONLY).setLink(72);
		reset();
	}

	@Override
	public void reset()
	{
		seconds = Math.max(1, ui.getMessageManager().getDisplayTime() / 1000);
		displayTime.setData(seconds);
	}

	@Override
	public int edit(DisplayItem edit, int direction)
	{
		if (edit == displayTime)
		{
			seconds = direction == NEXT ? Math.min(10, seconds + 1) : Math.max(1, seconds - 1);
			edit.setData(seconds);
		}
		return edit.getEditIndex();
	}

	@Override
	public int action(DisplayItem action)
	{
		MessageManager mm = ui.getMessageManager();
		keepState = action == displayTime;
		if (action == displayTime)
		{
			mm.setDisplayTime(seconds * 1000);
			return id;
		}
		if (action == sendNow)
		{
			ui.finishMessage(INSTANT_MESSAGE);
			// the editor forgets a message once it is sent
			if (mm.getTitle() != null)
			{
				setActionResponseForReal("MESSAGE NOT SENT");
				return -1;
			}
			ui.getRSTHandler().setCurrentMessageTitle(INSTANT_MESSAGE);
			setActionResponseForReal("MESSAGE SENT");
			return id;
		}
		if (action == clear)
		{
			mm.reset();
			reset();
			setActionResponseForReal("MESSAGE CLEARED");
			return id;
		}
		for (int i = 0; i < pageItems.length; i++)
		{
			if (action == pageItems[i])
			{
				// the editor takes the LCD; it says when the page is done
				setActionResponseForReal(ui.createMessage(i));
			}
		}
		return id;
	}
}
