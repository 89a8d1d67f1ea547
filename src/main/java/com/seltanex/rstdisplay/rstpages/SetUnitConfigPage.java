/*
 * Quick-access page for the unit's speed limit. reset reads the radar units and, depending on the
 * unit type, loads the limit and points ADVANCED SETTINGS at the matching page. edit steps the
 * limit in multiples of five. action writes the limit back through the handler, or clears an
 * override. The isRST and isSLT flags set by reset choose which branch edit and action follow.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;

public class SetUnitConfigPage extends CharCellPage {

	private final String LOG_ID = "SetUnitConfigPage";
	DisplayItem advancedLink; // Link to the advanced settings page
	DisplayItem speedLimitItem; // Display speed limit setting
	DisplayItem clearOverride;
	int speedLimit; // The actual speed limit

	int rstMaxSpeed = 0; // Excessive speed of the RST

	boolean isRST = false; // Used for a simple inquiry whether we are using an RST

	boolean isSLT = false; // Used for simple inquiry whether we are using an SLT
	
	private String units = "";

	public SetUnitConfigPage(RSTHandler rstHandler) {
		
		handler = rstHandler;

		addOption("UNIT CONFIG", 1, true);
		speedLimitItem = addOption("SPEED LIMIT", 2, false).setData(speedLimit).setEditable(true);
		advancedLink = addOption("ADVANCED SETTINGS", 2, false);
		addOption("INFORMATION", 2, false).setLink(5);
		addOption("MAIN MENU", 2, false).setLink(1);
		clearOverride = addOption("CLEAR OVERRIDE", 2, false).addAction();

		// reset runs last because it uses speedLimitItem, advancedLink and handler, all assigned
		// above. Until it runs, the item shows the int default of 0.
		reset();
	}

	@Override
	public void reset() {
		try {
			units = InformationDaemon.getRadarGunUnits();
			// Type 2 (SLT): the handler fields are refreshed first, so getSLTLimit reads the
			// current unit's speeds.
			if (RSTSLTInterface.getType() == 2) {
				
				// Get page to reflect right SLT data
				handler.setFieldsFromCurrentSLT();
				speedLimit = getSLTLimit();
				speedLimitItem.setData(speedLimit).setEditable(true);

				// In mode 0 the limit is replaced by "N/A" and locked against editing.
				if (handler.getLatestSLTMode() == 0) {
					speedLimitItem.setData("N/A").setEditable(false);
				}

				advancedLink.setLink(39);
				isSLT = true;
				isRST = false;
			}

			// Type 1 (RST) reads the normal maximum and the excessive speed. For any other type,
			// both flags are left as they were.
			if (RSTSLTInterface.getType() == 1) {

				speedLimit = handler.getNormalSpeedMaximum();
				rstMaxSpeed = handler.getExcessiveSpeed();
				speedLimitItem.setData(speedLimit);
				advancedLink.setLink(64);

				isSLT = false;
				isRST = true;
			}
			
			speedLimitItem.setUnits(units);
			
		}

		catch (Error | Exception e) {
			Log.error(LOG_ID, "Error loading speed limit data", e);
		}

	}

	@Override
	public int edit(DisplayItem edit, int direction) {
		// STEP THE SPEED LIMIT BY 5, ROUNDING TO A MULTIPLE OF 5 FIRST IF NEEDED

		if (isRST && edit == speedLimitItem) {

			if (direction == 0) {

				if (divisibleByFive(speedLimit)) {
					speedLimit = speedLimit + 5;
				}

				else {
					speedLimit = roundUpToFive(speedLimit);
				}
			}

			if (direction == 1) {

				// Stepping down subtracts 5 only above 5 (40 → 35). Otherwise it rounds down, so
				// 37 → 35, while 5 and 0 stay as they are.
				if (divisibleByFive(speedLimit) && speedLimit > 5) {
					speedLimit -= 5;
				}

				else {
					speedLimit = roundDownToFive(speedLimit);
				}
			}

			edit.setData(speedLimit);
		}

		// SLT editing uses the same stepping rules as the RST branch above.
		if (isSLT && edit == speedLimitItem) {

			if (direction == 0) {

				if (divisibleByFive(speedLimit)) {
					speedLimit = speedLimit + 5;
				}

				else {
					speedLimit = roundUpToFive(speedLimit);
				}
			}

			if (direction == 1) {

				if (divisibleByFive(speedLimit) && speedLimit > 5) {
					speedLimit -= 5;
				}

				else {
					speedLimit = roundDownToFive(speedLimit);
				}
			}

			edit.setData(speedLimit);
		}

		return edit.getEditIndex();
	}

	@Override
	public int action(DisplayItem action) {

		if (action == speedLimitItem) {
			RSTSLTInterface.inProgress("UPDATING UNIT");
			System.out.println("RST");
			// The new limit goes into the message for the SLT's current mode, keeping that mode's
			// beacon setting. Mode 0 writes nothing but still counts as set.
			if (isSLT) {

				Log.info(LOG_ID, "SLT Speed Limit set from unit config quick access page: " + speedLimit);

				int mode = handler.getLatestSLTMode();
				boolean valueSet = false;

				boolean beacons = handler.getModeBeaconsSLT(mode);

				if (mode == 2) {
					handler.defineActiveWorkzoneMessageSLT(speedLimit, beacons);
					valueSet = true;
				}

				if (mode == 0) {
					valueSet = true;
				}

				if (mode == 1) {
					handler.defineNormalMessageSLT(speedLimit, beacons);
					valueSet = true;
				}

				if (mode == 3) {
					handler.defineWorkzoneMessageSLT(speedLimit, beacons);
					valueSet = true;
				}

				// valueSet is false only when the mode is outside 0–3.
				if (valueSet) {
					setActionResponse("SLT SPEED SET");
				}

				else {
					setActionResponse("SLT ERROR");
				}
			}

			if (isRST) {

				Log.info(LOG_ID, "RST Speed Limit set from unit config quick access page: " + speedLimit);

				// The quick setting is followed by implementFieldValues.
				handler.quickSetRSTSpeed(speedLimit);
				handler.implementFieldValues();
				setActionResponse("RST UPDATED");
			}
		}

		if (action == clearOverride) {
			// A false result from clearOverride returns -1 instead of the page id.
			if(!handler.clearOverride()) {
				setActionResponse("OVERRIDE ERROR");
				return -1;
			}
			setActionResponse("OVERRIDE CLEARED");
		}

		return id;
	}

	// CHECK IF A NUMBER IS DIVISIBLE BY 5 TO INCREMENT 5
	private static boolean divisibleByFive(int num) {
		if (num % 5 == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Counts up to the next multiple of five, for example 37 → 38 → 39 → 40. A value that is
	 * already a multiple is returned unchanged.
	 */
	private int roundUpToFive(int num) {

		while (num % 5 != 0) {
			num = num + 1;
		}
		return num;
	}

	private int roundDownToFive(int num) {
		while (num % 5 != 0) {
			num = num - 1;
		}

		return num;
	}

	/**
	 * Writes the speedLimit field directly as well as returning it. A mode outside 0–3 returns the
	 * previous value.
	 */
	private int getSLTLimit() {
		int mode = handler.getLatestSLTMode();
		
		if (mode == 0) {
			speedLimit = 0;
		}
		
		if (mode == 2) {
			speedLimit = handler.getSLTActiveWorkzoneSpeed();
		}

		if (mode == 3) {
			speedLimit = handler.getSLTWorkzoneSpeed();
		}

		if (mode == 1) {
			speedLimit = handler.getSLTNormalSpeed();
		}

		System.out.println("GET SLT SPEED LIMIT VALUE: " + speedLimit);
		return speedLimit;
	}
}
