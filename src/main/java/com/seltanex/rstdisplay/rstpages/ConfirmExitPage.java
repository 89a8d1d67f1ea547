package com.seltanex.rstdisplay.rstpages;

/**
 * Page presented to the user for confirmation before leaving a page
 *
 */
public class ConfirmExitPage extends CharCellPage
{
	DisplayItem title;
	DisplayItem yes;
	DisplayItem no;
	
	int exitPageID;
	boolean exit = false; // false = stay, true = leave the page
	
	CharCellPage previousPage;
	int previousIndex;
	
	public ConfirmExitPage(CharCellPage previous, int drawIndex, String warnText)
	{
		previousPage = previous;
		previousIndex = drawIndex;
		// Depth 0, so the warning gets the full 20-character line.
		title = this.addOption(warnText, 0, READ_ONLY);
		
		yes = this.addOption("LEAVE", 2, NOT_READ_ONLY).addAction();
		no = this.addOption("STAY", 2, NOT_READ_ONLY).addAction();

	}
	
	@Override
	public int action(DisplayItem action) 
	{
		if(action == yes)
		{
			exit = true;
		}
		
		if(action == no)
		{
			exit = false;
		}
		
		// Returns 0 rather than this page's id.
		return 0;
	}
	
	public boolean canExit()
	{
		return exit;
	}
	
	@Override
	public void reset()
	{
		// Clears the choice so each visit needs a fresh LEAVE.
		exit = false;
	}
	
	/**
	 * Sets exitPageID, the title, and the previousPage and previousIndex to return to.
	 */
	public void update(CharCellPage previous, int drawIndex, String warnText)
	{
		previousPage = previous;
		previousIndex = drawIndex;
		exitPageID = this.id;
		title.setText(warnText);
	}
	
	public CharCellPage getPreviousPage()
	{
		return previousPage;
	}
	
	public int getPreviousIndex()
	{
		return previousIndex;
	}
}
