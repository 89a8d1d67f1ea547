package com.seltanex.solarnet;

/**
 * The APIs a foreign sensor can be read through: the key stored with the unit, and the description
 * shown to users (util.ForeignSensorApiTypes), at the same index.
 */
public class ForeignSensorApiTypes {

	private static final String[] KEYS = { "SMATS" };

	public static String[] getAllTypeDescriptions() {
		return com.seltanex.util.ForeignSensorApiTypes.getAllTypes();
	}

	/** null when the key is null or unknown. */
	public static String getApiDescriptionFromKey(String key) {
		String[] descriptions = getAllTypeDescriptions();
		for (int i = 0; i < KEYS.length; i++)
			if (KEYS[i].equals(key)) return descriptions[i];
		return null;
	}

	/** null when the description is not one of the APIs, e.g. "(none)". */
	public static String getApiKeyFromDescription(String description) {
		String[] descriptions = getAllTypeDescriptions();
		for (int i = 0; i < KEYS.length; i++)
			if (descriptions[i].equals(description)) return KEYS[i];
		return null;
	}
}
