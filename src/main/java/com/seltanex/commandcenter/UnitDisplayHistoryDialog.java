/*
 * Requests one unit's display-message history from the server and shows the reply as a read-only,
 * scrollable text dialog. The constructor sends a MsgUnitDisplayRecord query through the control
 * centre's protocol at once. Nothing appears until displayRecords is handed the reply.
 * displayRecords turns each record into one line: a timestamp in the pane's time zone (built by
 * dateFromEpoch), the message text, and a note when beacons were on.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgUnitDisplayRecord;

import java.awt.Dimension;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class UnitDisplayHistoryDialog
{
	private CommandCenter controlCenter;
	CmsUnitManagementPane pane;
	JTextArea displayText;
	/**
	 * Translated once per instance through TR; dateFromEpoch indexes it with the month value minus
	 * one, so January is index 0.
	 */
	private final String [] MONTHS = new String [] {
			TR.get("January"), TR.get("February"), TR.get("March"),
			TR.get("April"), TR.get("May"), TR.get("June"),
			TR.get("July"), TR.get("August"), TR.get("September"),
			TR.get("October"), TR.get("November"), TR.get("December")};
	
	private static final String LOG_ID = "Unit Display History Dialog";
	
	UnitDisplayHistoryDialog(CmsUnitManagementPane cmsPane , CommandCenter controlCenter)
	{
		this.pane = cmsPane;
		this.controlCenter = controlCenter;
		// The query goes out during construction, so the pane must already hold unit data with a
		// solarnetID.
		requestDisplayRecords( cmsPane.getUnitData().solarnetID);
	}
	
	private void requestDisplayRecords(String unitID) {
		MsgUnitDisplayRecord msg = new MsgUnitDisplayRecord();
		msg.unitID = unitID;
		// A range from epoch 0 to the current time asks for every record up to the moment of the
		// request.
		msg.startDate = 0;
		msg.endDate = System.currentTimeMillis();
		msg.reportQuery = false;
		
		try {
			controlCenter.solarnetControlProtocol.sendMessage(msg);

		} catch(Exception | Error e) {
			Log.error(LOG_ID, "Error requesting display records", e);
		}
	}
	
	public void displayRecords(MsgUnitDisplayRecord msg)
	{
		Log.info(LOG_ID, "UnitDisplayHistorydialog.displayRecords(%s)", msg);
		try {
			// A null or empty record array gets a small 400x100 "No records found" box instead of
			// the history view.
			if (msg.messageRecords == null || msg.messageRecords.length == 0) {
				displayText = new JTextArea("No records found");
				displayText.setEditable(false);
				displayText.setLineWrap(true);
				displayText.setWrapStyleWord(true);
				JScrollPane s = new JScrollPane(displayText); 
				s.setPreferredSize(new Dimension (400, 100));
				JOptionPane.showMessageDialog(null, s, "Display History", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			else
			{
				long start = System.nanoTime();
				StringBuilder displayRecords = new StringBuilder();
				int numResponses = msg.messageRecords.length;
				for (int i = 0; i < numResponses; i++) {
					long recordDate = msg.messageRecords[i].date;
					String recordMessage = msg.messageRecords[i].message;
					// Null or whitespace-only messages show as "[blank]", so every record still
					// has readable text after its timestamp.
					if (recordMessage == null || recordMessage.trim().isEmpty()) { recordMessage = "[blank]"; }
					displayRecords.append(dateFromEpoch(recordDate));
					displayRecords.append(" ");
					displayRecords.append(recordMessage);
					if (msg.messageRecords[i].beacon) {
						displayRecords.append(" [Beacons on]");
					}
					// CRLF ends each record, so each starts on its own line; long ones may still
					// wrap at word boundaries.
					displayRecords.append("\r\n");
				}
				long stop = System.nanoTime();
				Log.info(LOG_ID, "processing took %dms", (stop-start)/1000000);
				displayText = new JTextArea(displayRecords.toString());
				displayText.setEditable(false);
				displayText.setLineWrap(true);
				displayText.setWrapStyleWord(true);
				JScrollPane s = new JScrollPane(displayText);
				s.setPreferredSize(new Dimension (900, 1050));
				JOptionPane.showMessageDialog(null, s, "Display History", JOptionPane.PLAIN_MESSAGE);
			}
		}
		catch(Error | Exception e) {
			Log.error(LOG_ID, "Error populating display history dialog", e);
		}
		Log.info(LOG_ID, "displayRecords: done.");
	}
	/**
	 * Formats epoch milliseconds as hour:minute, month name, day, year. The time zone comes from
	 * the pane, or the system default when the pane's is null or empty. Hour and minute are
	 * zero-padded and the day is not, so 9 h 5 min reads "09:05" before the month name.
	 */
	private String dateFromEpoch( long 	time)
	{
		String timezone = pane.getTimeZone();
		if ( timezone == null || timezone.equals(""))
		{
			timezone = ZoneId.systemDefault().toString();
		}
		
		// ZoneId.of throws for an unknown zone id; displayRecords catches that, and the dialog is
		// then not shown.
		ZonedDateTime timeInClientTimeZone =  Instant.ofEpochMilli(time).atZone(ZoneId.of(timezone));

		int hr = timeInClientTimeZone.getHour();
		int min = timeInClientTimeZone.getMinute();

		String mins = (min > 9 ? "" : "0") + min;

		int day = timeInClientTimeZone.getDayOfMonth();

		String month = MONTHS[timeInClientTimeZone.getMonthValue() - 1];

		int year = timeInClientTimeZone.getYear();

		String displayTime = (hr < 10 ? "0" : "") + hr + ":" + mins + " " + month + " " + day + ", " + year;

		return displayTime;
		
	}
}
