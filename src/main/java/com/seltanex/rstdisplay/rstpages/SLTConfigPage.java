package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.rstdisplay.RSTHandler;

/**
 * Represents a page that shows the current SLT mode and holds links to the pages about the SLT configuration.
 */
public class SLTConfigPage extends CharCellPage {

	DisplayItem modeItem;
	String sltMode;

	public SLTConfigPage(RSTHandler rstHandler) {
		super();
		handler = rstHandler;
		// The mode is read before the items are built so the MODE item starts with its text.
		getMode();

		//Set up the menu options
		addOption("SLT MENU",PAGE_TITLE,true);
		modeItem = addOption("MODE", PAGE_ACTION, false).setLink(45).setData(sltMode);		
		addOption("NORMAL SPEED", PAGE_ACTION, false).setLink(41);
		addOption("INACTIVE WORKZONE", PAGE_ACTION, false).setLink(46);
		addOption("ACTIVE WORKZONE", PAGE_ACTION, false).setLink(47);
		addOption("UNITS", PAGE_ACTION, false).setLink(44);

	}

	@Override
	public int action(DisplayItem action) {
		return id;
	}

	/**
	 * Updates the displayed mode from the current SLT settings
	 */
	@Override
	public void reset() {
		// The handler's fields are refreshed first so that getMode reads the current mode.
		handler.setFieldsFromCurrentSLT();
		getMode();
		modeItem.setData(sltMode);
	}

    /**
     * Gets the name representation of the current SLT mode
     */
    private void getMode() {
	    // Mode ids are 2 active, 3 inactive and 0 blank. Every other id shows as NORMAL.
	    int sltModeID = handler.getSLTMode();
	    if (sltModeID == 2) {
		    sltMode = "ACTIVE";
	    } else if (sltModeID == 3) {
		    sltMode = "INACTIVE";
	    } else if (sltModeID == 0) {
		    sltMode = "BLANK";
			// " BEAC" is added only when the setting is exactly "on".
			if("on".equals(InformationDaemon.getConfiguration("SLT Flash Blank"))) {
				sltMode+=" BEAC";
			}
	    } else {
		    sltMode = "NORMAL";
	    }
    }

}
