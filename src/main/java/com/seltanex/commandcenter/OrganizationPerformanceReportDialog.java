/*
 * Builds a dialog in which the user picks a date range and either the whole organization or one
 * jobsite, then requests performance reports for the matching active units and writes the answers
 * to one CSV file. Submitting first asks for the output file; generateReport then sorts each
 * active unit into up to three request lists, stores an empty ReportData for every expected column
 * in unitReports, and sends one message per non-empty list, counting each send in totalRequests.
 * Each process method fills the columns named in its reply and bumps totalResponses, and the reply
 * that brings that count level with totalRequests triggers exportReportCSV. The day lists are
 * resized and the range re-validated as the date selections change.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgReportConnectedness;
import com.seltanex.protocols.solarnetcontrol.MsgReportDisplayHistory;
import com.seltanex.protocols.solarnetcontrol.MsgReportSensorPerformance;
import com.seltanex.protocols.solarnetcontrol.MsgUnitPerformanceHistory;
import com.seltanex.util.CsvExporter;
import com.seltanex.util.SpringUtilities;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Serves as its own listener for every combo box and button, so actionPerformed tells the controls
 * apart by comparing the event source against the fields.
 */
public class OrganizationPerformanceReportDialog extends JDialog implements ActionListener, ChangeListener {
	private JFrame parent;
	CommandCenter controlCenter;
	private String organization;
	/**
	 * Mirrors the jobsite combo box: true while index 0, the "Full Organization" entry, is
	 * selected, and switches generateReport between all assets and one jobsite's units.
	 */
	private boolean fullOrg = true;
	/**
	 * Index 0 is always "Full Organization"; the rest follow the legacy jobsite order, so a combo
	 * box index is also an index into this list.
	 */
	private ArrayList<String> jobsites;
	
	private JButton  		  cancelButton, submitButton;
	private JLabel   		  errorLabel, statusLabel;
	private JComboBox<Integer>   startDayList, endDayList;
	private JComboBox<String> 	 startMonthList, endMonthList;
	private JComboBox<Integer>	 startYearList, endYearList;
	private JComboBox<String> 	jobsiteList;
	
	private static final String LOG_ID = "Performance Report";
	
	final CsvExporter exporter;
	private ExportDataDialog exportDialog;
	
	/**
	 * Set in createGUI; the year combo boxes list currentYear - index, so generateReport turns a
	 * selected year index back into a year with this value.
	 */
	private int currentYear;
	private final String[] months = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
	/**
	 * Day-of-month choices 1..28, 1..30 and 1..31, filled in the constructor and swapped in as the
	 * day combo box model by getCurrentMonth.
	 */
	private Integer[] shortestMonth = new Integer[28];
	private Integer[] shortMonth = new Integer[30];
	private Integer[] month = new Integer[31];
	
	private HashMap<String, PowerUnit> assets = new HashMap<>();
	
	/**
	 * One entry per expected CSV column, keyed by solarnetID plus a suffix: "C" for connectedness,
	 * "D" for display history, "R" for sensor records. A message board therefore owns two entries.
	 * An entry's reportSet stays null until a reply for that key arrives.
	 */
	ConcurrentHashMap<String, ReportData> unitReports = new ConcurrentHashMap<>();
	
	/**
	 * Replies are counted atomically, while requests are counted by a plain int written in
	 * generateReport, which shares the object lock with the process methods.
	 */
	private AtomicInteger totalResponses = new AtomicInteger(0);
	private int totalRequests = 0;
	
	OrganizationPerformanceReportDialog(CommandCenter controlCenter, JFrame parent, Collection<PowerUnit> assets) {
		// The dialog is created modal and made modeless on the next line, before createGUI calls
		// setVisible, so that call does not block the constructor until the dialog closes.
		super(parent, TR.get("Performance Report"), true);
		this.setModal(false);
		this.parent = parent;
		this.organization = CommandCenter.currentSolarNetOrganizationID;
		// Shares controlCenter's asset map rather than copying it, so the report sees the assets
		// present when Submit is pressed.
		this.assets = controlCenter.assets;
		this.exporter = new CsvExporter();
		this.controlCenter = controlCenter;
		
		// Index i holds day i + 1, so a day combo box's selected index is the day of month minus
		// one; epochFromDate depends on this.
		for ( int i = 0; i < 31; i++) {
			this.month[i] = i + 1;
		}
		
		for ( int i = 0; i < 30; i++) {
			this.shortMonth[i] = i + 1;
		}
		
		for ( int i = 0; i < 28; i++) {
			this.shortestMonth[i] = i + 1;
		}
		
		jobsites = new ArrayList<>();
		jobsites.add("Full Organization");
		// Only organizations with legacy jobsites have their page; the others offer the full organization.
		if (controlCenter.legacyJobsitesPage != null) for (MsgJobsiteList.JobsiteMsg j : controlCenter.legacyJobsitesPage.getJobsites()) {
			jobsites.add(j.title);
		}
		
		createGUI();
	}
	
