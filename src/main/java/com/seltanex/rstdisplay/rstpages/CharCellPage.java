package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;

import java.util.ArrayList;

/**
 * This is the superclass used by RST screen pages.  Each of these pages represents a single display on the RST
 * editor interface.
 *
 */
public abstract class CharCellPage
{
	private final static String LOG_ID = "CharCellPage";
	
	public boolean keepState = false;  // true: the contents of this page will stay the same until reset
	
	public boolean warnOnExit = false;
	public int id;
	public String name = "Default";
	public ArrayList<DisplayItem> options = new ArrayList<DisplayItem>();
	protected RSTHandler handler;

	
	static protected final int PAGE_TITLE = 1;   // depth of a page's title line
	static protected final int PAGE_ACTION = 2;  // depth of a page's options
	static protected final int PAGE_DONE = 1;    // page to go to once an action is done: the main menu
	static protected final int NEXT = 0;         // edit direction of the up key
	static protected final int PREV = 1;         // edit direction of the down key
	
	static protected final boolean READ_ONLY = true;
	static protected final boolean NOT_READ_ONLY = !READ_ONLY;
	public boolean scrollable = true;
	
	public boolean readOnly = READ_ONLY;
	RSTSLTInterface ui;
	
	public String[] helpText = new String[3];
	public boolean hasHelpText = false;
	public boolean skipSuccessPage = false;
	
	// saved position of this page (first row, selected index, line)
	public int pageStart, pageIndex, pageLine;
	
	private String actionResponse = "COMPLETED";
	
	private String exitWarnText = "CONFIRM PAGE EXIT";
	
	// returns the selected option
	public DisplayItem getOption(int option) {
		
		if(option >= options.size()) {
			return null;
		}
		
		if(options.get(option) != null) {
			
			return options.get(option);
		}
		
		return null;
	}
	
	// returns the ID of the next page to show
	public int select(DisplayItem selectedItem) {
	
		
		// Checks run in this order, so a link wins over a confirm action and a confirm action wins
		// over a plain action.
		if(selectedItem == null || selectedItem.isReadOnly()) {
			
			return id;
		}
		
		else if(selectedItem.hasLink()) {
		
			return selectedItem.getLink();
		}
		
		else if(selectedItem.hasConfirmAction()) {
			
			return 998;
		}
		
		else if(selectedItem.hasAction()) {
			
			return action(selectedItem);
		}
		
		else if(!selectedItem.hasAction() && !selectedItem.isEditable() && !selectedItem.isReadOnly()) {
			
			return 999; // don't change pages
		}
		
		// Every other item, editable ones included, also returns 999.
		return 999;
	}
	
	// performs the action of the selected item and returns the id of the page to go to afterwards
	abstract public int action(DisplayItem action);
	
	// allows for page editing
	public int edit(DisplayItem edit, int command) {
		
		return 0;
	}
	
	// returns the index of the current item being edited.  Currently not implemented in all pages.
	public int getCurrentEditIndex(DisplayItem editItem)
	{
		return 0;
	}
	
	// allows editing pages to handle characters individually
	public int keyboardChar(DisplayItem edit, char c) {
		
		return 0;
	}
	
	// allows editing pages to handle arrows individually
	public int keyboardArrow(DisplayItem edit, int direction) {
		
		return 0;
	}
	
	// handles keyboard enter key as first-class citizen
	public int keyboardEnter(DisplayItem edit) {
		
		return 0;
	}
	
	// handles keyboard backspace key as first-class citizen
	public int keyboardBackspace(DisplayItem edit) {
		
		// Unlike the other keyboard defaults this returns -1.
		return -1;
	}
		
	// handles reset procedure for pages
	public void reset() {
		
		
	}
	
	// lets a page know the id of the page shown before it
	public void priorPage(int id) {
		
	}
	
	// tells a page designed to retrieve data to actually go get it
	public void seekData() {
		
		
	}
	
	// this helps data-less pages remember their previous position in case they need it for later.
	public void dispose(int start, int index, int line) {
		
		// allows pages to remember their own history
		pageStart = start;
		pageIndex = index;
		pageLine = line;
	}
	
	// this helps pages remember where their start/index/line values are.
	public void saveLocation(int start, int index, int line) {
		
		// allows pages to remember their own history
		pageStart = start;
		pageIndex = index;
		pageLine = line;		
	}
	
	// adds a new option at the end of the page
	public DisplayItem addOption(String text, int depth, boolean readOnly) {
		// Appends the new option at the end of the page.
		return addOption(text, depth, readOnly, null);
	}
	
