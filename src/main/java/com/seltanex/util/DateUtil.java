package com.seltanex.util;

import com.seltanex.info.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * General purpose date utilities.
 *
 */
public class DateUtil {
	private static final String LOG_ID = "DateUtil";
	private static final String ymdFormatPattern = "yyyy-MM-dd";
	/**
	 * hh with aa is a 12-hour clock with an AM/PM marker, followed by the zone name.
	 */
	private static final String minuteFormatPattern = "yyyy-MM-dd hh:mmaa zzz";
	
	
	/**
	 * Parse a Y-M-D string (yyyy-mm-dd) into a date object set to the start of that day (local timezone).
	 */
	public static Date parseStartYMDToLocal(String ymdString) {
		// Both null input and unparseable input return null. The parse failure is also logged.
		if (ymdString == null) return null;
		try {			
			// A new formatter is made on each call because SimpleDateFormat instances are not safe
			// to share across threads.
			SimpleDateFormat ymdFormat = new SimpleDateFormat(ymdFormatPattern);
			Calendar cal = Calendar.getInstance();
			cal.setTime(ymdFormat.parse(ymdString));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			
			return cal.getTime();
		} catch (ParseException e) {
			Log.error(LOG_ID, "could not parse '" + ymdString + "' as " + ymdFormatPattern, e);
		}		
		return null;
	}

	/**
	 * Parse a Y-M-D string (yyyy-mm-dd) into a date object set to the end of that day (local timezone).
	 */
	public static Date parseEndYMDToLocal(String ymdString) {
		if (ymdString == null) return null;
		try {			
			SimpleDateFormat ymdFormat = new SimpleDateFormat(ymdFormatPattern);
			Calendar cal = Calendar.getInstance();
			cal.setTime(ymdFormat.parse(ymdString));
			// Milliseconds stay at the parsed value of zero, so the result is 23:59:59.000 local
			// time.
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			
			return cal.getTime();
		} catch (ParseException e) {
			Log.error(LOG_ID, "could not parse '" + ymdString + "' as " + ymdFormatPattern, e);
		}		
		return null;
	}
	
	
	public static String formatAsYMD(Date d) {
		if (d == null) return null;
		SimpleDateFormat ymdFormat = new SimpleDateFormat(ymdFormatPattern);
		
		return ymdFormat.format(d);
	}
	
	public static String formatToMinutes(Date d) {
		if (d == null) return "unknown time";
		SimpleDateFormat format = new SimpleDateFormat(minuteFormatPattern);
		return format.format(d);
	}


/**
 * Convert from a UTC hour to the local-timezone equivalent (0-23) as an int.
 * Based on current time rather than concept of 'today'. 
 * 
 * This will return odd values for 1/2 hour offsets, intended for use in concert with 
 * a display hour that only exposes whole-hour values.
 * 
 * TODO: This really should be done based on an arbitrary date.
 */
	public static int zuluToLocalHour(int zuluHour) {
		// Uses today's date and current offset, so DST changes the result. In a UTC-5 zone, zulu
		// hour 3 gives 22.
		Calendar cal = Calendar.getInstance();
		
		TimeZone myTimeZone = cal.getTimeZone();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.set(Calendar.HOUR_OF_DAY, zuluHour);		
		// This get makes Calendar compute the time with the UTC hour. Without it the pending hour
		// would be read in the local zone after setTimeZone.
		cal.get(Calendar.HOUR_OF_DAY);
		cal.setTimeZone(myTimeZone);
		
		return cal.get(Calendar.HOUR_OF_DAY);
	}
	
	
	
/**
 * Convert from a local-timezone hour to the UTC equivalent (0-23) as an int.
 * Based on current time rather than concept of 'today'. 
 *
 * TODO: This really should be done based on an arbitrary date.
 */
	public static int localToZuluHour(int localHour) {
		Calendar cal = Calendar.getInstance();
		
		// cur hour in local time zone
		cal.set(Calendar.HOUR_OF_DAY, localHour);
		// This forces the local hour to be fixed as a time before the zone switches, so the UTC
		// read below converts it rather than reinterpreting it.
		cal.get(Calendar.HOUR_OF_DAY);
		
		// what hour is that in Zulu time? 
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return cal.get(Calendar.HOUR_OF_DAY);
	}
	
	public static int currentHourLocal() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.HOUR_OF_DAY);
	}
}
