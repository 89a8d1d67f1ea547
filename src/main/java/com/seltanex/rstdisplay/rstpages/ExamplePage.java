/*
 * Demonstrates each kind of menu item a character-cell page can offer: a title, a link, plain and
 * confirmed actions, a single stepped value, and two multi-stage fields edited one position at a
 * time. The constructor builds the items and keeps the interactive ones so that action, edit,
 * keyboardChar and keyboardBackspace can tell them apart by reference. Each multi-stage field has
 * its own backing array (digits, or titleText with titleTextIndex). Every change rebuilds the
 * shown string from that array through arrayToPin or arrayToTitle. reset returns all values and
 * cursor positions to their starting state.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;

public class ExamplePage extends CharCellPage {
	
	/**
	 * Held so the handlers can compare the item passed in against each one by reference.
	 */
	DisplayItem actionItem, tempTest, confirmActionItem, editableItem, multiEditableItemNumeric, multiEditableItemChar;
	RSTHandler myHandler;
	
	int speed=60;
	/**
	 * One value from 0 to 9 per position of the four-position numeric field; arrayToPin joins them
	 * into the shown string.
	 */
	int[] digits = new int[4];
	int[] nullTest = new int[2];
	
	String displayDigits="0000";
	String data = "FETCHING...";
	
	/**
	 * One character per position of the character field; titleTextIndex keeps each position's
	 * offset into charSet so stepping continues from the current letter.
	 */
	private char[] titleText = {' ',' ',' ',' ',' ',' ',' ',' '  };
	private int titleTextIndex[] = new int[8];
	private String title="";
	/**
	 * Stepping cycles through these characters with space first, so a fresh position starts blank.
	 */
	private String charSet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

	public ExamplePage(RSTSLTInterface rstui)
	{
	    setHelpText("EXAMPLE HELP TEXT", "EXAMPLE HELP TEXT", "EXAMPLE HELP TEXT");
		ui = rstui;
		warnOnExit = true;
		/**
		 * DISPLAY OPTIONS
		 * addOption(String, int, boolean) 
		 * 
		 */
		addOption("PAGE TITLE", 1, true);
		addOption("PAGE LINK", 2, false).setLink(1);			
		actionItem = addOption("TEST", 2, false).addAction();
		confirmActionItem = addOption("CONFIRM ACTION", 2, false).addConfirmAction("CONFIRM?");
		editableItem = addOption("EDIT", 2, false).setEditable(true).setData(speed);
		multiEditableItemNumeric = addOption("NUM EDIT", 2, false).setData(displayDigits).setEditableMultiStage(true, 4);
		multiEditableItemChar = addOption("CHAR EDIT", 2, false).setData(title).setEditableMultiStage(true, 6).allowEarlyFinish(true);
		
	}

	@Override
	public int action(DisplayItem action) {
	
		// Any item other than the two actions returns id unchanged; a thrown Error or Exception
		// yields -1.
		try {
			if(action == actionItem)
			{
				setActionResponse("ACTION");
				return id;
			}
			if(action == confirmActionItem)
			{
				setActionResponse("CONFIRMED ACTION");
				return id;
			}
			else
				return id;
		} catch (Error | Exception e) {
			return -1;
		}
	}

	@Override
	public int edit(DisplayItem edit, int direction) {
		
		if(edit == editableItem )
		{
			// Direction 1 steps down and 0 steps up, wrapping so that 0 down gives 100 and 100 up
			// gives 0; the confirm text below is refreshed either way to show the current value.
			if(direction == 1)
			{
				speed--;
				if(speed<0)
					speed=100;
				edit.setData(speed);
			}
			else if(direction==0)
			{
				speed++;
				if(speed>100)
					speed=0;
				edit.setData(speed);
			}
			edit.setConfirmText("SET SPEED TO " + Integer.toString(speed) + "?");
			
			return edit.getEditIndex();
		}
		else if(edit == multiEditableItemNumeric)
		{
			if(direction== 1)
			{
				// The multi-edit index picks which of the four digits the cursor is on; each
				// wraps, so 0 stepped down becomes 9 and 9 stepped up becomes 0.
				int pinIndex = edit.getMultiEditIndex();
				
				if(digits[pinIndex]>0)
				digits[pinIndex]--;
				else
					digits[pinIndex]=9;	
			}
			if(direction== 0)
			{
				int pinIndex = edit.getMultiEditIndex();
				
				if(digits[pinIndex]<9)
					digits[pinIndex]++;
				else
					digits[pinIndex]=0;	
			}
			String updatedPin = arrayToPin(digits);
			multiEditableItemNumeric.setData(updatedPin);
			// The returned position is the item's edit index plus the cursor offset within it,
			// e.g. edit index 5 and cursor 2 give 7.
			return getCurrentEditIndex(edit);
			
			}
		else if(edit == multiEditableItemChar)
		{
			int titleIndex = edit.getMultiEditIndex();
			if(direction==0)
			{
				// Stepping up wraps from the last charSet offset back to 0 (space); stepping down
				// wraps from 0 to the last offset.
				titleTextIndex[titleIndex]++;
				if(titleTextIndex[titleIndex]>charSet.length()-1)
					titleTextIndex[titleIndex]=0;
				titleText[titleIndex] = charSet.charAt(titleTextIndex[titleIndex]);
			}
			if(direction==1)
			{
				titleTextIndex[titleIndex]--;
				if(titleTextIndex[titleIndex]<0)
					titleTextIndex[titleIndex] = charSet.length()-1;
				titleText[titleIndex] = charSet.charAt(titleTextIndex[titleIndex]);
			}
				String updatedTitle = arrayToTitle();
				multiEditableItemChar.setData(updatedTitle);
				return getCurrentEditIndex(edit);
			}
		
		// Items not handled above return 9.
		return 9;
	}

	@Override
	public void reset() {
	seekData();
		speed=60;
		editableItem.setData(speed);
	
		multiEditableItemNumeric.setMultiEditIndex(0);
		multiEditableItemNumeric.setData(displayDigits);

		// Zeroing the array keeps the next edit consistent with the "0000" just shown.
		digits[3]=digits[2]=digits[1]=digits[0] = 0;
		
		multiEditableItemChar.setMultiEditIndex(0);
		multiEditableItemChar.setData("");
		// Clears all eight positions so later edits start again from space.
		for(int i = 0; i<8;i++)
		{
			titleText[i]=' ';
			titleTextIndex[i]=0;
		}
	}

	@Override
	public int keyboardChar(DisplayItem edit, char c) {
				
		if(edit==multiEditableItemChar)
		{
			// Only letters, digits and spaces are taken; any other key leaves the field as it is
			// and just reports the current position.
			if(Character.isAlphabetic(c) || Character.isDigit(c) || Character.isSpaceChar(c))
			{
				int titleIndex = edit.getMultiEditIndex();
				titleText[titleIndex]= c;
				String updatedTitle = arrayToTitle();
				edit.setData(updatedTitle);	
				
				// The cursor advances after the character is stored; if that makes the item report
				// editing done, it steps back so the cursor stays on the last position.
				titleIndex++;
			
				edit.setMultiEditIndex(titleIndex);
				if(edit.isEditDone())
				{
					titleIndex--;
					edit.setMultiEditIndex(titleIndex);
				    return getCurrentEditIndex(edit);
				}
			}
			return getCurrentEditIndex(edit);
		}
		
		if(edit==multiEditableItemNumeric)
		{
			if(Character.isDigit(c) )
			{
				int pinIndex = edit.getMultiEditIndex();
				// getNumericValue turns '7' into 7, which is stored at the cursor position.
				digits[pinIndex]=Character.getNumericValue(c);
				String updatedPin = arrayToPin(digits);
				edit.setData(updatedPin);	
				
				pinIndex++;
			
				edit.setMultiEditIndex(pinIndex);
				if(edit.isEditDone())
				{
					pinIndex--;
					edit.setMultiEditIndex(pinIndex);
				    return getCurrentEditIndex(edit);
				}
			}
			return getCurrentEditIndex(edit);
		}
		return getCurrentEditIndex(edit);
	}

	@Override
	public int keyboardBackspace(DisplayItem edit) {
				
		if(edit == multiEditableItemNumeric)
		{
			int pinIndex = edit.getMultiEditIndex();
			// Clears the digit under the cursor to 0, then moves the cursor one position left.
			digits[pinIndex] = 0;
			String updatedPin = arrayToPin(digits);
			edit.setData(updatedPin);	
			pinIndex--;
			edit.setMultiEditIndex(pinIndex);
			
			return getCurrentEditIndex(edit);
		}
		
		if(edit == multiEditableItemChar)
		{
			int titleIndex = edit.getMultiEditIndex();
			// Blanks the character under the cursor, then moves one position left.
			titleText[titleIndex]= ' ';
			String updatedTitle = arrayToTitle();
			edit.setData(updatedTitle);	
			titleIndex--;
			edit.setMultiEditIndex(titleIndex);
			return getCurrentEditIndex(edit);
		}

		return getCurrentEditIndex(edit);
	}

	@Override
	public void seekData() {
	}

	@Override
	public void dispose(int start, int index, int line) {
		// Keeps the start, index and line passed in as the page's position fields.
		pageStart=start;
		pageIndex=index;
		pageLine=line;
	}
	
	private String arrayToPin(int[] array)
	{
		String pinString="";
		// Reads exactly four entries, e.g. {1,0,4,9} gives "1049".
		for(int i = 0;i<4;i++)
		{
			pinString+= Integer.toString(array[i]);
		}
		return pinString;
	}
	@Override
	public int getCurrentEditIndex(DisplayItem editItem)
	{
		return editItem.getEditIndex() + editItem.getMultiEditIndex();
	}
	
	public String arrayToTitle()
	{
		// The string covers all eight characters, trailing spaces included.
		String str = new String(titleText);
		return str;
	}

}