	private void createGUI() {
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		Container c = getContentPane();
		c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));
		
		JPanel p = new JPanel(new SpringLayout());
		c.add(p);
		
		JLabel dateLabel;
		
		Date date = new java.util.Date();
		Calendar cal = Calendar.getInstance();	
		cal.setTime(date);
		
		currentYear = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		// January has no earlier month in the same year, so the previous month wraps to December
		// (index 11); the start year is then moved back one further down.
		int lastMonth = 0;
		
		if (month == 0) {
			lastMonth = 11;
		} else {
			 lastMonth = month - 1;
		}
				
		// Descending years: index 0 is the current year, index 2 two years earlier.
		Integer[] years = new Integer[3];
		for (int i = 0; i < 3; i++) { 
			years[i] = currentYear - i;
		}
		
		// Start Date
		dateLabel = new JLabel("Start Date: ");
		p.add(dateLabel);
				
		startMonthList = new JComboBox<String>(months);
		dateLabel.setLabelFor(startMonthList);
		startMonthList.setSelectedIndex(lastMonth);
		startMonthList.addActionListener(this);
		p.add(startMonthList);
		
		startDayList = new JComboBox<Integer>(getCurrentMonth(lastMonth));
		// Last month may be shorter than today's day of month
		startDayList.setSelectedIndex(Math.min(day, getCurrentMonth(lastMonth).length) - 1);
		startDayList.addActionListener(this);
		p.add(startDayList);
		
		startYearList = new JComboBox<Integer>(years);
		// In January the default start of December falls in last year, which is index 1 of the
		// descending year list.
		if (month == 0) {
			startYearList.setSelectedIndex(1);
		}
		startYearList.addActionListener(this);
		p.add(startYearList);
		
				
		// End Date
		dateLabel = new JLabel("End Date: ");
		p.add(dateLabel);
				
		endMonthList = new JComboBox<String>(months);
		dateLabel.setLabelFor(endMonthList);
		endMonthList.setSelectedIndex(month);
		endMonthList.addActionListener(this);
		p.add(endMonthList);
		
		// Today's month always contains today's day, so day - 1 is within the list and needs no
		// clamping.
		endDayList = new JComboBox<Integer>(getCurrentMonth(month));
		endDayList.setSelectedIndex(day - 1);
		endDayList.addActionListener(this);
		p.add(endDayList);
		
		endYearList = new JComboBox<Integer>(years);
		endYearList.addActionListener(this);
		p.add(endYearList);
		
		//Add spring compacted layout
		SpringUtilities.makeCompactGrid(p,
										2, 4,          //rows, columns
										6, 6,        //initX, initY
										10, 5);       //xPad, yPad
		
		//Jobsite
		JPanel jobsitePanel = new JPanel(new SpringLayout());
		c.add(jobsitePanel);
		JLabel jobsiteLabel = new JLabel("Jobsite: ");
		jobsitePanel.add(jobsiteLabel);
		
		// Built from the same list generateReport reads, so indexes in both stay aligned.
		jobsiteList = new JComboBox<String>(jobsites.toArray(new String[0]));
		jobsiteLabel.setLabelFor(jobsiteList);
		jobsiteList.addActionListener(this);
		jobsitePanel.add(jobsiteList);
		
		//Add spring compacted layout
		SpringUtilities.makeCompactGrid(jobsitePanel,
										1, 2,          //rows, columns
										6, 6,        //initX, initY
										10, 5);       //xPad, yPad
		
		JLabel filler = new JLabel(" ");
		JPanel fillerPanel = new JPanel();
		c.add(fillerPanel);
				
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		c.add(p);
		
		statusLabel = new JLabel("Confirm to set CSV format and export report");
		filler = new JLabel(" ");
		p.add(filler);
		p.add(statusLabel);
		p.add(Box.createHorizontalGlue());
		
		fillerPanel = new JPanel();
		c.add(fillerPanel);

		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		c.add(p);

		p.add(Box.createHorizontalGlue());
		
		errorLabel = new JLabel("     ");
		errorLabel.setForeground(Color.red);
		p.add(errorLabel);
		p.add(Box.createHorizontalStrut(10));
		
		cancelButton = new JButton(TR.get("Cancel"));
		JButton b = cancelButton;
		b.addActionListener(this);
		p.add(b);
		p.add(Box.createHorizontalStrut(10));
		
		submitButton = new JButton( TR.get("Confirm Settings") );
		b = submitButton;
		b.addActionListener(this);
		// Enabled from the start because the default range is valid; validateDate switches it off
		// whenever a later selection makes the range invalid.
		b.setEnabled(true);
		p.add(b);
		
		pack();
		this.setVisible(true);
		
	}

	/**
	 * Picks the day list for a zero-based month index: 28 days for February, 30 for April, June,
	 * September and November, 31 for the rest. The returned arrays are shared, not copied.
	 */
	public Integer [] getCurrentMonth(int curMonth) {
		if (months[curMonth] == "February") { 
			return shortestMonth;
		}else if (months[curMonth] == "September" || months[curMonth] == "April" || months[curMonth] == "June" || months[curMonth] == "November" ) {
			return shortMonth;
		} else {
			return month;
		}
	}
	
	/**
	 * Asks for message board display history over the range; an empty or null list returns before
	 * sending, so no reply is awaited for that kind.
	 */
	public void requestDisplayReport(ArrayList<String> units, long startDate, long endDate) {
		// Make sure units isn't null or empty
				if( units == null || units.size() == 0 ) return;
				
				MsgReportDisplayHistory msg  = new MsgReportDisplayHistory();
				msg.startDate = startDate;
				msg.endDate = endDate;
				String[] msgUntis = new String[units.size()];
				msgUntis = units.toArray(msgUntis);
				msg.units = msgUntis;
				msg.query = true;
				
				try {
					// totalRequests rises only after sendMessage returns without throwing, so a
					// failed send is not counted as a reply still to wait for.
					controlCenter.solarnetControlProtocol.sendMessage(msg);
					totalRequests++;
				} catch (Exception | Error e) {
					Log.error(LOG_ID, "Error requesting connectedness history", e);
				}
	}
	
	/**
	 * Same pattern for connectedness, which covers message boards, radar speed trailers, cameras
	 * and arrow boards together in one message.
	 */
	public void requestConnectednessReport(ArrayList<String> units, long startDate, long endDate) {
		// Make sure units isn't null or empty
		if( units == null || units.size() == 0 ) return;
		
		MsgReportConnectedness msg  = new MsgReportConnectedness();
		msg.startDate = startDate;
		msg.endDate = endDate;
		String[] msgUntis = new String[units.size()];
		msgUntis = units.toArray(msgUntis);
		msg.units = msgUntis;
		msg.query = true;
		
		try {
			controlCenter.solarnetControlProtocol.sendMessage(msg);
			totalRequests++;
		} catch (Exception | Error e) {
			Log.error(LOG_ID, "Error requesting connectedness history", e);
		}
	}
	
	/**
	 * Same pattern for sensor performance records of solar comm sensors.
	 */
	public void requestSensorReport(ArrayList<String> units, long startDate, long endDate) {
		// Make sure units isn't null or empty
		if( units == null || units.size() == 0 ) return;
		
		MsgReportSensorPerformance msg  = new MsgReportSensorPerformance();
		msg.startDate = startDate;
		msg.endDate = endDate;
		String[] msgUnits = new String[units.size()];
		msgUnits = units.toArray(msgUnits);
		msg.units = msgUnits;
		msg.query = true;
		
		try {
			controlCenter.solarnetControlProtocol.sendMessage(msg);
			totalRequests++;
		} catch (Exception | Error e) {
			Log.error(LOG_ID, "Error requesting connectedness history", e);
		}
	}

	// Synchronized with the process methods, so an answer that comes back while the requests are
	// still going out waits for all of them to be counted instead of exporting a partial report.
	private synchronized void generateReport() {
		 try {
			 long startDate;
			 long endDate;
			 
			 ArrayList<String> connectednessReportUnits = new ArrayList<>();
			 ArrayList<String> sensorPerformanceReportUnits = new ArrayList<>();
			 ArrayList<String> displayReportUnits = new ArrayList<>();
			 
			 // Clears columns from any earlier run so only units requested this time are exported.
			 unitReports.clear();
			 
			 int startYearIndex = startYearList.getSelectedIndex();
			 int endYearIndex = endYearList.getSelectedIndex();
			 int startMonthIndex = startMonthList.getSelectedIndex();
			 int endMonthIndex = endMonthList.getSelectedIndex();
			 int startDayIndex = startDayList.getSelectedIndex();
			 int endDayIndex = endDayList.getSelectedIndex();
			 
			 // The year index becomes a year through the descending year list; for example, index
			 // 1 in a year whose currentYear is Y gives Y - 1.
			 endDate = epochFromDate(endDayIndex, endMonthIndex, currentYear-endYearIndex);
			 startDate = epochFromDate(startDayIndex, startMonthIndex, currentYear-startYearIndex);
			 
			 int runTimes = 0;
			 
			 errorLabel.setForeground(Color.black);
			 
			 int jobsiteIndex = jobsiteList.getSelectedIndex();
			 String selectedJobsite = jobsites.get(jobsiteIndex);
			
			 ArrayList<String> allowedEntries = new ArrayList<>();
			 
			 // For one jobsite, the allowed set is the union of that jobsite's message boards,
			 // sensors, cameras, radar speed trailers and arrow boards, matched later against each
			 // unit's name.
			 if(!fullOrg) {
				 Iterator<MsgJobsiteList.JobsiteMsg> iterator = controlCenter.legacyJobsitesPage.getJobsites().iterator();
				 while (iterator.hasNext()) {
					 MsgJobsiteList.JobsiteMsg curMsg = iterator.next();
					 String curTitle = curMsg.title;
					 if (curTitle == selectedJobsite) {
						 Collections.addAll(allowedEntries, curMsg.messageBoards);
						 Collections.addAll(allowedEntries, curMsg.sensors);
						 Collections.addAll(allowedEntries, curMsg.cameras);
						 Collections.addAll(allowedEntries, curMsg.rsts);
						 Collections.addAll(allowedEntries, curMsg.arrowBoards);
					 }
				 }
			 }
			 
			 // A new ReportData is made for every asset, but only stored when the unit is active
			 // and one of the five handled types; other units get no column and no request.
			 for (PowerUnit entry : assets.values()) {
				 ReportData unitReport = new ReportData();
				 if (!fullOrg && !allowedEntries.contains(entry.getUnitName())) {
					 continue;
				 }
				 if (entry.isActive() && entry instanceof PowerUnitMessageBoard) {		// Changeable message report
					 unitReport.displayName = entry.getUnitName();
					 unitReport.reportType = ReportData.MESSAGEBOARD_CONNECTEDNESS;
					 unitReports.put(entry.solarnetID + "C", unitReport);
					 connectednessReportUnits.add(entry.solarnetID);
					 
					 ReportData displayReport = new ReportData();
					 displayReport.reportType = ReportData.MESSAGEBOARD_DISPLAY;
					 displayReport.displayName = entry.getUnitName();
					 unitReports.put(entry.solarnetID + "D", displayReport);
					 displayReportUnits.add(entry.solarnetID);
					 // Counts columns rather than units, so a message board adds two: one for
					 // connectedness and one for display history.
					 runTimes += 2;
				 }else if (entry.isActive() && entry instanceof PowerUnitRadarSpeedTrailer) {
					 unitReport.displayName = entry.getUnitName();
					 unitReport.reportType = ReportData.RST_CONNECTEDNESS;
					 unitReports.put(entry.solarnetID + "C", unitReport);
					 connectednessReportUnits.add(entry.solarnetID);
					 runTimes++;
				 }else if (entry.isActive() && entry instanceof PowerUnitSolarCommSensor) {
					 unitReport.displayName = entry.getUnitName();
					 unitReport.reportType = ReportData.RADAR_RECORD;
					 unitReports.put(entry.solarnetID + "R", unitReport);
					 sensorPerformanceReportUnits.add(entry.solarnetID);
					 runTimes++;
				 }else if (entry.isActive() && entry instanceof PowerUnitCamera) {
					 // A camera's connectedness is requested and keyed under its host unit's ID
					 // when it has a host, otherwise under its own, so the reply is matched by the
					 // host's key.
					 PowerUnit unitHost = entry.getHost();
					 if (unitHost	== null) { unitHost = entry; }
					 unitReport.displayName = entry.getUnitName();
					 unitReport.reportType = ReportData.CAMERA_CONNECTEDNESS;
					 unitReports.put(unitHost.solarnetID + "C", unitReport);
					 connectednessReportUnits.add(unitHost.solarnetID);
					 runTimes++;
				 } else if (entry.isActive() && entry instanceof PowerUnitArrowBoard) {
					 unitReport.displayName = entry.getUnitName();
					 unitReport.reportType = ReportData.ARROWBOARD_CONNECTEDNESS;
					 unitReports.put(entry.solarnetID + "C", unitReport);
					 connectednessReportUnits.add(entry.solarnetID);
					 runTimes++;
				 }
			}
			 
			// All three requests go out while this method holds the lock, so a fast reply cannot
			// compare totalResponses with a totalRequests that is still rising.
			requestDisplayReport(displayReportUnits, startDate, endDate);
			requestConnectednessReport(connectednessReportUnits, startDate, endDate);
			requestSensorReport(sensorPerformanceReportUnits, startDate, endDate);
			
			statusLabel.setText("Requested report for " + Integer.toString(runTimes) + " units. Please wait...");
			Log.info(LOG_ID, "Requested report for " + Integer.toString(runTimes) + " units");
		} catch (Error | Exception e) {
			errorLabel.setText("Error, try again");
				Log.error(LOG_ID, "Error generating report requests", e);
		}
	}
	
	public void unitPerformance(MsgUnitPerformanceHistory msg) {
		
	}
	
	public synchronized void processDisplayReport(MsgReportDisplayHistory msg) {
		Log.info(LOG_ID, "Process Display Report");
		try {
			// Each map key is a unit's solarnetID; appending "D" finds the column generateReport
			// stored for it.
			for (Entry<String, ArrayList<MsgReportDisplayHistory.MessageReport>> entry : msg.map.entrySet()) {
				String key = entry.getKey();
				ArrayList<MsgReportDisplayHistory.MessageReport> reports = entry.getValue();
				ReportData displayReport = unitReports.get(key + "D");
				// Replaces the null reportSet, which marks the column as answered for
				// exportReportCSV.
				displayReport.reportSet = new ArrayList<>();
				for (MsgReportDisplayHistory.MessageReport curReport : reports ) {
					long recordDate = curReport.date;
					String recordMessage = curReport.message;
					String messageReport = recordMessage + " : " + dateFromEpoch(recordDate);
					// A beacon record's text becomes "Beacons on <date>", but it is still added
					// only when the record's message is non-blank, as checked just below.
					if (curReport.beacon) {
						messageReport = "Beacons on " + dateFromEpoch(recordDate);
					}
						if ( recordMessage != null && !recordMessage.trim().isEmpty() ) {
							// Message recorded
							displayReport.reportSet.add(messageReport);
						}
				}
				// Records that all carry blank messages leave an empty column apart from its two
				// header rows; only an empty record list gets this placeholder.
				if (reports.size() == 0) {
					displayReport.reportSet.add("No display history for given range");
				}
				unitReports.put(key + "D", displayReport);
			}
			// Example: with message boards and sensors present, three requests were sent; the
			// first two replies update the status text, and the third exports the file.
			totalResponses.getAndIncrement();
			if(totalResponses.get() == totalRequests) {
				// Export consolidated report
				exportReportCSV();
			} else {
				statusLabel.setText("Report " + Integer.toString(totalResponses.get()) + " of " + Integer.toString(totalRequests) + " received");
			}
		} catch(Error | Exception e) {
			Log.error(LOG_ID, "Error parsing display report", e);
		}
	}
	
	public synchronized void processConnectednessReport(MsgReportConnectedness msg) {
		Log.info(LOG_ID, "Process Connectedness Report");
		try {
			for (Entry<String, ArrayList<MsgReportConnectedness.ConnectionReport>> entry : msg.map.entrySet()) {
				String key = entry.getKey();
				ArrayList<MsgReportConnectedness.ConnectionReport> reports = entry.getValue();
				ReportData connectedReport = unitReports.get(key + "C");
				connectedReport.reportSet = new ArrayList<>();
				
				int disconnects = 0;
				boolean connected = false;
				String lostConnectionDate = "";
				long reconnectEpoch = 0;
				
				for (MsgReportConnectedness.ConnectionReport curReport : reports ) {
					// Only records with a non-zero outage and the connected flag set count as
					// disconnects; each adds one line with its start time and length, for instance
					// a 90,000 ms outage reads "for 1m 30s".
					if ( curReport.disconnectLength != 0 && curReport.connected) {
						lostConnectionDate = dateFromEpoch(curReport.time);
						String connectionReport = "Disconnected at " + lostConnectionDate + " for " + durationFormat(curReport.time, curReport.time + curReport.disconnectLength);
						// Holds the end of the latest counted outage, used for the closing
						// "Connected since" line.
						reconnectEpoch = curReport.time + curReport.disconnectLength;
						connectedReport.reportSet.add(connectionReport);
						connected = curReport.connected;
						disconnects++;
					}
				}
				
				// One summary line is chosen: with no counted outage and two or more records,
				// connected since the range start; after at least one counted outage, connected
				// since it ended; with no records, or one record and no counted outage, no data.
				// The connected flag can only be true after a counted outage.
				if (disconnects == 0 && reports.size() > 1) {
					connectedReport.reportSet.add("Connected since " + dateFromEpoch(msg.startDate));
				}
				
				else if(!connected && reports.size() > 1) {
					connectedReport.reportSet.add("Last connected on " + lostConnectionDate);
				}
				else if(connected && disconnects > 0 && reports.size() >= 1) {
					connectedReport.reportSet.add("Connected since " + dateFromEpoch(reconnectEpoch));
				}
				else if(reports.size() == 1 && !connected || reports.size() == 0) {
					connectedReport.reportSet.add("No connection data available");
				}
				unitReports.put(key + "C", connectedReport);
			}
			totalResponses.getAndIncrement();
			if(totalResponses.get() == totalRequests) {
				// Export consolidated report
				exportReportCSV();
			} else {
				statusLabel.setText("Report " + Integer.toString(totalResponses.get()) + " of " + Integer.toString(totalRequests) + " received");
			}
		} catch(Error | Exception e) {
			Log.error(LOG_ID, "Error parsing connectedness report", e);
		}
	}
	
	public synchronized void processSensorPerformanceReport(MsgReportSensorPerformance msg) {
		Log.info(LOG_ID, "Process Sensor Report");
		try {
			for (Entry<String, ArrayList<MsgReportSensorPerformance.SensorReport>> entry : msg.map.entrySet()) {
				String key = entry.getKey();
				// Keys carry the "R" suffix that generateReport gave sensor columns.
				ReportData receivedReport = unitReports.get(key + "R");
				receivedReport.reportSet = new ArrayList<>();
				ArrayList<MsgReportSensorPerformance.SensorReport> reports = entry.getValue();
				int disconnects = 0;
				// Every record in a sensor reply is a gap in readings, so each becomes one line
				// showing when it began and how long it lasted.
				for (MsgReportSensorPerformance.SensorReport curReport : reports ) {
					receivedReport.reportSet.add("No readings from " + dateFromEpoch(curReport.time) + " for " + durationFormat(curReport.time, (curReport.time + curReport.disconnectLength)));
					disconnects++;
				}
				// An empty record list still produces one line, so the column is never blank below
				// its headers.
				if(reports.size() == 0) {
					receivedReport.reportSet.add("No sensor data to report");
				}
				if(disconnects == 0 && reports.size() != 0) {
					receivedReport.reportSet.add("Connected since " + dateFromEpoch(msg.startDate));	
				}
				unitReports.put(key + "R", receivedReport);
			}
			totalResponses.getAndIncrement();
			if(totalResponses.get() == totalRequests) {
				// Export consolidated report
				exportReportCSV();
			} else {
				statusLabel.setText("Report " + Integer.toString(totalResponses.get()) + " of " + Integer.toString(totalRequests) + " received");
			}
		} catch(Error | Exception e) {
			Log.error(LOG_ID, "Error parsing display report", e);
		}
	}
	
	/**
	 * Adds one because the day argument is a combo box index; for example, index 14 with month 2
	 * gives local midnight at the start of March 15. The month is zero-based, as in the combo box.
	 */
	private long epochFromDate(int day, int month, int year) {
		Date testEndDate = new GregorianCalendar(year, month, day + 1).getTime();
		long dateInMs = testEndDate.getTime();
		return dateInMs;
	}

	/**
	 * Shows only the two largest units: 3,725,000 ms gives "1h 2m", 125,000 ms gives "2m 5s",
	 * 45,000 ms gives "45s ", and anything under one second gives "0h 0m 0s". Fractions of a
	 * second are dropped.
	 */
	private String durationFormat(long start, long end) {
		long timeBetween = end-start;
		int h, m, s;
		h = (int) ((timeBetween / 1000) / 3600);
		m = (int) (((timeBetween / 1000) / 60) % 60);
		s = (int) ((timeBetween / 1000) % 60);
		if (h != 0) {
			return Integer.toString(h) + "h " + Integer.toString(m) + "m";
		}
		else if (m != 0) {
			 return Integer.toString(m) + "m " + Integer.toString(s) + "s";
		}
		else if (s != 0) {
			return Integer.toString(s) + "s ";
		} else {
			return "0h 0m 0s";
		}
	}
	
	/**
	 * Formats time in the system default zone as "HH:mm Month d, yyyy(zone)"; hours and minutes
	 * under ten get a leading zero, so 9:05 shows as "09:05".
	 */
	private String dateFromEpoch(long time) {
		String timezone = ZoneId.systemDefault().toString(); 
		ZonedDateTime timeInClientTimeZone = Instant.ofEpochMilli(time).atZone(ZoneId.of(timezone));
        int hr = timeInClientTimeZone.getHour();
        int min = timeInClientTimeZone.getMinute();
        String mins = ((min > 9) ? "" : "0") + min;
        int day = timeInClientTimeZone.getDayOfMonth();
        String month = months[timeInClientTimeZone.getMonthValue() - 1];
        int year = timeInClientTimeZone.getYear();
        String displayTime = ((hr < 10)?"0":"") + hr + ":" + mins + " " + month + " " + day + ", " + year + "(" + timezone + ")";
        return displayTime;
	}
	
	/**
	 * Compares year, then month, then day, and accepts only a start strictly before the end, so a
	 * single-day range with equal dates is rejected. A higher year index means an earlier year,
	 * since the year list descends.
	 */
	private void validateDate() {
		try {
			boolean validDate = false;
			int startDay = startDayList.getSelectedIndex();
			int endDay = endDayList.getSelectedIndex();
			int startMonth = startMonthList.getSelectedIndex();
			int endMonth = endMonthList.getSelectedIndex();
			int startYear = 2020 - startYearList.getSelectedIndex();
			int endYear = 2020 - endYearList.getSelectedIndex();
			
			if (startYear < endYear) {
				validDate = true;
			} else if (startYear == endYear) {
				if(startMonth < endMonth ) {
					validDate = true;
				} else if (startMonth == endMonth) {
					if (startDay < endDay) {
						validDate = true;
					} else {
						validDate = false;
					}
				} else {
					validDate = false;
				}
			} else {
				validDate = false;
			}
			
			if (validDate == false) {
				submitButton.setEnabled(false);
				errorLabel.setText("Invalid date range");
			} else {
				submitButton.setEnabled(true);
				errorLabel.setText("");
				// Only a range spanning different years gets the slow-report warning; the status
				// text is not restored when the years become equal again.
				if (endYear != startYear) {
					statusLabel.setText("Large reports may take time");
				}
			}
		} catch (Error | Exception e) {
			submitButton.setEnabled(false);
			errorLabel.setText("Error validating date");
			Log.error(LOG_ID, "Error validating date", e);
		}
	}
	
	private void exportReportCSV() {
		try {
			ArrayList<ReportData> orderedSet = new ArrayList<>();
			int rows = 0;
			
			// Enforce ordered report entries
			for (Entry<String, ReportData> entry : unitReports.entrySet()) {
				ReportData report = entry.getValue();
				if (report.reportSet == null) {
					unitReports.remove(entry.getKey());
					continue;
				}
				orderedSet.add(report);
				// The row count is the longest column; shorter columns leave null cells below
				// their last line.
				if(report.reportSet.size() > rows) {
					rows = report.reportSet.size();
				}
			}
			// Sorting by display name keeps a message board's display and connectedness columns
			// next to each other; Collections.sort is stable, so ties keep map iteration order.
			Collections.sort(orderedSet);
			
			int column = 0;
			// Populate csv
			String[][] csvData = new String[rows+2][unitReports.size()];
			
			for (ReportData report : orderedSet) {
				String title;
				switch (report.reportType) {
					case ReportData.RADAR_RECORD: title = "Sensor Records";
					break;
					case ReportData.MESSAGEBOARD_CONNECTEDNESS: title = "Connectedness";
					break;
					case ReportData.MESSAGEBOARD_DISPLAY: title = "Display History";
					break;
					case ReportData.CAMERA_CONNECTEDNESS: title = "Cam Connectedness";
					break;
					case ReportData.RST_CONNECTEDNESS: title = "RST Connectedness";
					break;
					case ReportData.ARROWBOARD_CONNECTEDNESS: title = "ArrowBoard Connectedness";
					break;
					default: title = "Unknown";
				}
				csvData[0][column] = report.displayName;
				csvData[1][column] = title;
				
				for (int i = 0; i < report.reportSet.size(); i++) {
					csvData[i+2][column] = report.reportSet.get(i);
				}
				column++;
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			
			// The file was chosen in the export dialog before generateReport ran, so this relies
			// on the submit branch having set exportDialog.
			File file = exportDialog.getFile();
			
			 exporter.export(file, csvData);
			 statusLabel.setText("Report complete");
			 Log.info(LOG_ID, "Performance report generated");
			
		} catch (Exception | Error e) {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			errorLabel.setText("Error exporting CSV");
			Log.error(LOG_ID, "Error exporting CSV", e);
		}
	}
	
	/*----------------------------------------------------------------------------------------------*
	 * ActionListener interface methods
	 *----------------------------------------------------------------------------------------------*/

	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if( source == cancelButton ) {
			dispose();
			return;
		}
		
		if( source == startDayList || source == endDayList || source == startYearList || source == endYearList ) {
			validateDate();
		}
		
		if(source == startMonthList) {
			int currentMonth = startMonthList.getSelectedIndex();
			int currentDay = startDayList.getSelectedIndex();
			
			// A month change swaps in a day list of the right length; DefaultComboBoxModel selects
			// its first entry, so an index that no longer fits falls back to day 1. For example,
			// day 31 (index 30) in a switch to April, which has 30 entries, becomes April 1.
			startDayList.setModel(new DefaultComboBoxModel<Integer>(getCurrentMonth(currentMonth)));
			if (currentDay < getCurrentMonth(currentMonth).length) { //If it can, keep existing day;
				startDayList.setSelectedIndex(currentDay);
			}
			
			validateDate();
		}
		
		if(source == endMonthList) {
			int currentMonth = endMonthList.getSelectedIndex();
			int currentDay = endDayList.getSelectedIndex();
			
			endDayList.setModel(new DefaultComboBoxModel<Integer>(getCurrentMonth(currentMonth)));
			if (currentDay < getCurrentMonth(currentMonth).length) { //If it can, keep existing day;
				endDayList.setSelectedIndex(currentDay);
			}
			
			validateDate();
		}
		
		
		// Index 0 is "Full Organization"; any other index limits the report to that jobsite.
		if(source == jobsiteList) {
			int index = jobsiteList.getSelectedIndex();
			if (index == 0) {
				fullOrg = true;
			} else {
				fullOrg = false;
			}
		}
		
		if(source == submitButton) {
			// The export dialog asks for the output file first, starting in the folder stored in
			// preferences or "." when none is stored.
			exportDialog = new ExportDataDialog(this, exporter, LOG_ID, CommandCenter.preferences.get("Bad Battery Report Save Path", "."));
			int retVal = exportDialog.getValue();
			// Only a return value of 1 starts a report; any other value leaves the dialog as it
			// was.
			if (retVal == 1 ){
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// Submit stays disabled after a run so a second round of requests cannot mix with
				// replies still arriving.
				submitButton.setEnabled(false);
				generateReport();
			}
		}
	}
	
	/*----------------------------------------------------------------------------------------------*
	 * ChangeListener interface methods
	 *----------------------------------------------------------------------------------------------*/

	@Override
	public void stateChanged(ChangeEvent ev) {
		
	}
	
	/**
	 * One CSV column: a unit's name, the report kind from the constants below that selects its
	 * title in exportReportCSV, and its lines. Instances sort by displayName alone, so equal names
	 * compare as equal.
	 */
	private static class ReportData implements Comparable<ReportData> {
		
		String displayName;
		
		int reportType;
		public static final int RADAR_RECORD = 0;
		public static final int MESSAGEBOARD_CONNECTEDNESS = 1;
		public static final int MESSAGEBOARD_DISPLAY = 2;
		public static final int CAMERA_CONNECTEDNESS = 3;
		public static final int RST_CONNECTEDNESS = 4;
		public static final int ARROWBOARD_CONNECTEDNESS = 5;
		
		/**
		 * Null until a reply for this column arrives; exportReportCSV drops columns still null.
		 */
		ArrayList<String> reportSet;

		@Override
		public int compareTo(ReportData other) {
			return displayName.compareTo(other.displayName);
		}
	}
}