	// adds a new option that this page can return
	public DisplayItem addOption(String text, int depth, boolean readOnly, DisplayItem addBeforeThisItem) {
		
		try
		{
			DisplayItem newOption = new DisplayItem();
			boolean textOverflow = false; // will be true if the display item text is too long for the display
			DisplayItem overflowItem = new DisplayItem();
			
			newOption.setText(text);
			
			//if the string is greater than the max line width for the rst page,
			//split it up and add an additional line as needed
			if(text.length()+depth > 20)
			{
				String[] displayInfo = text.split(" ");
				
				String firstLineText = "";
				String secondLineText = "";
				
				for(int i=0; i < displayInfo.length; i++)
				{
					// Each word is tested on its own, so a short word after an overflowing one can
					// still join the first line, changing word order.
					if(firstLineText.length() + displayInfo[i].length() < 20-depth)
					{
						firstLineText += displayInfo[i] + " ";
					}
					else
					{
						textOverflow = true;
						secondLineText += displayInfo[i] + " ";
					}
				}
				
				// The split path ignores addBeforeThisItem and always appends; its lines keep a
				// trailing space.
				newOption.setText(firstLineText);
				newOption.setDepth(depth);
				newOption.setReadOnly(readOnly);
				
				options.add(newOption);
				
				if(textOverflow) {			
					overflowItem.setText(secondLineText);
					overflowItem.setDepth(depth+2);
					overflowItem.overflow = true;
					// The overflow line sits right after its option, indented two more levels and
					// never selectable.
					overflowItem.setReadOnly(true);
					options.add(overflowItem);
				}

				return newOption;	
			}
			else
			{
				newOption.setDepth(depth);
				newOption.setReadOnly(readOnly);
				
				// Matches by identity and inserts before that item; if the item is not on the page
				// the option is appended.
				if(addBeforeThisItem != null && options.contains(addBeforeThisItem))
				{
					int addIndex = 0; // default to start of list
					for(int i = 0; i < options.size(); i++)
					{
						if(options.get(i) == addBeforeThisItem)
						{
							addIndex = i;
							break;
						}
					}
					options.add(addIndex, newOption);
				}
				else
				{
					options.add(newOption);
				}
				
				return newOption;
			}
		}
		catch(Error|Exception e)
		{
			// The returned item is not added to the page.
			Log.error(LOG_ID, "Failed to add option to CharCellPage", e);
			DisplayItem deadOption = new DisplayItem();
			deadOption.setText("ERROR");
			return deadOption;
		}
	}
	
	public void removeOption(DisplayItem option)
	{
		try
		{
			int s1 = options.size();
			// List.remove matches by equals; the loop below then removes at most one more entry
			// with the same reference.
			options.remove(option);
			int s2 = options.size();
			if(s2 != s1 - 1)
			{
				String mes = "failed to remove '" + option.getText() + "'";
				
				for(DisplayItem di : options) {
					
					mes += "\nopt=" + di.getText();
				}
				
				Log.warn(LOG_ID, mes);
			}
			
			for(int i = 0; i < options.size(); i++)
			{
				if(options.get(i) == option)
				{
					options.remove(i);
					option = null;
					Log.info(LOG_ID, "Removed Option Actually..." + options.size());
				}
			}
		}
		catch(Error|Exception e)
		{
			Log.error(LOG_ID, "Errors removing options from display item list", e);
		}
	}
	
	// text version of the page, one numbered line per option
	@Override
	public String toString() {
		
		String lcdPage = "";
		
		for(int i = 0; i < options.size(); i++) {
			
			lcdPage += Integer.toString(i) + ". " + options.get(i).toString() + "\n";
		}
		
		return lcdPage;
	}
	
	public void setActionResponse(String actionText)
	{
		// the given text is ignored; the response is always "UPDATED"

		actionResponse = "UPDATED";

	}
	
	public void setActionResponseForReal(String actionText)
	{
		// Capped at 20 characters, the line width used by addOption.
		if(actionText.length() > 20)
		{
			actionText = actionText.substring(0,20);
		}
		
		actionResponse = actionText;
	}
	
	public void setHelpText(String line1, String line2, String line3)
	{
		hasHelpText = true;
		helpText[0] = line1;
		helpText[1] = line2;
		helpText[2] = line3;
	}
	
	public void setWarnOnExit(String warnText)
	{
		warnOnExit = true;
		// Capped at 20 characters, the same line width.
		if(warnText.length() > 20)
		{
			warnText = warnText.substring(0,20);
		}
		
		exitWarnText = warnText;
	}
	
	public String getExitWarn()
	{
		return exitWarnText;
	}
	
	public String getActionResponse()
	{
		return actionResponse;
	}
}
