package com.seltanex.rstdisplay.rstpages;

/**
 * Shows a failure message with a link back to the page that opened it.
 */
public class ErrorPage extends CharCellPage
{
	
	DisplayItem returnHome;
	DisplayItem fail;
	String failMessage;
	
	/**
	 * An empty message is shown as "FAILED". A null message throws NullPointerException.
	 */
	public ErrorPage( int link, String message)
	{
		// Here we pass in pertinent info from the menu page that called this one
		if( message.equals(""))
		{
			failMessage = "FAILED";
		}
		else
		{
			failMessage = message;
		}
		fail = addOption(failMessage, 0, true);
		returnHome = addOption("RETURN", 2, false).setLink(link);
	}
	
	@Override
	public int action( DisplayItem actionItem)
	{
		return id;
	}
	
	/**
	 * To be called if this page is called after a prior error message
	 * @param newID page to return to
	 * @param message failure message, empty for the default
	 */
	public void update( int newID, String message )
	{
		if( message.equals(""))
		{
			failMessage = "FAILED";
		}
		else
		{
			failMessage = message;
		}
		fail.setText(failMessage);
		returnHome.setLink(newID);
	}

}
