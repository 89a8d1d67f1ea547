package com.seltanex.util;

public class ForeignSensorApiTypes {

	public static final String SMATS = "iNode / SMATS-device API";

	/**
	 * @return A list of all foreign sensor API types.
	 */
	public static String[] getAllTypes() {
		// Builds a new array each call, so callers may modify it freely.
		return new String[] {
				SMATS
		};
	}
}
