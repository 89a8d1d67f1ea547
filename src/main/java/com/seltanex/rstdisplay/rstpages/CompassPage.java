/*
 * Edits a compass correction angle kept in this page and writes it to the "Compass Correction"
 * configuration when action runs; the reading is shown but cannot be edited. edit changes only the
 * in-memory value, and reset reloads both values from configuration, which drops any unsaved edit.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

public class CompassPage extends CharCellPage {

	private final static String LOG_ID = "CompassPage";
	/**
	 * Parsed when the page is built, so a value that is not a base-10 integer makes the
	 * constructor throw NumberFormatException.
	 */
	private int compassCorrection = Integer.parseInt(InformationDaemon.getConfiguration("Compass Correction"),10);
	private String compassReading = InformationDaemon.getConfiguration("Compass Reading");

	private DisplayItem correction;
	private DisplayItem reading;
	public CompassPage()
	{
		addOption("COMPASS CONFIG", 1, READ_ONLY);
		correction = addOption("CORRECTION", 2, NOT_READ_ONLY).setData(compassCorrection).setEditable(true);
		reading = addOption("READING", 2, NOT_READ_ONLY).setData(compassReading);
	}

	@Override
	public int action(DisplayItem action)
	{
		try
		{	
			InformationDaemon.setConfiguration("Compass Correction", Integer.toString(compassCorrection));
			return id;
		}
		catch(Error| Exception e)
		{
			Log.error(LOG_ID, "CompassPage error setting compass correction", e);
			return -1;
		}
	}

	@Override
	public int edit(DisplayItem edit, int direction) {

		// Direction 1 steps down and 0 steps up, wrapping within -180 to 180: one step below -180
		// gives 180, and one step above 180 gives -180.
		if(direction == 1) {
			compassCorrection--;
			if(compassCorrection < -180) {
				compassCorrection = 180;
			}
			edit.setData(compassCorrection);
		}

		else if(direction == 0) {
			compassCorrection++;
			if(compassCorrection > 180) {
				compassCorrection = -180;
			}
			edit.setData(compassCorrection);
		}


		edit.setConfirmText("SET CORRECTION " + Integer.toString(compassCorrection) + "?");

		return edit.getEditIndex();
	}

	@Override
	public void reset() {

		compassReading = InformationDaemon.getConfiguration("Compass Reading");
		compassCorrection = Integer.parseInt(InformationDaemon.getConfiguration("Compass Correction"),10);

		correction.setData(compassCorrection);
		reading.setData(compassReading);
	}
}
