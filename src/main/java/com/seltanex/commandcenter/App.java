package com.seltanex.commandcenter;

/**
 * Program-wide switches of Command Center.
 */
public class App
{
	/**
	 * Turns on the tools meant for SolarTech staff (set by "--i-have-the-power" or by logging in to
	 * the SolarTech organization).
	 */
	public static boolean hasThePower = false;
}
