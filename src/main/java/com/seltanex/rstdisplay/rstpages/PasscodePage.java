/*
 * Lets a user log in with a four-digit PIN entered on a character-cell page. The digits live in
 * pinArray; edit steps the digit under the item's multi-edit cursor up or down, keyboardChar and
 * keyboardBackspace set or clear that digit and move the cursor, and every change rewrites the PIN
 * item's text through arrayToPin. Activating the PIN item checks the digits with
 * AuthCredential.authenticate and, on success, marks the interface as logged in. reset puts the
 * digits and cursor back to their starting state.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;
import com.seltanex.security.AuthCredential;

/*
 * This class allows the user to login to the Remote Sign Tool with a
 * four-digit PIN.
 */
public class PasscodePage extends CharCellPage {

	private static final String LOG_ID = "RST PasscodePage";

	/**
	 * The editable PIN item; action and the keyboard handlers act only when they are given this
	 * exact object.
	 */
	DisplayItem passcode;

	/**
	 * One entry per PIN digit, each kept in 0..9 by edit and keyboardChar; the array is the source
	 * of the displayed text.
	 */
	int[] pinArray = new int[4];
	String userPin = "0000";

	public PasscodePage(RSTSLTInterface ui) {
		// List out the options on the page
		this.ui = ui;
		this.skipSuccessPage = true;

		addOption("ENTER PIN", 1, true);
		// Four edit stages, one per digit, so the multi-edit index picks the pinArray slot being
		// changed.
		passcode = addOption("PIN", 2, false).setData(userPin).setEditableMultiStage(true, 4)
				.setConfirmEdit(false);
	}

	@Override
	public int action(DisplayItem action) {
		try {
			if (action == passcode) {
				// The cursor goes back to the first digit before checking, so the next attempt
				// starts from the left whatever the result.
				passcode.setMultiEditIndex(0);
				AuthCredential cred = AuthCredential.authenticate(arrayToPin(pinArray));
				// A null credential means the PIN was rejected; the page reports it and returns
				// -1.
				if (cred == null) {

					setActionResponseForReal("INVALID PIN");
					return -1;
				}
				setActionResponseForReal("SUCCESS");
				ui.isLoggedIn = true;
				// The number returned on success depends on the trailer type: 37 for a radar speed
				// trailer or a speed limit trailer, 1 otherwise.
				if (DisplayController.dc.displayDrivers[0].looksLikeRadarSpeedTrailer()
						|| DisplayController.isSpeedLimitTrailer()) {
					return 37;
				} else {
					return 1;
				}

			}
		} catch (Error | Exception e) {
			Log.error(LOG_ID,"Error setting and saving auth cred for RST ",e);
			return -1;
		}
		// Any item other than the PIN item returns this page's own id.
		return id;
	}

	@Override
	public int edit(DisplayItem edit, int direction) {

		try {
			// Direction 1 lowers the current digit and wraps 0 to 9; direction 0 raises it and
			// wraps 9 to 0, so 9 then up gives 0.
			if (direction == 1) {
				int pinIndex = edit.getMultiEditIndex();
				if (pinArray[pinIndex] > 0)
					pinArray[pinIndex] = pinArray[pinIndex] - 1;
				else if (pinArray[pinIndex] == 0)
					pinArray[pinIndex] = 9;
			}
			if (direction == 0) {
				int pinIndex = edit.getMultiEditIndex();
				if (pinArray[pinIndex] < 9)
					pinArray[pinIndex] = pinArray[pinIndex] + 1;
				else if (pinArray[pinIndex] == 9)
					pinArray[pinIndex] = 0;
			}
			String updatedPin = arrayToPin(pinArray);
			passcode.setData(updatedPin);
			// The returned position combines the item's edit index with the digit position, so the
			// cursor follows the digit being edited.
			return getCurrentEditIndex(edit);
		} catch (Error | Exception e) {
			Log.error(LOG_ID,"Error editing passcode array: ",e);
			// On failure the cursor goes back to the first digit and 0 is returned.
			passcode.setMultiEditIndex(0);
			return 0;
		}
	}

	/**
	 * Builds the text by joining the four digits in order, e.g. {1,0,4,7} gives "1047".
	 */
	public String arrayToPin(int[] array) {

		String pinString = "";
		for (int i = 0; i < 4; i++) {
			pinString = pinString + Integer.toString(pinArray[i]);
		}
		return pinString;
	}
	
	@Override
	public void reset() {
		pinArray[0] = 0;
		pinArray[1] = 0;
		pinArray[2] = 0;
		pinArray[3] = 0;
		passcode.setData("0000");
		passcode.setMultiEditIndex(0);
	}
	
	@Override
	public int getCurrentEditIndex(DisplayItem editItem) {
		// E.g. an edit index of 5 with the cursor on the third digit (index 2) gives 7.
		return editItem.getEditIndex() + editItem.getMultiEditIndex(); 
	}
	
	@Override 
	public int keyboardChar(DisplayItem edit, char c) {
		if (edit == passcode) {
			// Characters that are not digits leave the PIN and cursor unchanged.
			if (Character.isDigit(c)) {
				int pinIndex = edit.getMultiEditIndex();
				pinArray[pinIndex] = Character.getNumericValue(c);
				String updatedPin = arrayToPin(pinArray);
				edit.setData(updatedPin);
				pinIndex++;
				edit.setMultiEditIndex(pinIndex);
				// After the fourth digit the item reports the edit done, so the cursor steps back
				// and stays on the last digit.
				if (edit.isEditDone()) {
					pinIndex--;
					edit.setMultiEditIndex(pinIndex);
					return getCurrentEditIndex(edit);
				}
			}
			return getCurrentEditIndex(edit);
		}
		return getCurrentEditIndex(edit);
	}

	@Override 
	public int keyboardBackspace(DisplayItem edit) {
		if (edit == passcode) { 
			int pinIndex = edit.getMultiEditIndex();
			// Clears the digit under the cursor to 0, then moves the cursor one place left.
			pinArray[pinIndex] = 0;
			String updatedPin = arrayToPin(pinArray);
			edit.setData(updatedPin);
			pinIndex--;
			edit.setMultiEditIndex(pinIndex);
			return getCurrentEditIndex(edit);
		} 
		return getCurrentEditIndex(edit);
	}
	
}
