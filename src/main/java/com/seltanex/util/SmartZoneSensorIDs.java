package com.seltanex.util;

/**
 * The sensor types a SmartZone sensor unit can be set to.
 */
public class SmartZoneSensorIDs
{
	public static final String[] ALL_IDS = {"None", "Doppler Radar", "Sidefire Radar", "Bluetooth", "Thermometer", "GPS"};
}
