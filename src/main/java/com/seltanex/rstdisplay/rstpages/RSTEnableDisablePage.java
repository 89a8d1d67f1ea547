/*
 * Sets up a page with one plain option and two action options, and answers a chosen item with 1,
 * or -1 if handling it throws.
 */
package com.seltanex.rstdisplay.rstpages;

public class RSTEnableDisablePage extends CharCellPage {
	
	DisplayItem enable;
	DisplayItem disable;
	
	public RSTEnableDisablePage() {
		addOption("ENABLE/DISABLE", 1, true);
		
		enable = addOption("ENABLE", 2, false).addAction();
		disable = addOption("DISABLE", 2, false).addAction();
	}

	@Override
	public int action(DisplayItem action) {
		try {
			// Items are matched by reference against the objects saved in the constructor.
			if(action == enable) {
				
			}
			
			if(action == disable) {
				
			}
			
		} catch (Error | Exception e) {
			return -1;
		}
		return 1;
	}

}
