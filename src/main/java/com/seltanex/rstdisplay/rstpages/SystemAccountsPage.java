/*
 * Shows a single SYSTEM ACCOUNTS heading; action returns the page's own id.
 */
package com.seltanex.rstdisplay.rstpages;

public class SystemAccountsPage extends CharCellPage
{

	public SystemAccountsPage()
    {		
		
		addOption("SYSTEM ACCOUNTS", 1, true);
		
	}

	@Override
    public int action(DisplayItem action)
    {
        return id;
    }
}
