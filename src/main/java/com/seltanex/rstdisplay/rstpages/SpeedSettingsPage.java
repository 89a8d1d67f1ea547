/*
 * Edits minimum and maximum display speeds as paired values, where the minimum stays within 0 and
 * the maximum, and the maximum stays within the minimum and 90. The action prints the chosen value
 * and returns 38. dispose records where the page was left.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTHandler;

public class SpeedSettingsPage extends CharCellPage {

	private static final String LOG_ID = "SpeedSettingsPage";
	
	DisplayItem minSpeedItem;
	int minSpeed = 0;
	DisplayItem maxSpeedItem;
	int maxSpeed = 90;

	
	public SpeedSettingsPage(RSTHandler myHandler) {
		handler = myHandler;
		addOption("SPEED_SETTINGS", 1, true);
		addOption("MIN DISPLAY SPEED", 2, false);
		minSpeedItem = addOption("SPEED", 3, false).setEditable(true).setData(minSpeed);
		addOption("MAX DISPLAY SPEED", 2, false);
		maxSpeedItem = addOption("SPEED", 3, false).setEditable(true).setData(maxSpeed);
	}
	
	@Override
	public int action(DisplayItem action) {
		System.out.println("Speed settings hit");
		if(action == minSpeedItem ) {
			System.out.println("RST Min Speed Set:" + minSpeedItem.getIntData());
		}
		
		if (action == maxSpeedItem) {
			System.out.println("RST Max Speed Set:" + maxSpeedItem.getIntData());
		}
		return 38;
	}

	@Override
	public int edit(DisplayItem edit, int direction) {
		if (edit == minSpeedItem) {
			// Up past the maximum wraps to 0: with a maximum of 90, 90 → 91 → 0. Down below 0
			// wraps to the maximum.
			if (direction == 0) {
				minSpeed++;
				
				if(minSpeed > maxSpeed) {
					minSpeed = 0;
				}
				
			}

			if (direction == 1) {
				minSpeed--;
				if(minSpeed < 0) {
					minSpeed = maxSpeed;
				}
			}

			minSpeedItem.setData(minSpeed);
		}
		
		if (edit == maxSpeedItem) {
			// Up past 90 wraps to the current minimum. Down below the minimum wraps to 90.
			if (direction == 0) {
				maxSpeed++;
				if(maxSpeed > 90) {
					maxSpeed = minSpeed;
				}
				
			}

			if (direction == 1) {
				maxSpeed--;
				if(maxSpeed < minSpeed) {
					maxSpeed = 90;
				}
			}
			
			maxSpeedItem.setData(maxSpeed);
		}
		
		return edit.getEditIndex();
	}
	
	@Override
	public void dispose(int start, int index, int line) {
		// Start, index and line are stored in the page fields rather than discarded.
		this.pageStart = start;
		this.pageIndex = index;
		this.pageLine = line;
	}
}
