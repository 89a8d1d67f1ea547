/*
 * A character-cell menu page for viewing and changing the speed display settings held by an
 * RSTHandler: normal minimum speed and speed limit, excessive speed, refresh rate, flash rate and
 * extreme speed mode. The constructor and reset load the current values through getRSTData and
 * getRSTMode and copy them into the page's DisplayItems. edit only changes local fields and the
 * displayed data. Speeds move in steps of five, and rates move along fixed tables. action takes
 * the selected item, sends the matching value to the handler and calls implementFieldValues. The
 * two rates are held as indexes into refreshRates and flashRates, so getRSTData must run before
 * those indexes are read.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;

public class RSTConfigPageNew extends CharCellPage {

	private static final String LOG_ID = "RSTConfigPage";

	// Menu Items
	private int normalSpeedMinValue; // default = 5
	private int normalSpeedMaxValue; // default = 45
	private float normalRefreshRateValue; // default = 2
	private int excessiveSpeedMaxValue; // default = 55
	private float excessiveSpeedFlashRateValue; // default = 0.1
	private int speedMode; // 1 = "ALTERNATE FLASH", 2 = "FLASH MAX SPEED", 3 = "BLANK"

	// Default Values, used when the handler reports no value
	public static final int normalSpeedMinValueDefault = 5;
	/**
	 * getRSTData substitutes these when the handler returns exactly 0 for the matching value.
	 */
	private final int normalSpeedMaxValueDefault = 45;
	private final int excessiveSpeedMaxValueDefault = 55;
	private final float normalRefreshRateValueDefault = 2.0f;
	private final float excessiveSpeedFlashRateValueDefault = 0.10f;
	private final int speedModeDefault = 3;

	/**
	 * Holds 46 entries from 0.5 to 5.0 in steps of 0.1; index 15 is 2.0, the default refresh rate.
	 */
	private float refreshRates[] = {
		// Add refresh rates here
		0.5f,
		0.6f,
		0.7f,
		0.8f,
		0.9f,
		1.0f,
		1.1f,
		1.2f,
		1.3f,
		1.4f,
		1.5f,
		1.6f,
		1.7f,
		1.8f,
		1.9f,
		2.0f,
		2.1f,
		2.2f,
		2.3f,
		2.4f,
		2.5f,
		2.6f,
		2.7f,
		2.8f,
		2.9f,
		3.0f,
		3.1f,
		3.2f,
		3.3f,
		3.4f,
		3.5f,
		3.6f,
		3.7f,
		3.8f,
		3.9f,
		4.0f,
		4.1f,
		4.2f,
		4.3f,
		4.4f,
		4.5f,
		4.6f,
		4.7f,
		4.8f,
		4.9f,
		5.0f
	};

	/**
	 * Holds 10 entries from 0.1 to 1.0; index 0 is 0.1, the default flash rate.
	 */
	private float flashRates[] = {
		// Add flash rates here
		0.1f,
		0.2f,
		0.3f,
		0.4f,
		0.5f,
		0.6f,
		0.7f,
		0.8f,
		0.9f,
		1.0f
	};

	/**
	 * These indexes, not the float fields, are what edit moves and what action sends, as
	 * refreshRates[refreshIndex] and flashRates[flashIndex].
	 */
	private int refreshIndex = 15, flashIndex = 0;

	DisplayItem normalSpeedMin, normalSpeedMax, normalRefreshRate,
					excessiveSpeedMax, excessiveSpeedFlashRate, extremeSpeedMode;
	/**
	 * Stays at its previous text if the handler reports a mode other than 1, 2 or 3.
	 */
	String extremeSpeedModeValue = "";
	DisplayItem extremeSpeedBlank, extremeSpeedFlashMax, extremeFlashAlternate, confirm;
	RSTHandler rstHandler;

	public RSTConfigPageNew(RSTHandler handler) {
		keepState = true;
		this.rstHandler = handler;

		// Must run before the addOption calls, because each setData below reads the loaded values
		// and indexes.
		getRSTData();
		getRSTMode();
		// option declarations
		addOption("RST CONFIG", 1, true);
		normalSpeedMax = addOption("SPEED LIMIT", 2, false).setEditable(true).setData(normalSpeedMaxValue).setConfirmEdit(true);
		addOption("MIN DISPLAY SPEED", 2, false);
		normalSpeedMin = addOption("MIN", 3, false).setEditable(true).setData(normalSpeedMinValue).setConfirmEdit(true);
		addOption("MAX DISPLAY SPEED", 2, false);
		excessiveSpeedMax = addOption("MAX", 3, false).setEditable(true).setData(excessiveSpeedMaxValue).setConfirmEdit(true);
		addOption("REFRESH RATE", 2, false);
		normalRefreshRate = addOption("SECONDS", 3, false).setEditable(true).setData(refreshRates[refreshIndex]).setConfirmEdit(true);
		addOption("FLASH RATE", 2, false);
		excessiveSpeedFlashRate = addOption("SECONDS", 3, false).setData(flashRates[flashIndex]).setEditable(true).setConfirmEdit(true);
		addOption("EXTREME SPEED MODE", 2, false);
		// The MODE line is display only; the three confirm actions below rewrite its text.
		extremeSpeedMode = addOption("MODE", 2, false).setData(extremeSpeedModeValue);
		extremeSpeedBlank = addOption("BLANK PANELS", 3, false).addConfirmAction("SET BLANK MODE?");
		extremeSpeedFlashMax = addOption("FLASH MAX SPEED", 3, false).addConfirmAction("SET FLASH MAX MODE?");
		extremeFlashAlternate = addOption("ALTERNATE FLASH", 3, false).addConfirmAction("SET ALT FLASH MODE?");
	}

	/**
	 * Items are matched by identity. Returns -1 when the limit is rejected or anything throws;
	 * otherwise, including for unmatched items, it returns the inherited id.
	 */
	@Override
	public int action(DisplayItem action) {
		try {
			if(action == normalSpeedMin) {
				RSTSLTInterface.inProgress("SAVING...");
				setActionResponse("MIN SPEED SET");
				// setNormalSpeeds takes both values, so the current limit is sent again along with
				// the new minimum.
				rstHandler.setNormalSpeeds(normalSpeedMinValue, normalSpeedMaxValue);
				rstHandler.implementFieldValues();
			}

			if (action == normalSpeedMax) {
				// Rejects a limit at or above the excessive speed without calling the handler, for
				// example limit 60 loaded against excessive 55.
				if (normalSpeedMaxValue >= excessiveSpeedMaxValue) {
					setActionResponse("INVALID SPEED GREATER THAN EXC SPEED");
					return -1;
				}
				RSTSLTInterface.inProgress("SAVING...");
				setActionResponse("MAX SPEED SET");
				rstHandler.setNormalSpeeds(normalSpeedMinValue, normalSpeedMaxValue);
				rstHandler.implementFieldValues();
			}

			if (action == normalRefreshRate) {
				RSTSLTInterface.inProgress("SAVING...");
				setActionResponse("REFRESH RATE SET");
				rstHandler.setRefreshRate(refreshRates[refreshIndex]);
				rstHandler.implementFieldValues();
			}

			if (action == excessiveSpeedMax) {
				RSTSLTInterface.inProgress("SAVING...");
				setActionResponse("EXC SPEED SET");
				rstHandler.setExcessiveSpeed(excessiveSpeedMaxValue);
				rstHandler.implementFieldValues();
			}

			if (action == excessiveSpeedFlashRate) {
				RSTSLTInterface.inProgress("SAVING...");
				setActionResponse("FLASH RATE SET");
				rstHandler.setFlashRate(flashRates[flashIndex]);
				rstHandler.implementFieldValues();
			}

			if (action == extremeSpeedBlank) {
				RSTSLTInterface.inProgress("SAVING...");
				setActionResponse("BLANK MODE SET");
				// Mode codes are 3 for blank, 2 for flash max speed and 1 for alternate flash, the
				// same codes getRSTMode decodes.
				speedMode = 3;
				extremeSpeedModeValue = "BLANK";
				extremeSpeedMode.setData(extremeSpeedModeValue);
				rstHandler.setMode(speedMode);
				rstHandler.implementFieldValues();
			}

			if (action == extremeSpeedFlashMax) {
				RSTSLTInterface.inProgress("SAVING...");
				setActionResponse("MAX FLASH MODE SET");
				speedMode = 2;
				extremeSpeedModeValue = "FLASH MAX SPEED";
				extremeSpeedMode.setData(extremeSpeedModeValue);
				rstHandler.setMode(speedMode);
				rstHandler.implementFieldValues();
			}

			if (action == extremeFlashAlternate) {
				RSTSLTInterface.inProgress("SAVING...");
				setActionResponse("ALT FLASH MODE SET");
				speedMode = 1;
				extremeSpeedModeValue = "ALTERNATE FLASH";
				extremeSpeedMode.setData(extremeSpeedModeValue);
				rstHandler.setMode(speedMode);
				rstHandler.implementFieldValues();
			}
		} catch (Error | Exception e) {
			System.out.println("RSTConfigPageNew Error implementing RST values");
			return -1;
		}
		return id;
	}

	/**
	 * A direction other than 0 or 1 changes nothing but still returns the edit index.
	 */
	@Override
	public int edit(DisplayItem edit, int direction) {
		// direction 1 = down, 0 = up
		if (edit == normalSpeedMin) {
			// Change min speed by +/- 5
			if (direction == 1) {
				// A value on a multiple of five moves by five; any other value snaps to the next
				// multiple of five in that direction. For example, 7 going down becomes 5, and 5
				// going down stays at 5.
				if (divisibleByFive(normalSpeedMinValue)) {
					if (normalSpeedMinValue > 5) {
						normalSpeedMinValue -= 5;
					}
				} else {
					normalSpeedMinValue = roundDownToFive(normalSpeedMinValue);
				}

				// Only reached from a value below 5, such as 3 rounding down to 0; it then wraps
				// to one below the limit, for example 44 with limit 45, which is not a multiple of
				// five.
				if (normalSpeedMinValue < 5) {
					normalSpeedMinValue = normalSpeedMaxValue - 1;
				}
				edit.setData(normalSpeedMinValue);
			} else if (direction == 0) {
				if (divisibleByFive(normalSpeedMinValue)) {
					normalSpeedMinValue += 5;
				} else {
					normalSpeedMinValue = roundUpToFive(normalSpeedMinValue);
				}

				// Wraps to 5 once the minimum would reach the limit. For example, 40 up becomes
				// 45, which is at or above a limit of 45, so it becomes 5.
				if (normalSpeedMinValue >= normalSpeedMaxValue) {
					normalSpeedMinValue = 5;
				}
				edit.setData(normalSpeedMinValue);
			}
			return edit.getEditIndex();
		} else if (edit == normalSpeedMax) {
			// Change max speed by +5 & -5
			if (direction == 1) {
				if (divisibleByFive(normalSpeedMaxValue)) {
					if (normalSpeedMaxValue > 5) {
						normalSpeedMaxValue -= 5;
					}
				} else {
					normalSpeedMaxValue = roundDownToFive(normalSpeedMaxValue);
				}

				// Wraps to five below the excessive speed. For example, min 40 and limit 45 going
				// down gives 40, which is at or below the minimum, so the limit becomes 55 - 5 =
				// 50.
				if (normalSpeedMaxValue <= normalSpeedMinValue) {
					normalSpeedMaxValue = excessiveSpeedMaxValue - 5;
				}
				edit.setData(normalSpeedMaxValue);
			} else if (direction == 0) {
				if (divisibleByFive(normalSpeedMaxValue)) {
					normalSpeedMaxValue += 5;
				} else {
					normalSpeedMaxValue = roundUpToFive(normalSpeedMaxValue);
				}

				// Wraps to five above the minimum. For example, limit 50 up gives 55, at or above
				// an excessive speed of 55, so with min 40 it becomes 45.
				if (normalSpeedMaxValue >= excessiveSpeedMaxValue) {
					normalSpeedMaxValue = normalSpeedMinValue + 5;
				}
				edit.setData(normalSpeedMaxValue);
			}
			return edit.getEditIndex();
		} else if (edit == excessiveSpeedMax) {
			// Change excessive speed by +5 & -5
			if (direction == 1) {
				if (divisibleByFive(excessiveSpeedMaxValue)) {
					if (excessiveSpeedMaxValue > 5) {
						excessiveSpeedMaxValue -= 5;
					}
				} else {
					excessiveSpeedMaxValue = roundDownToFive(excessiveSpeedMaxValue);
				}

				// Wraps upward to 120. For example, limit 45 and excessive 50 going down gives 45,
				// so it becomes 120.
				if (excessiveSpeedMaxValue <= normalSpeedMaxValue) {
					excessiveSpeedMaxValue = 120;
				}
				edit.setData(excessiveSpeedMaxValue);
			} else if (direction == 0) {
				if (divisibleByFive(excessiveSpeedMaxValue)) {
					excessiveSpeedMaxValue += 5;
				} else {
					excessiveSpeedMaxValue = roundUpToFive(excessiveSpeedMaxValue);
				}

				// 120 is never kept when stepping up. For example, 115 up gives 120, which becomes
				// limit + 5.
				if (excessiveSpeedMaxValue >= 120) {
					excessiveSpeedMaxValue = normalSpeedMaxValue + 5;
				}
				edit.setData(excessiveSpeedMaxValue);
			}
			return edit.getEditIndex();
		} else if (edit == normalRefreshRate) {
			if (direction == 1) {
				// Both rate editors wrap at the table ends. For example, refresh index 0 (0.5)
				// down becomes index 45 (5.0), and flash index 9 (1.0) up becomes index 0 (0.1).
				refreshIndex--;

				if (refreshIndex < 0) {
					refreshIndex = refreshRates.length - 1;
				}

				edit.setData(refreshRates[refreshIndex]);
			} else if (direction == 0) {
				refreshIndex++;

				if (refreshIndex >= refreshRates.length) {
					refreshIndex = 0;
				}

				edit.setData(refreshRates[refreshIndex]);
			}
			return edit.getEditIndex();
		} else if (edit == excessiveSpeedFlashRate) {
			if (direction == 1) {
				flashIndex--;

				if (flashIndex < 0) {
					flashIndex = flashRates.length - 1;
				}

				edit.setData(flashRates[flashIndex]);
			} else if (direction == 0) {
				flashIndex++;

				if (flashIndex >= flashRates.length) {
					flashIndex = 0;
				}

				edit.setData(flashRates[flashIndex]);
			}
			return edit.getEditIndex();
		}
		return edit.getEditIndex();

	}

	/**
	 * Discards any edited but unsent values by reloading everything from the handler and rewriting
	 * every editable item and the MODE line.
	 */
	@Override
	public void reset() {
		getRSTData();
		getRSTMode();
		normalSpeedMin.setData(normalSpeedMinValue);
		normalSpeedMax.setData(normalSpeedMaxValue);
		normalRefreshRate.setData(refreshRates[refreshIndex]);
		excessiveSpeedMax.setData(excessiveSpeedMaxValue);
		excessiveSpeedFlashRate.setData(flashRates[flashIndex]);
		extremeSpeedMode.setData(extremeSpeedModeValue);
	}

	@Override
	public void dispose(int start, int index, int line) {
		// Only stores the page position in the inherited fields; the handler is not contacted.
		this.pageStart = start;
		this.pageIndex = index;
		this.pageLine = line;
	}

	/**
	 * Loads the current values from the RST handler, falling back to defaults
	 */
	public void getRSTData() {
		// get data from handler
		normalSpeedMinValue = rstHandler.getNormalSpeedMinimum();
		// A handler value of 0 is read as no value, so a stored minimum of 0 always shows as 5.
		if (normalSpeedMinValue == 0) {
			normalSpeedMinValue = normalSpeedMinValueDefault;
		}
		normalSpeedMaxValue = rstHandler.getNormalSpeedMaximum();
		if (normalSpeedMaxValue == 0) {
			normalSpeedMaxValue = normalSpeedMaxValueDefault;
		}
		normalRefreshRateValue = rstHandler.getRefreshRate();
		if (normalRefreshRateValue == 0.0f) {
			normalRefreshRateValue = normalRefreshRateValueDefault;
		}
		excessiveSpeedMaxValue = rstHandler.getExcessiveSpeed();
		if(excessiveSpeedMaxValue == 0) {
            excessiveSpeedMaxValue = excessiveSpeedMaxValueDefault;
        }
		excessiveSpeedFlashRateValue = rstHandler.getFlashRate();
		if(excessiveSpeedFlashRateValue == 0.00f) {
		    excessiveSpeedFlashRateValue = excessiveSpeedFlashRateValueDefault;
        }
        // The loaded rates are matched to table entries within 0.01, since float values may not
        // equal the literals exactly. The table steps are 0.1, so at most one entry can match. For
        // example, a handler rate of 2.0 gives refreshIndex 15, while 0.25 for the flash rate
        // finds no entry.
        boolean foundRefresh = false, foundFlashrate = false;
		for (int i = 0; i < refreshRates.length; i++) {
		    if (refreshRates[i] - normalRefreshRateValue < 0.01f && refreshRates[i] - normalRefreshRateValue > -0.01f) {
		        refreshIndex = i;
		        foundRefresh = true;
		        break;
            }
        }

        for (int i = 0; i < flashRates.length; i++) {
		    if (flashRates[i] - excessiveSpeedFlashRateValue < 0.01f && flashRates[i] - excessiveSpeedFlashRateValue > -0.01f) {
		        flashIndex = i;
		        foundFlashrate = true;
		        break;
            }
        }

        if (!foundFlashrate) {
		    // if the flash rate is not one of our predetermined values, set to default
            flashIndex = 0;
        }

        if (!foundRefresh) {
            // Index 15 is 2.0, the default refresh rate.
            refreshIndex = 15;
        }
	}

	/**
	 * Loads the current extreme speed mode from the RST handler
	 */
	public void getRSTMode() {
		System.out.println("RSTConfigPageNew getRSTMode()");
		// speedMode takes whatever the handler returns, even a value outside 1 to 3.
		speedMode = rstHandler.getMode();
		if (speedMode == 1) {
			extremeSpeedModeValue = "ALTERNATE FLASH";
		} else if (speedMode == 2) {
			extremeSpeedModeValue = "FLASH MAX SPEED";
		} else if (speedMode == 3) {
			extremeSpeedModeValue = "BLANK PANELS";
		}
	}

	/**
	 * Also true for 0 and for negative multiples, because Java's % keeps the sign and gives 0 for
	 * any multiple.
	 */
	private static boolean divisibleByFive(int num) {
		if (num % 5 == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Takes at most four increments; for example, 12 becomes 15 and 15 stays 15.
	 */
	private int roundUpToFive (int num) {
		while (!(num % 5 == 0)) {
			num++;
		}
		return num;
	}

	/**
	 * Takes at most four decrements; for example, 12 becomes 10, and -3 becomes -5 because -3 % 5
	 * is -3 in Java.
	 */
	private int roundDownToFive (int num) {
		while (!(num % 5 == 0)) {
			num--;
		}
		return num;
	}

}
