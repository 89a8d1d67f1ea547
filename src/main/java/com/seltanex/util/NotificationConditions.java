/*
 * Defines the string IDs for notification kinds as two sets, a desktop set and a mobile set whose
 * values start with "M ". NOTIFICATION_IDS holds all twenty IDs in one array, the ten desktop IDs
 * first and then the ten mobile ones. MOBILE_NOTIFICATION_IDS holds only the mobile IDs and is
 * filled once by the static block when the class is initialized. Each ID is a readable phrase, and
 * all of them differ, so any one can serve as a map or set key.
 */
package com.seltanex.util;

import java.util.ArrayList;

/**
 * Hints for anything that wants to display notifications about the data we're collecting. 
 *
 */
public class NotificationConditions {
	
	public static final String NOTIFICATION_ID_DISPLAY_ERROR = "Display Error";
	public static final String NOTIFICATION_ID_LED_FAILURE = "LED Failure";
	public static final String NOTIFICATION_ID_BAD_PHOTOCELL = "Failed Photocell";
	public static final String NOTIFICATION_ID_LOW_BATTERY_VOLTAGE = "Low Battery Voltage";
	public static final String NOTIFICATION_ID_DIGI_RADIO_MODEM_NOT_FUNCTIONAL = "Short-range Radio Modem Not Functional";
	public static final String NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME = "Short Projected Runtime";
	public static final String NOTIFICATION_ID_MESSAGE_CHANGED = "Message Changes";
	public static final String NOTIFICATION_ID_UNIT_MOVES = "Unit Moves";
	public static final String NOTIFICATION_ID_LOST_COMMUNICATION = "Lost Communication with Unit";
	public static final String NOTIFICATION_ID_NTCIP = "NTCIP Status Changes";
	
	/**
	 * The mobile set has no LED failure or NTCIP entry but adds regained communication and power
	 * interrupted, so it is not a one-to-one copy of the desktop set. Where a kind appears in both
	 * sets, the two strings differ only by the leading "M ".
	 */
	public static final String MOBILE_NOTIFICATION_ID_DISPLAY_ERROR = "M Display Error";
	public static final String MOBILE_NOTIFICATION_ID_BAD_PHOTOCELL = "M Failed Photocell";
	public static final String MOBILE_NOTIFICATION_ID_LOW_BATTERY_VOLTAGE = "M Low Battery Voltage";
	public static final String MOBILE_NOTIFICATION_ID_DIGI_RADIO_MODEM_NOT_FUNCTIONAL = "M Short-range Radio Modem Not Functional";
	public static final String MOBILE_NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME = "M Short Projected Runtime";
	public static final String MOBILE_NOTIFICATION_ID_MESSAGE_CHANGED = "M Message Changes";
	public static final String MOBILE_NOTIFICATION_ID_UNIT_MOVES = "M Unit Moves";
	public static final String MOBILE_NOTIFICATION_ID_LOST_COMMUNICATION = "M Lost Communication with Unit";
	public static final String MOBILE_NOTIFICATION_ID_REGAINED_COMMUNICATION = "M Regained Communication with Unit";
	public static final String MOBILE_NOTIFICATION_ID_POWER_INTERRUPTED = "M Power Interrupted";
	
	/**
	 * Any ID added above must also be added here to be part of the full set, and a new mobile ID
	 * belongs in the static block below as well.
	 */
	public static final String[] NOTIFICATION_IDS = {
			NOTIFICATION_ID_DISPLAY_ERROR,
			NOTIFICATION_ID_LED_FAILURE,
			NOTIFICATION_ID_BAD_PHOTOCELL,
			NOTIFICATION_ID_LOW_BATTERY_VOLTAGE,
			NOTIFICATION_ID_DIGI_RADIO_MODEM_NOT_FUNCTIONAL,
			NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME,
			NOTIFICATION_ID_MESSAGE_CHANGED,
			NOTIFICATION_ID_UNIT_MOVES,
			NOTIFICATION_ID_LOST_COMMUNICATION,
			NOTIFICATION_ID_NTCIP,
			
			MOBILE_NOTIFICATION_ID_DISPLAY_ERROR,
			MOBILE_NOTIFICATION_ID_BAD_PHOTOCELL,
			MOBILE_NOTIFICATION_ID_LOW_BATTERY_VOLTAGE,
			MOBILE_NOTIFICATION_ID_DIGI_RADIO_MODEM_NOT_FUNCTIONAL,
			MOBILE_NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME,
			MOBILE_NOTIFICATION_ID_MESSAGE_CHANGED,
			MOBILE_NOTIFICATION_ID_UNIT_MOVES,
			MOBILE_NOTIFICATION_ID_LOST_COMMUNICATION,
			MOBILE_NOTIFICATION_ID_REGAINED_COMMUNICATION,
			MOBILE_NOTIFICATION_ID_POWER_INTERRUPTED
	};
	
	/**
	 * Starts empty and is filled by the static block below, in the same order as the mobile half
	 * of NOTIFICATION_IDS. A contains check here tells whether an ID belongs to the mobile set: "M
	 * Unit Moves" is found but "Unit Moves" is not.
	 */
	public static final ArrayList<String> MOBILE_NOTIFICATION_IDS = new ArrayList<String>();
	
	static {
		// The block runs once during class initialization, so the list is already filled before
		// any code that reaches it through this class can read it.
		MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_DISPLAY_ERROR);
		MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_BAD_PHOTOCELL);
		MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_LOW_BATTERY_VOLTAGE);
		MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_DIGI_RADIO_MODEM_NOT_FUNCTIONAL);
		MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME);
		MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_MESSAGE_CHANGED);
		MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_UNIT_MOVES);
		MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_LOST_COMMUNICATION);
		MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_REGAINED_COMMUNICATION);
		MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_POWER_INTERRUPTED);
	}
	
}
