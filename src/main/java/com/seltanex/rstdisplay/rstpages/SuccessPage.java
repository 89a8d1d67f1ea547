/*
 * Shows a success message on one or two lines, plus a RETURN item that links to a page chosen by
 * the caller. The constructor builds the items, and update reuses the same page for a new message
 * and link. Messages longer than 20 characters are split at character 20, and an empty message
 * shows SUCCESS.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.Log;

public class SuccessPage extends CharCellPage
{
    private static final String LOG_ID = "SuccessPage";

    // Used for return links.
    public int pageLink = 0;

    // 1 line or 2 line message
    private Boolean expanded = false;
    
    // Item for the menu.
    private DisplayItem returnHome;
    private DisplayItem success;
    /**
     * Exists only while the current message is longer than 20 characters.
     */
    private DisplayItem successExtended;
    
    // Success Message 
    private String successMessage;
    private String successMessageExtended;

	public SuccessPage(int link, String message)
    {
        pageLink = link;
        name = "Success Page";

        // For example, a 25-character message shows its first 20 characters and then the remaining
        // 5. A 20-character message stays on one line. The second part is not limited, so a
        // 45-character message leaves 25 characters for it.
        if (message.equals(""))
        {
            successMessage = "SUCCESS";
        } 
        else if (message.length() > 20)
        {
            expanded = true;
        } 
        else
        {
            expanded = false;
        }

        if (expanded)
        {
            successMessage = message.substring(0, 20);
            successMessageExtended = message.substring(20);
            
            success         = addOption(successMessage, 0, true);
            successExtended = addOption(successMessageExtended, 0, true);
        }
        else 
        {
            if (!message.equals(""))
            {
                successMessage = message;
            }
            success        = addOption(successMessage, 0, true);
        }

        returnHome = addOption("RETURN", 2, false).setLink(link);
        returnHome.isStart();
	}

	@Override
    public int action(DisplayItem actionItem)
    {
        return id;
    }

    public
    void update(int newID, String message)
    {
        try
        {
            pageLink = newID;

            // Cleared first so a two-line state from the previous message never carries over.
            expanded = false;

            if (message.equals(""))
            {
                successMessage = "SUCCESS";
            } 
            else if (message.length() > 20)
            {
                expanded = true;
            } 
            else
            {
                expanded = false;
            }

            if (expanded)
            {
                successMessage = message.substring(0, 20);
                successMessageExtended = message.substring(20);

                // Existing items are reused and only missing ones are added.
                if (success == null)
                {
                    success = addOption(successMessage, 0, true);
                } else
                {
                    success.setText(successMessage);
                }

                if (successExtended == null)
                {
                    successExtended = addOption(successMessageExtended, 0, true);
                } else
                {
                    successExtended.setText(successMessageExtended);
                }
            } 
            else
            {
                // An empty message keeps the SUCCESS text set above.
                if (!message.equals(""))
                {
                    successMessage = message;
                }
                // A shorter message removes the second line so that stale text is not left on the
                // page.
                if (successExtended != null)
                {
                    removeOption(successExtended);
                    successExtended = null;
                }
            }

            success.setText(successMessage);
            // pageLink and the RETURN link are both moved to the new target.
            returnHome.setLink(newID);
        }
        catch (Error | Exception e)
        {
            Log.error(LOG_ID, "Could not update success page");
        }
    }
	
}
