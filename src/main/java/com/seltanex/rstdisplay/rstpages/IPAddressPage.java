/*
 * A menu with a title and two items linking to page numbers 53 and 52 for automatic and static
 * address setup; selecting an item returns the page's id.
 */
package com.seltanex.rstdisplay.rstpages;

public class IPAddressPage extends CharCellPage {

	public IPAddressPage()
	{
		addOption("IP ADDRESS", 1, true);
		addOption("OBTAIN IP ADDRESS AUTOMATICALLY", 2, false).setLink(53);
		addOption("ASSIGN STATIC IP", 2, false).setLink(52);
	}
	
	@Override
	public int action(DisplayItem action) {
		
		return id;
	}
	
}
