package com.seltanex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

/**
 * Small shared helpers. The byte-order flag of store and parse is true for big-endian (most
 * significant byte first, network order).
 */
public final class Utilities {

	private Utilities() {}

	/** Sleeps for ms milliseconds; an interrupt ends the sleep early and stays set on the thread. */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	public static String join(String separator, Iterable<?> items) {
		StringBuilder b = new StringBuilder();
		for (Object o : items) {
			if (b.length() > 0) b.append(separator);
			b.append(o);
		}
		return b.toString();
	}

	public static String join(String separator, Object[] items) {
		return items == null ? "" : join(separator, java.util.Arrays.asList(items));
	}

	public static String join(String separator, int[] items) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; items != null && i < items.length; i++) b.append(i > 0 ? separator : "").append(items[i]);
		return b.toString();
	}

	public static String join(String separator, boolean[] items) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; items != null && i < items.length; i++) b.append(i > 0 ? separator : "").append(items[i]);
		return b.toString();
	}

	/** Null-safe equality; arrays are compared by content. */
	public static boolean safeEquals(Object a, Object b) {
		return Objects.deepEquals(a, b);
	}

	public static <T> void reverse(T[] a) {
		if (a == null) return;
		for (int i = 0, j = a.length - 1; i < j; i++, j--) {
			T t = a[i];
			a[i] = a[j];
			a[j] = t;
		}
	}

	public static void storeInt(byte[] b, int offset, boolean bigEndian, int value) {
		for (int i = 0; i < 4; i++) b[offset + (bigEndian ? 3 - i : i)] = (byte)(value >>> (8 * i));
	}

	public static void storeShort(byte[] b, int offset, boolean bigEndian, int value) {
		b[offset + (bigEndian ? 1 : 0)] = (byte)value;
		b[offset + (bigEndian ? 0 : 1)] = (byte)(value >>> 8);
	}

	public static int parseInt(byte[] b, int offset, boolean bigEndian) {
		int v = 0;
		for (int i = 0; i < 4; i++) v |= (b[offset + (bigEndian ? 3 - i : i)] & 0xFF) << (8 * i);
		return v;
	}

	/** The two bytes as an unsigned value (0 to 65535). */
	public static int parseShort(byte[] b, int offset, boolean bigEndian) {
		return (b[offset + (bigEndian ? 1 : 0)] & 0xFF) | ((b[offset + (bigEndian ? 0 : 1)] & 0xFF) << 8);
	}

	/** A string stored as a big-endian two-byte length followed by that many UTF-8 bytes. */
	public static String parseUTF(byte[] b, int offset) {
		return new String(b, offset + 2, parseShort(b, offset, true), StandardCharsets.UTF_8);
	}

	/** "0013A2004052C8F1" (case and spaces don't matter) to its bytes. */
	public static byte[] hexPairsToBinary(String hex) {
		String s = hex.replaceAll("\\s", "");
		if (s.length() % 2 != 0) throw new NumberFormatException("Odd number of hex digits: " + hex);
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** The bytes as upper-case hex pairs with no separators; "null" for a null array. */
	public static String arrayToString(byte[] data) {
		return data == null ? "null" : arrayToString(data, 0, data.length);
	}

	public static String arrayToString(byte[] data, int offset, int length) {
		if (data == null) return "null";
		StringBuilder b = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) b.append(String.format("%02X", data[i] & 0xFF));
		return b.toString();
	}

	/** The MD5 of the string's UTF-8 bytes, as 32 lower-case hex digits. */
	public static String getMD5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return arrayToString(d).toLowerCase();
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * True when version a is the same as or newer than version b, comparing the dotted numbers
	 * one by one ("1.1.38" against "1.1.4": 38 > 4, so true). A missing part counts as 0.
	 */
	public static boolean compareVersions(String a, String b) {
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long x = i < pa.length ? leadingNumber(pa[i]) : 0;
			long y = i < pb.length ? leadingNumber(pb[i]) : 0;
			if (x != y) return x > y;
		}
		return true;
	}

	private static long leadingNumber(String s) {
		int n = 0;
		while (n < s.length() && n < 18 && Character.isDigit(s.charAt(n))) n++;
		return n == 0 ? 0 : Long.parseLong(s.substring(0, n));
	}

	/** Whether the ranges [min, max] and [oMin, oMax] share more than a boundary. */
	public static boolean overlaps(int min, int max, int oMin, int oMax) {
		return min < oMax && oMin < max;
	}

	/** The smallest element that is at least bound, or 0 when there is none. */
	public static int findMinimumElementGreaterThanOrEqualTo(int[] a, int bound) {
		int min = 0;
		boolean found = false;
		for (int v : a) {
			if (v >= bound && (!found || v < min)) {
				min = v;
				found = true;
			}
		}
		return min;
	}

	public static String formatStackTrace(StackTraceElement[] trace) {
		StringBuilder s = new StringBuilder();
		for (StackTraceElement e : trace) s.append("\tat ").append(e).append('\n');
		return s.toString();
	}

	/** Where the method that calls this was called from, as "class.method(File.java:line)". */
	public static String getCallerCodeLocation() {
		StackTraceElement[] t = new Throwable().getStackTrace();
		return t.length > 2 ? t[2].toString() : "unknown";
	}

	/** The last path segment of a URL, without query or fragment. */
	public static String extractFilenameFromURL(String url) {
		String s = url;
		int cut = s.indexOf('?');
		if (cut >= 0) s = s.substring(0, cut);
		cut = s.indexOf('#');
		if (cut >= 0) s = s.substring(0, cut);
		return s.substring(s.lastIndexOf('/') + 1);
	}

	/**
	 * An old-format reading (signed millionths of a degree, e.g. "+12345678" or "-8765432") as
	 * decimal degrees for a map query ("12.345678", "-8.765432").
	 */
	public static String formatGpsReadingForGoogle(String reading, boolean latitude) {
		long micro = Long.parseLong(reading.trim().replace("+", ""));
		double limit = latitude ? 90 : 180;
		if (Math.abs(micro) > limit * 1000000) throw new NumberFormatException("Not a " + (latitude ? "latitude" : "longitude") + ": " + reading);
		return String.format(java.util.Locale.ROOT, "%s%d.%06d", micro < 0 ? "-" : "", Math.abs(micro) / 1000000, Math.abs(micro) % 1000000);
	}
}
