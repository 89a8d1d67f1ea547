/*
 * Navigation menu whose options each link to another page id, which CharCellPage.select returns
 * before action is reached.
 */
package com.seltanex.rstdisplay.rstpages;

public class BlankingAndPFDPage extends CharCellPage {

	public BlankingAndPFDPage() {

		addOption("BLANKING & PFD", 1, READ_ONLY);
		addOption("BLANKING", 2, NOT_READ_ONLY).setLink(25);
		addOption("SCROLLING", 2, NOT_READ_ONLY).setLink(26);
		addOption("DYNAMIC PFD", 2, NOT_READ_ONLY).setLink(27);
		addOption("PFD FILTERING", 2, NOT_READ_ONLY).setLink(28);
		addOption("FAILSAFE BEHAVIOR", 2, NOT_READ_ONLY).setLink(29);
		
	}

	@Override
	public int action(DisplayItem action) {
		
		// Only reached for items without a link.
		return id; 
	}

}
