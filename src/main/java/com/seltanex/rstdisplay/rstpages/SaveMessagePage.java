package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Saves the message of the editor in the unit's library under a name. The name is edited letter by
 * letter (up and down step the letter, select moves on) or typed on a keyboard.
 */
public class SaveMessagePage extends CharCellPage
{
	private static final String CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-.";
	private static final int NAME_LENGTH = 12;

	private char[] name = new char[NAME_LENGTH];
	DisplayItem nameItem;
	DisplayItem save;

	public SaveMessagePage(RSTSLTInterface rstui)
	{
		ui = rstui;
		addOption("SAVE MESSAGE", 1, READ_ONLY);
		nameItem = addOption("NAME", 2, NOT_READ_ONLY).setData("").setEditableMultiStage(true, NAME_LENGTH).allowEarlyFinish(true).setConfirmEdit(false);
		save = addOption("SAVE", 2, NOT_READ_ONLY).addAction();
		reset();
	}

	@Override
	public void reset()
	{
		String title = ui.getMessageManager().getTitle();
		String s = title == null || CreateMessagePage.INSTANT_MESSAGE.equals(title) ? "" : title.toUpperCase();
		for (int i = 0; i < NAME_LENGTH; i++)
		{
			name[i] = i < s.length() ? s.charAt(i) : ' ';
		}
		nameItem.setData(new String(name));
		nameItem.setMultiEditIndex(0);
	}

	@Override
	public int edit(DisplayItem edit, int direction)
	{
		if (edit == nameItem)
		{
			int i = edit.getMultiEditIndex();
			int c = Math.max(0, CHARS.indexOf(name[i])) + (direction == NEXT ? 1 : -1);
			name[i] = CHARS.charAt((c + CHARS.length()) % CHARS.length());
			edit.setData(new String(name));
		}
		return getCurrentEditIndex(edit);
	}

	@Override
	public int getCurrentEditIndex(DisplayItem editItem)
	{
		return editItem.getEditIndex() + Math.min(editItem.getMultiEditIndex(), NAME_LENGTH - 1);
	}

	@Override
	public int keyboardChar(DisplayItem edit, char c)
	{
		if (edit == nameItem)
		{
			int i = edit.getMultiEditIndex();
			name[i] = Character.toUpperCase(c);
			edit.setData(new String(name));
			if (i < NAME_LENGTH - 1)
			{
				edit.setMultiEditIndex(i + 1);
			}
		}
		return getCurrentEditIndex(edit);
	}

	@Override
	public int keyboardBackspace(DisplayItem edit)
	{
		if (edit == nameItem)
		{
			int i = edit.getMultiEditIndex();
			name[i] = ' ';
			edit.setData(new String(name));
			edit.setMultiEditIndex(i - 1);
		}
		return getCurrentEditIndex(edit);
	}

	@Override
	public int action(DisplayItem action)
	{
		keepState = action == nameItem;
		if (action == nameItem)
		{
			nameItem.setMultiEditIndex(0);
			return id;
		}
		if (action == save)
		{
			String title = new String(name).trim();
			if (title.isEmpty())
			{
				setActionResponseForReal("NAME THE MESSAGE");
				return -1;
			}
			ui.finishMessage(title);
			// the editor forgets a message once it is saved
			if (ui.getMessageManager().getTitle() != null)
			{
				setActionResponseForReal("MESSAGE NOT SAVED");
				return -1;
			}
			setActionResponseForReal("MESSAGE SAVED");
		}
		return id;
	}
}
