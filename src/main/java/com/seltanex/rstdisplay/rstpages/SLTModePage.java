/*
 * Offers five SLT modes as action items. Choosing one calls the matching engage method on the
 * RSTHandler given to the constructor. The page returns its own id on success or -1 on failure.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTHandler;

public class SLTModePage extends CharCellPage {

    private static final String LOG_ID = "SLT MODE PAGE";
	DisplayItem normalSpeed;
	DisplayItem inactiveWorkzone;
	DisplayItem activeWorkzone;
	DisplayItem blank;
	DisplayItem beaconsOnly;

	public SLTModePage(RSTHandler myHandler) {

		super();
		addOption("MODE", PAGE_TITLE, true);
		handler = myHandler;
		normalSpeed = addOption("NORMAL SPEED", PAGE_ACTION, false).addAction();
		inactiveWorkzone = addOption("INACTIVE WORKZONE", PAGE_ACTION, false).addAction();
		activeWorkzone = addOption("ACTIVE WORKZONE", PAGE_ACTION, false).addAction();
		blank = addOption("BLANK NO BEACONS", PAGE_ACTION, false).addAction();
		beaconsOnly = addOption("BEACONS ONLY", PAGE_ACTION, false).addAction();
		
	}

    /**
     * Each branch returns as soon as it matches, so at most one mode is engaged per call. A
     * failing engage call is logged and gives -1. An item matching none of the five falls through
     * to PAGE_DONE.
     */
    @Override
    public int action(DisplayItem action) {

        try {

        if (action == normalSpeed) {
            try {
                handler.engageSLTModeNormal();
                return id;
            } catch (Error | Exception ex) {
                Log.error(LOG_ID, "Unable to set mode to normal.", ex);
                return -1;
            }
        }
        if (action == inactiveWorkzone) {
            try {
                handler.engageSLTModeInactiveWorkzone();
                return id;
            } catch (Error | Exception ex) {
                Log.error(LOG_ID, "Unable to set mode to workzone.", ex);
                return -1;
            }
        }
        if (action == activeWorkzone) {
            try {
                handler.engageSLTModeActiveWorkzone();
                return id;
            } catch (Error | Exception ex) {
                // Unlike the other branches, this failure is logged at info level and without the
                // exception.
                Log.info(LOG_ID, "Unable to set mode to active workzone.");
                return -1;
            }
        }
        if (action == beaconsOnly) {
            try {
                handler.engageSLTModeBeaconsOnly();
                return id;
            } catch (Error | Exception ex) {
                Log.error(LOG_ID, "Unable to set mode to beacons only.", ex);
                return -1;
            }
        }
        if (action == blank) {
            try {
                handler.engageSLTModeBlank();
                return id;
            } catch (Error | Exception ex) {
                Log.error(LOG_ID, "Unable to set mode to blank.", ex);
                return -1;
            }
        }

        return PAGE_DONE;
        } catch (Error | Exception e) {

            return -1;
        }
    }

}
