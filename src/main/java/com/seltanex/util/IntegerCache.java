package com.seltanex.util;

/**
 * Shared Integer objects for the 16-bit character codes, so that text filtering doesn't box a new
 * Integer per character.
 */
public final class IntegerCache {
	private static final Integer[] cache = new Integer[65536];

	private IntegerCache() {}

	public static Integer get(int value) {
		if (value < 0 || value >= cache.length) return Integer.valueOf(value);
		Integer i = cache[value];
		if (i == null) cache[value] = i = Integer.valueOf(value);
		return i;
	}
}
