package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTHandler;

/**
 * The config page that sets the speed limit for each different SLT state. It is accessed by one of the setting pages (inactive workzone, active workzone,
 * normal speed). The currentMode variable holds the mode the page is currently changing.
 */
public class SLTSpeedLimitPage extends CharCellPage {

    private static final String LOG_ID = "SpeedLimitPage";

    /**
     * Holds a page id: 41, 46 or 47, the same ids SLTConfigPage links to. Any other id leaves
     * title, speed, mode and key as they were.
     */
    private int currentMode;
    private String title;
    private int speedLimit = 55;
    private int sltMode;
    private String configKey;

    DisplayItem titleItem;
    DisplayItem limitItem;

    public SLTSpeedLimitPage(RSTHandler scheduleHandler, int mode) {
	super();
	currentMode = mode;
	handler = scheduleHandler;
	// This must run before the title item is built, or the title would be null.
	setMode(currentMode);
	titleItem = addOption(title, PAGE_TITLE, true);
	addOption("SPEED LIMIT", PAGE_TITLE, true);
	limitItem = addOption("VALUE", PAGE_ACTION, false).addAction().setEditable(true).setData(speedLimit);
    }

    @Override
    public int action(DisplayItem action) {
	try {

	    // The value is taken from the item, which edit() keeps in step with speedLimit. It is
	    // saved under the current mode's key before the handler rebuilds that mode's message.
	    speedLimit = action.getIntData();
	    InformationDaemon.setConfiguration(configKey, "" +speedLimit);
    	    handler.defineSLTDisplayMessage(sltMode);
	} catch (Error | Exception e) {
	    Log.error(LOG_ID, "Failed to enable/disable beacons");
	    return -1;

	}

	return id;
    }

    /**
     * Changes the curSpeed depending on if it is divisible by five or not. If a number is in between increments of five, it will round up or down depending on
     * which direction the user is switching values in (something to note is that this method is extremely reliant upon increments of five).
     */
    @Override
    public int edit(DisplayItem edit, int direction) {
	// Stepping down needs a value above 5, so it stops at 5. Off-grid values snap, so 42 goes down
	// to 40.
	if (direction == PREV) {
	    if (edit.getIntData() > 5) {
		int curSpeed = edit.getIntData();
		if (divisibleByFive(curSpeed)) {
		    curSpeed = curSpeed - 5;
		} else {
		    curSpeed = roundDownToFive(curSpeed);
		}
		speedLimit = curSpeed;
		edit.setData(curSpeed);
	    }
	} else if (direction == NEXT) {
	    // Stepping up needs a value below 150, so 148 goes to 150 and 150 stays. 42 goes up to 45.
	    if (edit.getIntData() < 150) {
		int curSpeed = edit.getIntData();
		if (divisibleByFive(curSpeed)) {
		    curSpeed = curSpeed + 5;
		} else {
		    curSpeed = roundUpToFive(curSpeed);
		}
		speedLimit = curSpeed;
		edit.setData(curSpeed);
	    }
	}
	return edit.getEditIndex();
    }

    /**
     * Collects the current numeric settings from the SLT config and sets the page fields to reflect them.
     */
    @Override
    public void reset() {
	// The speed is reloaded from the handler, which drops any edit that was not committed.
	setMode(currentMode);
	limitItem.setData(speedLimit);
	titleItem.setText(title);
    }

    @Override
    public void priorPage(int which) {
	// The caller passes the id of the page it came from, so one instance serves all three modes.
	setMode(which);
    }

    /**
     * A private static boolean that determines if an integer is exactly divisible by five (according to modular division)
     */
    private static boolean divisibleByFive(int num) {
	if (num % 5 == 0) {
	    return true;
	} else
	    return false;
    }

    /**
     * Rounds up to the nearest multiple of five
     * 
     * @param num
     *            an integer that is not divisible by five
     * @return the next biggest multiple of five (ie. if 42 is passed in, 45 will be returned)
     */
    private int roundUpToFive(int num) {
	while (num % 5 != 0) {
	    num += 1;
	}
	return num;

    }

    /**
     * Rounds down to the nearest multiple of five
     * 
     * @param num
     *            an integer that is not divisible by five
     * @return the next smaller multiple of five (ie. if 42 is passed in, 40 will be returned)
     */
    private int roundDownToFive(int num) {
	while (num % 5 != 0) {
	    num -= 1;
	}
	return num;
    }

    /**
     * Sets all of the fields that need to be customized for each instance of the page. Primarily it gets the correct string representation of the current mode
     * page being accessed with its corresponding data. Also it switches between the different modes in the SLT as necessary, depending on the current mode page.
     * 
     * @param which
     *            the page id of the mode being edited
     */
    public void setMode(int which) {
	currentMode = which;
	if (currentMode == 41) {
	    title = "NORMAL MODE";
	    speedLimit = handler.getSLTNormalSpeed();
	    // These mode numbers follow SLTConfigPage.getMode: 2 is active, 3 is inactive, and any
	    // other id, here 1, is normal.
	    sltMode = 1;
	    configKey = "SLT Normal Speed";
	}

	if (currentMode == 46) {
	    title = "INACTIVE WORKZONE";
	    speedLimit = handler.getSLTWorkzoneSpeed();
	    sltMode = 3;
	    configKey = "SLT Workzone Speed";
	}
	if (currentMode == 47) {
	    title = "ACTIVE WORKZONE";
	    speedLimit = handler.getSLTActiveWorkzoneSpeed();
	    sltMode = 2;
	    configKey = "SLT Active Workzone Speed";
	}
    }
}
