/*
 * Sets the "Failsafe Behavior" configuration: FAILURE INDICATION stores "on" and BLANK stores
 * "off".
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

public class SignPanelFailSafePage extends CharCellPage {
	private static final String LOG_ID = "SignPanelFailsafePage";
	
	DisplayItem indicate;
	DisplayItem blank;

	public SignPanelFailSafePage() {
		addOption("FAILSAFE BEHAVIOR", 1, true);
		indicate = addOption("FAILURE INDICATION", 2, false).addAction();
		blank = addOption("BLANK", 2, false).addAction();
	}

	@Override
	public int action(DisplayItem action) {
		// Each branch returns the page id on success. Any Exception or Error is logged and returns
		// -1 with FAILSAFE ERROR shown.
		if (action == blank) {
			try {
				InformationDaemon.setConfiguration("Failsafe Behavior", "off");
				setActionResponse("FAILSAFE OFF");
				return id;
			}
			catch (Exception | Error e) {
				Log.error(LOG_ID, "Error setting failsafe off:", e);
				setActionResponse("FAILSAFE ERROR");
				return -1;
			}
		}
	
		if (action == indicate) {
			try {
				InformationDaemon.setConfiguration("Failsafe Behavior", "on");
				setActionResponse("FAILSAFE ON");
				return id;
			}
			catch (Exception | Error e) {
				Log.error(LOG_ID, "Error setting failsafe on:", e);
				setActionResponse("FAILSAFE ERROR");
				return -1;
			}
		}
		
		return id;
	}
}
