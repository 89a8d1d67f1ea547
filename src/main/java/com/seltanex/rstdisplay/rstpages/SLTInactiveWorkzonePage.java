/*
 * Shows the inactive-workzone speed limit and beacon setting read from the configuration, as two
 * items linked to 48 and 49.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;

public class SLTInactiveWorkzonePage extends CharCellPage {

    private DisplayItem     speedLimitItem;
    private DisplayItem     beaconsItem;
    
    public SLTInactiveWorkzonePage() {
	addOption("INACTIVE WORKZONE",PAGE_TITLE,true);
	
	speedLimitItem = addOption("", PAGE_ACTION,false)
			    .setLink(48);
	
	beaconsItem = addOption("", PAGE_ACTION,false)
		    .setLink(49);
	
	reset();
    }
    
    
    @Override
    public int action(DisplayItem action) {
	return id;
    }
    
    
    @Override
    public void reset() {
	// Runs from the constructor and on every reset, re-reading the configuration each time. A
	// non-numeric speed makes parseInt throw out of reset().
	speedLimitItem.setText("SPEED LIMIT: " 
							    +Integer.parseInt(InformationDaemon.getConfiguration("SLT Workzone Speed")));
	beaconsItem.setText("BEACONS: "
			+InformationDaemon.getConfiguration("SLT Flash Inactive"));
    }
    
    

}
