/*
 * Lets the user enter a four-digit login PIN twice, then apply it or clear all passwords. Each PIN
 * is held as an int array of digits, changed by up/down steps in edit or by typed digits and
 * backspace. After every change the digits are turned into a string with arrayToPin and shown in
 * the matching item. The cursor within a PIN is the item's multi-edit index, and
 * getCurrentEditIndex adds it to the item's base edit index. APPLY NEW PIN compares the two
 * strings and updates the credential only when they match.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.Log;
import com.seltanex.security.AuthCredential;

public class SetPasscodePage extends CharCellPage {
	private static final String LOG_ID = "SetPasscodePage";
	DisplayItem passcode; // type and/or remove pin
	DisplayItem passcodeConfirm; // confirm pin is correct
	DisplayItem confirm; // confirm pin update
	DisplayItem reset; // reset pin
	DisplayItem autoLogout; // auto logout time menu
	
	/**
	 * Each entry holds one digit from 0 to 9. Both arrays start at zero, which matches the "0000"
	 * shown before any edit.
	 */
	private int[] pinArray = new int[4]; // pin array
	private int[] pinArrayConfirm = new int[4]; // confirmation pin array
	private String userPin = "0000"; // default user creation pin
	private String userPinConfirm = "0000"; // default confirmation pin
	
	// credential for login
	public static AuthCredential credential;
	
	public SetPasscodePage() {
		addOption("SET LOGIN PIN", 1, true);
		passcode = addOption("NEW PIN", 2, false).setData(userPin).setEditableMultiStage(true, 4);
		passcodeConfirm = addOption("CONFIRM PIN", 2, false).setData(userPinConfirm).setEditableMultiStage(true, 4);
		confirm = addOption("APPLY NEW PIN", 2, false).addAction();
		reset = addOption("REMOVE PIN", 2, false).addConfirmAction();
		autoLogout = addOption("AUTOMATIC LOGOUT", 2, false).setLink(24);
		
		keepState = true;
	}
	
	@Override
	public int action(DisplayItem action) {
		// Finishing the NEW PIN edit prompts for the confirmation and puts the cursor back on the
		// first digit, so the next edit starts from the left.
		if (action == passcode) {
			setActionResponse("CONFIRM PIN");
			action.setMultiEditIndex(0);
		}
		
		if (action == passcodeConfirm) {
			setActionResponse("PIN CONFIRMED");
			action.setMultiEditIndex(0);
		}
		
		if (action == confirm) {
			try {
				keepState = false;
				// Both arrays are rendered and compared as text. For example, {1,2,3,4} against
				// {1,2,3,4} gives "1234" on both sides, so the PIN is saved with the admin role.
				// Any differing digit shows PINS DO NOT MATCH and saves nothing.
				String myPin = arrayToPin(pinArray);
				String myConfirmPin = arrayToPin(pinArrayConfirm);
				if (myPin.contentEquals(myConfirmPin)) {
					// sets the pin, updates roles
					AuthCredential.updateUser("", arrayToPin(pinArrayConfirm), new String[] {"admin"}, new String[]{}, new String[] {});
					setActionResponse("PIN SET");
				}else {
					setActionResponse("PINS DO NOT MATCH");
				}
			}
			catch (Error | Exception e) {
				Log.error(LOG_ID, "Error setting a passcode pin for the RST:", e);
				setActionResponse("PIN SET FAILED");
				return -1;
			}
		}

		// A successful clear sets no response text; only a failure shows a message.
		if (action == reset) {
			try {
				AuthCredential.clearAllPasswords();
			}
			catch (Error | Exception e) {
				Log.error(LOG_ID, "Error clearing credentials:", e);
				setActionResponse("FAILED PIN CLEAR");
				return -1;
			}
		}
		return id;
	}

	@Override
	public int edit(DisplayItem edit, int direction) {
		// edit the password, each digit wraps around between 0 and 9
		if (edit == passcode) {
			// Direction 1 steps the digit under the cursor down and direction 0 steps it up. Any
			// other direction leaves the digits unchanged but still refreshes the shown text.
			if (direction == 1) {
				int pinIndex = edit.getMultiEditIndex();
				if (pinArray[pinIndex] > 0) pinArray[pinIndex]--;
				else pinArray[pinIndex] = 9;
			}
			if (direction == 0) {
				int pinIndex = edit.getMultiEditIndex();
				if (pinArray[pinIndex] < 9) pinArray[pinIndex]++;
				else pinArray[pinIndex] = 0;
			}
			String updatedPin = arrayToPin(pinArray);
			passcode.setData(updatedPin);
			return getCurrentEditIndex(edit);
		}
		
		if (edit == passcodeConfirm) {
			if (direction == 1) {
				int pinIndex = edit.getMultiEditIndex();
				if (pinArrayConfirm[pinIndex] > 0) pinArrayConfirm[pinIndex]--;
				else pinArrayConfirm[pinIndex] = 9;
			}
			if (direction == 0) {
				int pinIndex = edit.getMultiEditIndex();
				if (pinArrayConfirm[pinIndex] < 9) pinArrayConfirm[pinIndex]++;
				else pinArrayConfirm[pinIndex] = 0;
			}
			String updatedPin = arrayToPin(pinArrayConfirm);
			passcodeConfirm.setData(updatedPin);
			return getCurrentEditIndex(edit);
		}
		
		return 0;
	}
	
	// turn pin array into a pin string
	public String arrayToPin(int[] array) {
		// Only the first four entries are read, so the array must have at least four. Leading
		// zeros are kept: {0,7,0,3} gives "0703".
		String pinString = "";
		for (int i = 0; i < 4; i++) {
			pinString += Integer.toString(array[i]);
		}
		return pinString;
	}

	// manually add characters to the arrays
	@Override
	public int keyboardChar(DisplayItem edit, char c) {
		if (edit == passcode) {
			if (Character.isDigit(c)) {
				// A typed digit overwrites the digit under the cursor, and the cursor moves right.
				// If that move ends the four-stage edit, the index is stepped back so the cursor
				// stays on the last digit: typing at index 3 moves it to 4, then back to 3. A
				// non-digit character changes nothing.
				int pinIndex = edit.getMultiEditIndex();
				pinArray[pinIndex] = Character.getNumericValue(c);
				String updatedPin = arrayToPin(pinArray);
				edit.setData(updatedPin);
				
				pinIndex++;
				edit.setMultiEditIndex(pinIndex);
				if (edit.isEditDone()) {
					pinIndex--;
					edit.setMultiEditIndex(pinIndex);
					return getCurrentEditIndex(edit);
				}
			}
			return getCurrentEditIndex(edit);
		}
		
		if (edit == passcodeConfirm) {
			if (Character.isDigit(c)) {
				int pinIndex = edit.getMultiEditIndex();
				pinArrayConfirm[pinIndex] = Character.getNumericValue(c);
				String updatedPin = arrayToPin(pinArrayConfirm);
				edit.setData(updatedPin);
				
				pinIndex++;
				edit.setMultiEditIndex(pinIndex);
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
			// Backspace zeroes the digit under the cursor, then moves the cursor one place left.
			int pinIndex = edit.getMultiEditIndex();
			pinArray[pinIndex] = 0;
			String updatedPin = arrayToPin(pinArray);
			edit.setData(updatedPin);
			
			pinIndex--;
			edit.setMultiEditIndex(pinIndex);
			return getCurrentEditIndex(edit);
		}
		
		if (edit == passcodeConfirm) {
			int pinIndex = edit.getMultiEditIndex();
			pinArrayConfirm[pinIndex] = 0;
			String updatedPin = arrayToPin(pinArrayConfirm);
			edit.setData(updatedPin);
			
			pinIndex--;
			edit.setMultiEditIndex(pinIndex);
			return getCurrentEditIndex(edit);
		}
		return getCurrentEditIndex(edit);
	}
	
	/**
	 * Edit index including the position within a multi-stage edit.
	 */
	@Override
	public int getCurrentEditIndex(DisplayItem editItem) {
		// For example, an item with edit index 2 and its cursor on the third digit (multi-edit
		// index 2) gives 4.
		return (editItem.getEditIndex() + editItem.getMultiEditIndex());
	}
}
