/*
 * Answers history requests for a SmartZone sensor by mapping the numeric reading type to a data
 * source. Reading types 0 and 6 through 14 go to radar history, 4 and 5 go to Bluetooth travel
 * times, and the remaining types return an empty result. Radar history is resolved by looking up
 * the sensor's own type, so the caller may get either Wavetronix or transient readings.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.its.SmartzoneSensor;

public class SmartZoneSensors {

	private static final boolean debug=true;
	
	public static final String LOG_ID = "SmartZoneSensors";

	/** Gets sensor data for the specified sensor ID. */
	public static ItsSensorReading[] getReadings(int readingType, String sensorID, long startDate, long endDate, int lane)
	{
		// Unlisted types are logged as errors rather than just debug messages, but they return the
		// same empty array as the unsupported thermometer, calendar and time types.
		switch (readingType)
		{
			case 0:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				if(debug) Log.info( LOG_ID, "Client requested radar history for " + sensorID + " of type " + readingType);
				return getRadarRange( sensorID, startDate, endDate, lane );
			case 1:
				if(debug) Log.info( LOG_ID, "Client requested thermometer history!");
				return ItsSensorReading.NULL_ARRAY;
			case 2:
				if(debug) Log.info( LOG_ID, "Client requested calendar history!");
				return ItsSensorReading.NULL_ARRAY;
			case 3:
				if(debug) Log.info( LOG_ID, "Client requested time history!");
				return ItsSensorReading.NULL_ARRAY;
			case 4:
			case 5:
				if(debug) Log.info( LOG_ID, "Client requested bluetooth travel time history for " + sensorID);
				return TravelTimeReading.getRange(sensorID, startDate, endDate);
			default:
				Log.error( LOG_ID, "Client requested history for a reading of type " + readingType + " for " + sensorID);
				return ItsSensorReading.NULL_ARRAY;
		}
		
	}
	
	/** This is included for backwards compatibility.
	 * 
	 * <b> Do not use this for any new development!!!</b>
	 * 
	 * This can return either a wavetronix radar value or a transient radar value so if you expect
	 * one or the other you are potentially getting the wrong type of readings. */
	private static ItsSensorReading[] getRadarRange(String sensorID, long startDate, long endDate, int lane) {
		
		// Look up the sensor to see which type it is so we can return the correct type of readings.
		int radar_type = SmartzoneSensor.getSensor(sensorID).type;
		
		// Sensor type 1 returns Wavetronix readings filtered by lane. Every other type returns
		// transient readings, and for those the lane argument is not used.
		switch(radar_type)
		{
			case 1:
				return WavetronixRadarReading.getRange(sensorID, startDate, endDate, lane);
			default:
				return TransientRadarReading.getRange(sensorID, startDate, endDate);
		}
	}
}
