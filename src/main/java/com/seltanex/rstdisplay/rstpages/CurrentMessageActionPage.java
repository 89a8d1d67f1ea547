package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceStage;
import com.seltanex.formats.SfmString;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.MessageManager;
import com.seltanex.rstdisplay.RSTSLTInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What can be done with the message the sign shows: edit it in the message editor (the librarian
 * sends it to setCurrentMessageSequence), save it under a name, or make it a quick pick.
 */
public class CurrentMessageActionPage extends CharCellPage
{
	private static final String LOG_ID = "CurrentMessageActionPage";

	private String title;
	private volatile CountDownLatch fetched;
	private volatile boolean loaded;

	DisplayItem titleItem;
	DisplayItem editItem;
	DisplayItem quickPickItem;

	public CurrentMessageActionPage(RSTSLTInterface rstui)
	{
		ui = rstui;
		addOption("CURRENT MESSAGE", 1, READ_ONLY);
		titleItem = addOption("", 2, READ_ONLY);
		editItem = addOption("EDIT MESSAGE", 2, NOT_READ_ONLY).addAction();
		addOption("SAVE MESSAGE", 2, NOT_READ_ONLY).setLink(71);
		quickPickItem = addOption("ADD TO QUICK PICKS", 2, NOT_READ_ONLY).addAction();
		reset();
	}

	/** The message last chosen on the LCD, else the one the scheduler shows. */
	@Override
	public void reset()
	{
		title = ui.getRSTHandler().getCurrentMessageTitle();
		if (title == null)
		{
			try
			{
				Sequence s = DisplayController.dc.displayDrivers[0].getScheduler().getCurrentMessage();
				title = s != null ? s.getTitle() : null;
			}
			catch (Error | Exception e)
			{
				Log.error(LOG_ID, "Unable to find the message shown", e);
			}
		}
		titleItem.setText(title == null || title.isEmpty() ? "NONE" : RSTSLTInterface.trimToLength(title, 18));
	}

	@Override
	public int action(DisplayItem action)
	{
		if (title == null || title.isEmpty())
		{
			setActionResponseForReal("NO MESSAGE");
			return -1;
		}
		if (action == quickPickItem)
		{
			ui.getRSTHandler().addQuickPick(title);
			setActionResponseForReal("QUICK PICK ADDED");
			return id;
		}
		if (action == editItem)
		{
			try
			{
				loaded = false;
				fetched = new CountDownLatch(1);
				ui.getRSTHandler().requestCurrentMessage(title, this);
				fetched.await(5, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			if (!loaded)
			{
				setActionResponseForReal("MESSAGE NOT FOUND");
				return -1;
			}
			setActionResponseForReal(ui.createMessage(0));
		}
		return id;
	}

	/**
	 * Puts the fetched message into the message editor: the text of each page, its display time
	 * and its title. A null sequence means the library has no such message.
	 */
	public void setCurrentMessageSequence(Sequence s)
	{
		try
		{
			if (s != null)
			{
				MessageManager mm = ui.getMessageManager();
				SequenceStage[] stages = s.getStages();
				for (int i = 0; i < stages.length && i < mm.getNumPages(); i++)
				{
					Sequence page = stages[i].getTarget();
					if (page instanceof Message && ((Message) page).getData() instanceof SfmString)
					{
						mm.setPage(i, ((SfmString) ((Message) page).getData()).getBody());
					}
					else if (page != null)
					{
						mm.setPage(i, page.getMessageText());
					}
				}
				if (stages.length > 0)
				{
					mm.setDisplayTime(stages[0].getDisplayTime());
				}
				mm.setTitle(s.getTitle());
				loaded = true;
			}
		}
		catch (Error | Exception e)
		{
			Log.error(LOG_ID, "Unable to load the message", e);
		}
		CountDownLatch l = fetched;
		if (l != null)
		{
			l.countDown();
		}
	}
}
