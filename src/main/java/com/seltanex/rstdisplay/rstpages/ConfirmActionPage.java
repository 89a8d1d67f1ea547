package com.seltanex.rstdisplay.rstpages;

/**
 * Page presented to the user for confirmation of an upcoming action or edit
 *
 */
public class ConfirmActionPage extends CharCellPage
{
	private DisplayItem actionItem; // item to perform action on, if user confirms
	private CharCellPage actionPage; // page to perform action on, if user confirms
	public boolean runAction = false; // false = do nothing, true = call action method of originating page
	
	DisplayItem title;
	DisplayItem yes;
	DisplayItem no;
	
	/**
	 * Remembers the item and page so the caller can run that page's action once the user confirms.
	 */
	public ConfirmActionPage(DisplayItem confirmItem, CharCellPage confirmPage)
	{
		actionItem = confirmItem;
		actionPage = confirmPage;
		title = this.addOption(confirmItem.getConfirmText(), 1, READ_ONLY);
		yes = this.addOption("YES", 2, NOT_READ_ONLY).addAction();
		no = this.addOption("NO", 2, NOT_READ_ONLY).addAction();
	}
	
	@Override
	public int action(DisplayItem action) 
	{
		// Any other item leaves runAction as it was.
		if(action == yes)
		{
			runAction = true;
		}
		
		if(action == no)
		{
			runAction = false;
		}
		
		return id;
	}
	
	/**
	 * Lets one instance be reused for a new confirmation; the title text is updated in place.
	 */
	public void setConfirmItems(DisplayItem confirmItem, CharCellPage confirmPage)
	{
		actionItem = confirmItem;
		actionPage = confirmPage;
		title.setText(confirmItem.getConfirmText());
	}
	
	public DisplayItem getActionItem()
	{
		return actionItem;
	}
	
	public CharCellPage getActionPage()
	{
		return actionPage;
	}
}
