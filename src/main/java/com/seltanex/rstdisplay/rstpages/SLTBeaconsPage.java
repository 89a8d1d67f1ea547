package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTHandler;

/**
 * Turns the flashing beacons on or off for one SLT mode. Like SLTSpeedLimitPage it is opened from
 * the mode's page (41 normal, 46 inactive workzone, 47 active workzone), whose id picks the mode.
 */
public class SLTBeaconsPage extends CharCellPage {

    private static final String LOG_ID = "SLTBeaconsPage";

    private int sltMode = RSTHandler.SLT_NORMAL;
    private String title = "NORMAL MODE";

    DisplayItem titleItem;
    DisplayItem beaconsItem;
    DisplayItem beaconsOn;
    DisplayItem beaconsOff;

    public SLTBeaconsPage(RSTHandler rstHandler, int which) {
	handler = rstHandler;
	priorPage(which);
	titleItem = addOption(title, PAGE_TITLE, true);
	beaconsItem = addOption("BEACONS", PAGE_TITLE, true);
	beaconsOn = addOption("ON", PAGE_ACTION, false).addAction();
	beaconsOff = addOption("OFF", PAGE_ACTION, false).addAction();
	reset();
    }

    @Override
    public int action(DisplayItem action) {
	boolean on = action == beaconsOn;
	try {
	    if (sltMode == RSTHandler.SLT_NORMAL) {
		handler.flashNormalSLT(on);
	    } else if (sltMode == RSTHandler.SLT_INACTIVE) {
		handler.flashWorkzoneSLT(on);
	    } else {
		handler.flashActiveSLT(on);
	    }
	    // the mode's message carries the beacons, so it is made again
	    handler.defineSLTDisplayMessage(sltMode);
	    if (handler.getLatestSLTMode() == sltMode) {
		InformationDaemon.setConfiguration("Flashing Beacons", on ? "on" : "off");
	    }
	    setActionResponseForReal(on ? "BEACONS ON" : "BEACONS OFF");
	} catch (Error | Exception e) {
	    Log.error(LOG_ID, "Failed to set the SLT beacons", e);
	    return -1;
	}
	return id;
    }

    @Override
    public void reset() {
	titleItem.setText(title);
	beaconsItem.setData(handler.getModeBeaconsSLT(sltMode) ? "ON" : "OFF");
    }

    @Override
    public void priorPage(int which) {
	if (which == 46) {
	    sltMode = RSTHandler.SLT_INACTIVE;
	    title = "INACTIVE WORKZONE";
	} else if (which == 47) {
	    sltMode = RSTHandler.SLT_ACTIVE;
	    title = "ACTIVE WORKZONE";
	} else if (which == 41) {
	    sltMode = RSTHandler.SLT_NORMAL;
	    title = "NORMAL MODE";
	}
    }
}
