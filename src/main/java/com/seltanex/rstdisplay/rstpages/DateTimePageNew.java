/*
 * Lets a user view and edit the system date, time and time zone on a character-cell menu, then
 * save them through InformationDaemon. The constructor loads the current values into plain int
 * fields through setValues, then builds editable items that show them. edit steps one field up or
 * down with wraparound and redisplays it, and action rebuilds the rightNow calendar from the
 * fields. Hour, day, month, year, DST and zone actions only recompute storedTime and
 * storedTimeZone locally, while the save item also sends the time to the daemon. The fields,
 * rightNow and the sorted timeZones array are shared state, and timeZones must be filled before
 * setValues searches it.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class DateTimePageNew extends CharCellPage
{
	private static final String LOG_ID = "DateTimePage";
	private boolean dataLoaded = false;
	/**
	 * Epoch milliseconds; zero means not yet read, so setValues fetches it from the daemon.
	 */
	private long storedTime = 0;
	/**
	 * Empty means not yet read, so setValues asks the daemon for the zone ID.
	 */
	private String storedTimeZone = "";
	private Calendar rightNow;
	private DisplayItem applyItem;
	private DisplayItem minuteItem;
	private DisplayItem hourItem;
	private DisplayItem dayItem;
	private DisplayItem monthItem;
	private DisplayItem yearItem;
	private DisplayItem dstItem;
	private DisplayItem tzItem;
	private int minute = 0;
	private int hour = 0;
	private int day = 0;
	/**
	 * Zero-based as Calendar.MONTH gives it, and also an index into MONTHS, e.g. 0 shows JANUARY.
	 */
	private int month = 0;
	private int year = 0;
	private int dst = 0;
	/**
	 * Index into the sorted timeZones array; it stays 0 if the stored zone ID is not found there.
	 */
	private int tz = 0;
	/**
	 * Zone ID in its original case, which TimeZone.getTimeZone needs; the item shows an
	 * upper-cased copy.
	 */
	private String timezone = "";
	private String[] timeZones;
	private final String[] MONTHS = { "JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY", "AUGUST",
			"SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER" };

	public DateTimePageNew()
	{
		warnOnExit = true;
		setWarnOnExit("EXIT WITHOUT SAVING?");
		keepState = true;
		RSTSLTInterface.inProgress("LOADING...");
		// Sorting must happen before setValues, which looks up the stored zone's index in this
		// array, and edit then steps through the zones in sorted order.
		timeZones = TimeZone.getAvailableIDs();
		Arrays.sort(timeZones);
		setValues();
		
		addOption("DATE & TIME", 1, true);
		applyItem = addOption("SAVE & REBOOT", 1, false).addConfirmAction();
		minuteItem = addOption("MINUTE", 2, false).setData(minute).setEditable(true).setConfirmEdit(false);
		hourItem = addOption("HOUR", 2, false).setData(hour).setEditable(true).setConfirmEdit(false);
		dayItem = addOption("DAY", 2, false).setData(day).setEditable(true).setConfirmEdit(false);
		monthItem = addOption("MONTH", 2, false).setData(MONTHS[month]).setEditable(true).setConfirmEdit(false);
		yearItem = addOption("YEAR", 2, false).setData(year).setEditable(true).setConfirmEdit(false);
		addOption("TIMEZONE", 1, false);
		tzItem = addOption("", 2, false).setData(timezone).setEditable(true).setConfirmEdit(false);
		dstItem = addOption("DST RULE", 2, false).setData(dst).setEditable(true).setConfirmEdit(false);
		
	}

	@Override
	public int action(DisplayItem action)
	{
		try
		{
			// Saving clears keepState whatever the result. A successful save returns 50 instead of
			// the page id, while a failed one falls through to the remaining checks and returns
			// id.
			if (action == applyItem)
			{
				RSTSLTInterface.inProgress("SAVING...");
				keepState=false;
				if ( setTimeFromValues() )
				{
					setActionResponse("TIME SAVED");
					return 50;
				}
				setActionResponse("ERROR SETTING TIME");
			}
			if (action == minuteItem)
			{
				setActionResponse("MINUTES SET");
			}
			// Each of these rebuilds rightNow from all fields, so getStoredTime and
			// getStoredTimeZone reflect the unsaved selection; nothing is sent to the daemon.
			if (action == hourItem)
			{
				setLocalTimeFromValues();
				setActionResponse("HOUR SET");
			}
			if (action == dayItem)
			{
				setLocalTimeFromValues();
				setActionResponse("DAY SET");
			}
			if (action == monthItem)
			{
				setLocalTimeFromValues();
				setActionResponse("MONTH SET");
			}
			if (action == yearItem)
			{
				setLocalTimeFromValues();
				setActionResponse("YEAR SET");
			}
			if (action == dstItem)
			{
				setLocalTimeFromValues();
				setActionResponse("DST RULE SET");
			}
			if (action == tzItem)
			{
				setLocalTimeFromValues();
				setActionResponse("TIMEZONE SET");
			}
		}
		catch(Error | Exception e)
		{
			// Any Error or Exception, including unchecked ones passed up from setTimeFromValues,
			// is logged and reported as -1.
			Log.error(LOG_ID, "Error with date time page action: ",e);
			return -1;
		}
		return id;
	}

	// direction 0 steps the value up, direction 1 steps it down
	@Override
	public int edit(DisplayItem edit, int direction)
	{
		// Each field wraps within its range: minute 0-59, hour 0-23, day 1-31, month 0-11 and year
		// 2000-2040, so minute 59 stepped up becomes 0. A direction other than 0 or 1 leaves the
		// field unchanged but still redisplays it.
		if( edit == minuteItem)
		{
			if (direction == 0 )
			{
				minute++;
				if (minute >= 60) {
					minute = 0;
				}
			}
			else if (direction == 1 )
			{
				minute--;
				if (minute < 0) {
					minute = 59;
				}
			}
			edit.setData(minute);
		}
		if( edit == hourItem)
		{
			if (direction == 0 )
			{
				hour++;
				if (hour >= 24) {
					hour = 0;
				}
			}
			else if (direction == 1 )
			{
				hour--;
				if (hour < 0) {
					hour = 23;
				}
			}
			edit.setData(hour);
		}
		if( edit == dayItem)
		{
			if (direction == 0 )
			{
				day++;
				// Day is not checked against the month. Calendar.getInstance is lenient by
				// default, so day 31 with month 1 (FEBRUARY) in a non-leap year resolves to March
				// 3 when rightNow is rebuilt.
				if (day > 31) {
					day = 1;
				}
			}
			else if (direction == 1 )
			{
				day--;
				if (day < 1) {
					day = 31;
				}
			}
			edit.setData(day);
		}
		if( edit == monthItem)
		{
			if (direction == 0 )
			{
				month++;
				if (month > 11) {
					month = 0;
				}
			}
			else if (direction == 1 )
			{
				month--;
				if (month < 0) {
					month = 11;
				}
			}
			edit.setData(MONTHS[month]);
		}
		if( edit == yearItem)
		{
			if (direction == 0 )
			{
				year++;
				if (year > 2040) {
					year = 2000;
				}
			}
			else if (direction == 1 )
			{
				year--;
				if (year < 2000) {
					year = 2040;
				}
			}
			edit.setData(year);
		}
		if( edit == dstItem)
		{
			if (direction == 0 )
			{
			}
			else if (direction == 1 )
			{
			}
		}
		if( edit == tzItem)
		{
			if (direction == 0 )
			{
				tz++;
				if (tz >= timeZones.length) {
					tz = 0;
				}
			}
			else if (direction == 1 )
			{
				tz--;
				if (tz < 0) {
					tz = timeZones.length - 1;
				}
			}
			// The field keeps the original-case ID for TimeZone.getTimeZone; only the displayed
			// copy is upper-cased.
			timezone = timeZones[tz];
			edit.setData(timeZones[tz].toUpperCase());
		}
		// setEditable set this index to depth plus text length plus 2.
		return (edit.getEditIndex());
	}

	@Override
	public void reset()
	{
		RSTSLTInterface.inProgress("LOADING...");
		// setValues reads from the daemon only while dataLoaded is false. After the first load it
		// leaves the fields alone, so these calls redisplay the values currently held.
		setValues();
		minuteItem.setData(minute);
		hourItem.setData(hour);
		dayItem.setData(day);
		monthItem.setData(MONTHS[month]);
		yearItem.setData(year);
		tzItem.setData(timezone);
	}
	
	public void setValues()
	{
		try {
			// Each source is read only if it is not already held, so rightNow, storedTime and
			// storedTimeZone keep any values left by earlier edits or saves.
			if ( !dataLoaded )
			{
				if ( rightNow == null ) rightNow = Calendar.getInstance();
				// The daemon value is scaled by 1000 to milliseconds for setTimeInMillis;
				// setTimeFromValues divides by 1000 before sending it back.
				if ( storedTime == 0 ) storedTime = InformationDaemon.getCurrentTime() * 1000L;
				if ( storedTimeZone.isEmpty() ) storedTimeZone = InformationDaemon.getTimeZone();
				rightNow.setTimeInMillis(storedTime);
				minute = rightNow.get(Calendar.MINUTE);
				hour = rightNow.get(Calendar.HOUR_OF_DAY);
				day = rightNow.get(Calendar.DAY_OF_MONTH);
				month = rightNow.get(Calendar.MONTH); 
				year = rightNow.get(Calendar.YEAR);
				timezone = storedTimeZone;

				for ( int i = 0; i < timeZones.length; i++ )
				{
					if ( timeZones[i].equals(timezone))
					{
						tz = i;
						break;
					}
				}
				dataLoaded = true;
			}
		} catch (Exception e) {
			Log.error(LOG_ID,"Error setting time values ", e);
		}
	}
	
	/**
	 * Sets timezone from list, sends to infoDaemon for setting. Updates rightNow calendar
	 * @return true if the time was set
	 */
	private boolean setTimeFromValues()
	{
		try
		{
			// clear() zeroes seconds and milliseconds, so the saved time falls at the start of the
			// chosen minute. TimeZone.getTimeZone returns GMT for an ID it does not recognize.
			rightNow.clear();
			rightNow.setTimeZone(TimeZone.getTimeZone(timezone));
			rightNow.set(year, month, day, hour, minute);
			// Only IOException is caught here; any other exception reaches action, which returns
			// -1. The stored fields change only after the daemon call returns.
			InformationDaemon.setTime(rightNow.getTimeInMillis() / 1000, timezone);
			storedTimeZone = timezone;
			storedTime = rightNow.getTimeInMillis();
			return true;
		}
		catch( IOException e)
		{
			Log.error(LOG_ID,"Error setting current time from values ", e);
			return false;
		}
	}
	
	/**
	 * Updates time values from menu selections on rightNow calendar
	 * Also updates stored values for return as needed
	 */
	private void setLocalTimeFromValues()
	{
		try {
			rightNow.clear();
			rightNow.setTimeZone(TimeZone.getTimeZone(timezone));
			rightNow.set(year, month, day, hour, minute);
			// Records the selection so the getters expose it without saving it.
			storedTimeZone = timezone;
			storedTime = rightNow.getTimeInMillis();
		} catch (Error | Exception e){
			Log.error(LOG_ID,"Issue with time formatting ", e);
		}
	}
	
	@Override
	public void dispose(int start, int index, int line)
	{
		// Keeps the paging position in inherited fields and stops keeping state.
		keepState = false;
		pageStart = start;
		pageIndex = index;
		pageLine = line;
	}
	
	/**
	 * Epoch milliseconds from the last load, local update or save.
	 */
	public long getStoredTime() { return storedTime; }
	
	public String getStoredTimeZone() { return storedTimeZone; }

}
