package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;

/**
 * This page displays the current speed limits and beacon status while the SLT is in the normal speed mode
 */
public class SLTNormalSpeedPage extends CharCellPage {
    
    private static final String LOG_ID = "SLT Normal Speed Page";
    
    private DisplayItem     speedLimitItem;
    private DisplayItem     beaconsItem;

    /**
     * The constructor that creates the necessary DisplayItems and fills out their content
     */
    public SLTNormalSpeedPage() {
	addOption("NORMAL SPEED",PAGE_TITLE,true);
	speedLimitItem = addOption("", PAGE_ACTION,false)
			    .setLink(48);
	beaconsItem = addOption("", PAGE_ACTION,false)
		    .setLink(49);
	// reset() runs in the constructor, so a missing or non-numeric "SLT Normal Speed" makes
	// construction throw NumberFormatException.
	reset();
    }
    
    @Override
    public int action(DisplayItem action) {
	return id;
    }
    
    @Override
    public void reset() {
	speedLimitItem.setText("SPEED LIMIT: " 
							    +Integer.parseInt(InformationDaemon.getConfiguration("SLT Normal Speed")));
	beaconsItem.setText("BEACONS: "
			+InformationDaemon.getConfiguration("SLT Flash Normal"));
    }
}
