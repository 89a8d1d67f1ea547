/*
 * Shows a unit's recorded positions on two map tabs: a Movement View filtered by a start and end
 * date, and a Location View with its own date range and a time slider. unitHistory reverses a
 * message's positions, adds the unit to the dropdown and selects it, and the dropdown listener
 * then runs selectUnit. selectUnit fills both sets of date boxes from the first and last lock
 * times, builds the shared years array and recenters the maps. Each date box change goes through
 * actionPerformed to one of four handlers. A handler rebuilds the day list for the chosen month,
 * builds a Date and checks it, and if the date is rejected it restores the last accepted choice
 * kept in a SavedIndexes. The populatingDates flag stops the handlers' own combo box updates from
 * calling them again.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.GeoPosition;

public class UnitPositionHistoryDialog implements ActionListener
{
	/**
	 * Starting maximum and starting value of the time slider; selectUnit and the Location View
	 * handlers replace the maximum.
	 */
	static final private int MAX = 30;
	JFrame window;
	JTabbedPane tabbedPane;
	/**
	 * mapKit draws the Location View and is driven by the slider, and mapKitMultiPos draws the
	 * Movement View; both receive every selected unit.
	 */
	private UnitSinglePositionHistoryMapKit mapKit;
	private UnitFullPositionHistoryMapKit mapKitMultiPos;
	/**
	 * startDate and endDate bound the Movement View and also filter positions in
	 * reevaluateBoundingBoxAndRecenter; the Single fields bound the Location View only.
	 */
	private Date startDate;
	private Date startDateSingle;
	private Date endDate;
	private Date endDateSingle;
	/**
	 * bottomLimit is midnight of the first record's day and topLimit is 23:59 of the last record's
	 * day; selectUnit sets both, and the handlers treat null as "no range yet".
	 */
	private Date bottomLimit;
	private Date topLimit;
	private JComboBox<Integer> startDay;
	private JComboBox<Integer> startYear;
	private JComboBox<String> startMonth;
	private JComboBox<String> endMonth;
	private JComboBox<Integer> endDay;
	private JComboBox<Integer> endYear;
	private JComboBox<Integer> startDaySingle;
	private JComboBox<Integer> startYearSingle;
	private JComboBox<String> startMonthSingle;
	private JComboBox<String> endMonthSingle;
	private JComboBox<Integer> endDaySingle;
	private JComboBox<Integer> endYearSingle;
	/**
	 * A selected index here equals the Calendar.MONTH value (January is 0), so it is passed
	 * straight to Calendar.set and compared with constants such as Calendar.FEBRUARY.
	 */
	String[] months = { "January", "February", "March", "April", "May", "June", "July",
	    "August", "September", "October", "November", "Decemeber" };
	/**
	 * In these day lists the selected index is always the day minus one; February always uses
	 * days28, so the 29th can never be chosen.
	 */
	Integer[] days28 = { 1, 2, 3, 4, 5, 6, 7,
	    8, 9, 10, 11, 12, 13, 14,
	    15, 16, 17, 18, 19, 20, 21,
	    22, 23, 24, 25, 26, 27, 28 };
	Integer[] days30 = { 1, 2, 3, 4, 5, 6, 7,
	    8, 9, 10, 11, 12, 13, 14,
	    15, 16, 17, 18, 19, 20, 21,
	    22, 23, 24, 25, 26, 27, 28, 29, 30 };
	Integer[] days31 = { 1, 2, 3, 4, 5, 6, 7,
	    8, 9, 10, 11, 12, 13, 14,
	    15, 16, 17, 18, 19, 20, 21,
	    22, 23, 24, 25, 26, 27, 28, 29, 30, 31 };
	/**
	 * Five years, newest first: index 0 is the current year and index i is the current year minus
	 * i. Only selectUnit fills it, so the year boxes are empty until then.
	 */
	Integer[] years;
	private JLabel spinnersDTlabel;
	private JLabel spinnersDTlabelSingle;
	/**
	 * 86,400,000 ms, used to widen the end of the Movement View filter.
	 */
	private final static long DAY_IN_MS = (24 * 60 * 60 * 1000);

	/**
	 * Number of in-range positions at the last recenter. Setting it to 0 on unit selection makes
	 * the next reevaluation recenter the map.
	 */
	private int positionsInView = 0;

	/**
	 * True while code changes combo boxes itself, so that actionPerformed ignores the action
	 * events that setSelectedIndex fires and does not call the handlers again.
	 */
	private boolean populatingDates = false;

	/**
	 * Last accepted selection of one date selector, stored as combo indexes: lastDay is day minus
	 * one, lastMonth is the Calendar month, and lastYear is an index into years.
	 */
	public class SavedIndexes
	{

		public int lastDay;
		public int lastMonth;
		public int lastYear;
	}

	/**
	 * One saved selection for each of the four date selectors, written when a date is accepted and
	 * read back when a new one is rejected.
	 */
	SavedIndexes startDateSingleSaved = new SavedIndexes();
	SavedIndexes endDateSingleSaved = new SavedIndexes();
	SavedIndexes startDateMultiSaved = new SavedIndexes();
	SavedIndexes endDateMultiSaved = new SavedIndexes();

	
	DefaultTileFactory mapTileFactory = new MapTilerFactory(MapTilerFactory.streetInfo);
	DefaultTileFactory satelliteTileFactory = new MapTilerFactory(MapTilerFactory.aerialInfo);
	
	ArrayList<MsgPositionHistory> units = new ArrayList<>();
	JSlider timeSlider;
	/**
	 * Entries are only ever appended, by unitHistory; nothing shown removes them.
	 */
	private final DefaultComboBoxModel<UnitPositionHistoryDialogUnit> unitDropdownModel;
	private final JComboBox<UnitPositionHistoryDialogUnit> unitDropdown;
	
	protected static final int ARROW_HEIGHT = 20;
	protected static final int ARROW_WIDTH = 16;
	/**
	 * Unit whose history is shown; selectUnit sets it and reevaluateBoundingBoxAndRecenter reads
	 * it.
	 */
	private UnitPositionHistoryDialogUnit currentUnit;
	
	/**
	 * Builds both tabs and the unit dropdown; the maps stay empty until unitHistory adds a unit.
	 */
	public UnitPositionHistoryDialog()
	{
		window = new JFrame("Unit Position History");
		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		GridBagConstraints gbc = new GridBagConstraints();
		JPanel panel_single_pos = new JPanel(false);
		JPanel panel_multi_pos = new JPanel(false);
		panel_single_pos.setLayout(new GridBagLayout());
		panel_multi_pos.setLayout(new GridBagLayout());
		mapKit = new UnitSinglePositionHistoryMapKit();
		mapKitMultiPos = new UnitFullPositionHistoryMapKit();

		// Slider runs from 0 to MAX and starts at the right end; snapping with a minor spacing of
		// 1 keeps values on whole steps.
		timeSlider = new JSlider(JSlider.HORIZONTAL, 0, MAX, MAX);
		timeSlider.setMajorTickSpacing(10);
		timeSlider.setMinorTickSpacing(1);
		timeSlider.setSnapToTicks(true);
		timeSlider.setPaintTicks(true);
		timeSlider.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent arg0)
			{
				sliderMoved();
			}
		});

		Container toolbar = Box.createHorizontalBox();
		Container toolbarSingle = Box.createHorizontalBox();
		// Day boxes start with days30 and year boxes start empty, until selectUnit installs models
		// that match the data.
		startDay = new JComboBox<>(days30);
		endDay = new JComboBox<>(days30);
		startMonth = new JComboBox<>(months);
		endMonth = new JComboBox<>(months);
		startYear = new JComboBox<>();
		endYear = new JComboBox<>();
		
		startDaySingle = new JComboBox<>(days30);
		endDaySingle = new JComboBox<>(days30);
		startMonthSingle = new JComboBox<>(months);
		endMonthSingle = new JComboBox<>(months);
		startYearSingle = new JComboBox<>();
		endYearSingle = new JComboBox<>();
		
		// A null endDate makes startDatesChanged return early, so no range check runs before a
		// unit is selected.
		startDate = null;
		endDate = null;
		
		spinnersDTlabel = new JLabel(TR.get(" to "));
		spinnersDTlabelSingle = new JLabel(TR.get(" to "));
		
		toolbar.add(Box.createHorizontalStrut(60));
		toolbar.add(startDay);
		toolbar.add(Box.createHorizontalStrut(10));
		toolbar.add(startMonth);
		toolbar.add(Box.createHorizontalStrut(10));
		toolbar.add(startYear);
		toolbar.add(Box.createHorizontalStrut(60));
		toolbar.add(spinnersDTlabel);
		toolbar.add(Box.createHorizontalStrut(60));
		toolbar.add(endDay);
		toolbar.add(Box.createHorizontalStrut(10));
		toolbar.add(endMonth);
		toolbar.add(Box.createHorizontalStrut(10));
		toolbar.add(endYear);
		toolbar.add(Box.createHorizontalStrut(60));
		
		toolbarSingle.add(Box.createHorizontalStrut(60));
		toolbarSingle.add(startDaySingle);
		toolbarSingle.add(Box.createHorizontalStrut(10));
		toolbarSingle.add(startMonthSingle);
		toolbarSingle.add(Box.createHorizontalStrut(10));
		toolbarSingle.add(startYearSingle);
		toolbarSingle.add(Box.createHorizontalStrut(60));
		toolbarSingle.add(spinnersDTlabelSingle);
		toolbarSingle.add(Box.createHorizontalStrut(60));
		toolbarSingle.add(endDaySingle);
		toolbarSingle.add(Box.createHorizontalStrut(10));
		toolbarSingle.add(endMonthSingle);
		toolbarSingle.add(Box.createHorizontalStrut(10));
		toolbarSingle.add(endYearSingle);
		toolbarSingle.add(Box.createHorizontalStrut(60));
		
		// All twelve date boxes share this one listener, and actionPerformed tells them apart by
		// event source.
		startDay.addActionListener(this);
		startMonth.addActionListener(this);
		startYear.addActionListener(this);
		
		startDaySingle.addActionListener(this);
		startMonthSingle.addActionListener(this);
		startYearSingle.addActionListener(this);
		
		endDay.addActionListener(this);
		endMonth.addActionListener(this);
		endYear.addActionListener(this);
		
		endDaySingle.addActionListener(this);
		endMonthSingle.addActionListener(this);
		endYearSingle.addActionListener(this);

		// Each tab is one column. Row 0 holds the date toolbar, row 1 holds the slider (Location
		// View only), and row 2 holds the map; weights of 20 and 25 against 0.25 give the map
		// almost all the height.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(0, 2, 0, 2);

		gbc.gridy = 0;
		gbc.weighty = .25;
		panel_single_pos.add(toolbarSingle, gbc);
		gbc.gridy = 1;
		panel_single_pos.add(timeSlider, gbc);

		gbc.gridy = 0;
		panel_multi_pos.add(toolbar, gbc);

		gbc.gridy = 2;

		gbc.weighty = 20;
		gbc.insets = new Insets(0, 0, 0, 0);
		panel_single_pos.add(mapKit.mapKit, gbc);
		gbc.weighty = 25;
		panel_multi_pos.add(mapKitMultiPos.mapKit, gbc);
		// Movement View is added first, so it is the tab that opens by default.
		tabbedPane.addTab("Movement View", panel_multi_pos);
		tabbedPane.addTab("Location View", panel_single_pos);
		window.add(tabbedPane);
		unitDropdownModel = new DefaultComboBoxModel<>();
		unitDropdown = new JComboBox<>(unitDropdownModel);
		// The dropdown sits above the tabs in the frame's BorderLayout; the tabbed pane went to
		// the default centre area.
		window.add(unitDropdown, BorderLayout.NORTH);
		
		unitDropdown.setEditable(false);
		unitDropdown.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// Passes the entry at the selected index, so every selection change, including the
				// one unitHistory makes, reloads the maps and date boxes.
				selectUnit(unitDropdown.getItemAt(unitDropdown.getSelectedIndex()));
			}
		});
		window.setSize(1600, 900);
	}
	
	/**
	 * Resets the view for a unit. It seeds both tabs' date boxes from the history's first and last
	 * lock times, computes the Movement View dates, and recenters on all positions; all of this
	 * runs with populatingDates set.
	 */
	protected void selectUnit(UnitPositionHistoryDialogUnit selectedItem)
	{
		populatingDates = true;
		currentUnit = selectedItem;

		positionsInView = 0;
		// For a unit with no positions, only currentUnit and positionsInView change, and the
		// previous dates and maps stay.
		if(currentUnit.history.positions != null && currentUnit.history.positions.length > 0) {
			long firstTimeInRange = 0;
			long lastTimeInRange = 0;
			startDate = null;
			endDate = null;
			mapKit.selectUnit(currentUnit);
			mapKitMultiPos.selectUnit(currentUnit);
			// One slider step per stored position, before any Location View date filter applies.
			timeSlider.setMaximum(currentUnit.history.positions.length);

			// The history's first entry is taken as the earliest time and its last entry as the
			// latest; the check below needs both above zero and in order.
			GpsPosition position = GpsPosition.parseInfoDaemonVariable(currentUnit.history.positions[0]);
			firstTimeInRange = position.lockTime;
			position = GpsPosition.parseInfoDaemonVariable(currentUnit.history.positions[currentUnit.history.positions.length - 1]);
			lastTimeInRange = position.lockTime;
			// If the check fails, no date box is filled and startDate stays null, so the date
			// recalculation below is skipped.
			if(firstTimeInRange > 0 && lastTimeInRange > 0 && firstTimeInRange <= lastTimeInRange) {

				// The year list is based on the system clock, not on the data, so a record more
				// than four years old cannot be shown in the year boxes.
				Calendar cal = Calendar.getInstance();
				int currentYear = 0;
				cal.setTimeInMillis(System.currentTimeMillis());
				currentYear = cal.get(Calendar.YEAR);
				cal.setTime(new Date(firstTimeInRange));
				// Cuts the first record's time back to midnight, so bottomLimit and the starting
				// startDate cover its whole day.
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				bottomLimit = cal.getTime();
				startDate = cal.getTime();
				mapKit.setStartDate(startDate);
				years = new Integer[5];
				int day = cal.get(Calendar.DAY_OF_MONTH);
				int month = cal.get(Calendar.MONTH);
				int year = cal.get(Calendar.YEAR);
				// The day list is rebuilt to the month's length; a record on 29 February is
				// clamped to day 28.
				if(month == Calendar.FEBRUARY) {
					DefaultComboBoxModel<Integer> model = new DefaultComboBoxModel<>(days28);
					DefaultComboBoxModel<Integer> modelSingle = new DefaultComboBoxModel<>(days28);
					if(day > 28) {
						day = 28;
					}
					startDay.setModel(model);
					startDaySingle.setModel(modelSingle);
				} else if(month == Calendar.SEPTEMBER || month == Calendar.APRIL || month == Calendar.JUNE || month == Calendar.NOVEMBER) {
					DefaultComboBoxModel<Integer> model = new DefaultComboBoxModel<>(days30);
					DefaultComboBoxModel<Integer> modelSingle = new DefaultComboBoxModel<>(days30);
					startDay.setModel(model);
					startDaySingle.setModel(modelSingle);
				} else {
					DefaultComboBoxModel<Integer> model = new DefaultComboBoxModel<>(days31);
					DefaultComboBoxModel<Integer> modelSingle = new DefaultComboBoxModel<>(days31);
					startDay.setModel(model);
					startDaySingle.setModel(modelSingle);
				}
				// DAY_OF_MONTH is at least 1, so for example the 15th selects index 14.
				if(day > 0) {
					startDay.setSelectedIndex(day - 1);
					startDaySingle.setSelectedIndex(day - 1);
				}

				for (int i = 0; i < 5; i++) {
					years[i] = currentYear - i;
				}
				DefaultComboBoxModel<Integer> model = new DefaultComboBoxModel<>(years);
				DefaultComboBoxModel<Integer> modelSingle = new DefaultComboBoxModel<>(years);
				startYear.setModel(model);
				startYearSingle.setModel(modelSingle);
				// Year index is the difference from the current year, for example 0 for this year
				// and 2 for two years ago; anything five or more years back falls to index 0.
				if(currentYear - year < 5) {
					startYear.setSelectedIndex(currentYear - year);
					startYearSingle.setSelectedIndex(currentYear - year);
				} else {
					startYear.setSelectedIndex(0);
					startYear.setSelectedIndex(0);
				}

				startMonth.setSelectedIndex(month);
				startMonthSingle.setSelectedIndex(month);
				// The saved starting choice records the day and month as indexes, but saves the
				// year as index 0, the current year.
				startDateSingleSaved.lastMonth = month;
				startDateSingleSaved.lastYear = 0;
				startDateSingleSaved.lastDay = day > 0 ? day -1 : 0;
				startDateMultiSaved.lastMonth = month;
				startDateMultiSaved.lastYear = 0;
				startDateMultiSaved.lastDay = day > 0 ? day -1 : 0;

				// End of range is 23:59 of the last record's day; seconds and milliseconds keep
				// the record's own values.
				cal.setTime(new Date(lastTimeInRange));
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				day = cal.get(Calendar.DAY_OF_MONTH);
				month = cal.get(Calendar.MONTH);
				int endingYear = cal.get(Calendar.YEAR);
				if(month == Calendar.FEBRUARY) {
					DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days28);
					DefaultComboBoxModel<Integer> endModelSingle = new DefaultComboBoxModel<>(days28);
					if(day > 28) {
						day = 28;
					}
					endDay.setModel(endModel);
					endDaySingle.setModel(endModelSingle);
				} else if(month == Calendar.SEPTEMBER || month == Calendar.APRIL || month == Calendar.JUNE || month == Calendar.NOVEMBER) {
					DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days30);
					DefaultComboBoxModel<Integer> endModelSingle = new DefaultComboBoxModel<>(days30);
					endDay.setModel(endModel);
					endDaySingle.setModel(endModelSingle);
				} else {
					DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days31);
					DefaultComboBoxModel<Integer> endModelSingle = new DefaultComboBoxModel<>(days31);
					endDay.setModel(endModel);
					endDaySingle.setModel(endModelSingle);
				}

				if(day > 0) {
					endDay.setSelectedIndex(day - 1);
					endDaySingle.setSelectedIndex(day -1);
				}

				DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(years);
				DefaultComboBoxModel<Integer> endModelSingle = new DefaultComboBoxModel<>(years);
				endYear.setModel(endModel);
				endYearSingle.setModel(endModelSingle);
				if(currentYear - endingYear < 5) {
					endYear.setSelectedIndex(currentYear - endingYear);
					endYearSingle.setSelectedIndex((currentYear - endingYear));
				} else {
					endYear.setSelectedIndex(0);
					endYearSingle.setSelectedIndex(0);
				}

				endMonth.setSelectedIndex(month);
				endMonthSingle.setSelectedIndex(month);
				endDateSingleSaved.lastMonth = month;
				endDateSingleSaved.lastYear = 0;
				endDateSingleSaved.lastDay = day > 0 ? day-1 : 0;
				endDateMultiSaved.lastMonth = month;
				endDateMultiSaved.lastYear = 0;
				endDateMultiSaved.lastDay = day > 0 ? day-1 : 0;

				// topLimit and the end date given to the Location View map are both this
				// end-of-day time.
				endDate = cal.getTime();
				mapKit.setEndDate(endDate);
				topLimit = cal.getTime();

			}
			// Sends the slider value to the Location View map after the slider maximum was changed
			// above.
			sliderMoved();
			if(startDate != null) {
				// Recomputes the Movement View dates from the boxes just filled. This passes them
				// to mapKitMultiPos and updates positionsInView through
				// reevaluateBoundingBoxAndRecenter.
				endDatesChanged();
				startDatesChanged();
			}
			// Parses every position again, with no date filter, to centre both maps on the whole
			// history.
			ArrayList<GpsPosition> positions = new ArrayList<>();
			for(String position_text : currentUnit.history.positions) {
				positions.add(GpsPosition.parseInfoDaemonVariable(position_text));
			}
			recenterMap(calculateBoundingBox(positions));
		}
		populatingDates = false;
	}
	
	//pass the timeSlider position on to the single position map.
	protected void sliderMoved()
	{
		mapKit.mapKit.getMainMap().repaint();
		mapKit.setTimeSliderValue(timeSlider.getValue());
	}
	
	/**
	 * Builds the Movement View start date from the three start boxes and checks it against endDate
	 * and topLimit. On failure it shows an error and restores startDateMultiSaved; on success it
	 * saves the new choice, then passes startDate to the map and recenters.
	 */
	protected void startDatesChanged()
	{
		populatingDates = true;
		Calendar cal = Calendar.getInstance();
		// Indexes are read before the day model is replaced, because setModel resets the day
		// selection.
		int day = startDay.getSelectedIndex();
		int month = startMonth.getSelectedIndex();
		int year = years[startYear.getSelectedIndex()];
		
		// Clamps the day index to the new month's last day. For example, 31 January (index 30)
		// followed by a change to April gives index 29, which is 30 April.
		if(month == Calendar.FEBRUARY) {
			DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days28);
			startDay.setModel(endModel);
			if(day > 27) {
				day = 27;
			}
		} else if (month == Calendar.SEPTEMBER || month == Calendar.APRIL || month == Calendar.JUNE
		    || month == Calendar.NOVEMBER) {
			DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days30);
			startDay.setModel(endModel);
			if(day > 29) {
				day = 29;
			}
		} else {
			DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days31);
			startDay.setModel(endModel);
		}
		startDay.setSelectedIndex(day);
			
		// The index is zero-based, so day + 1 is the calendar day. Seconds and milliseconds are
		// not set, so they keep the current clock's values.
		cal.set(year, month, day + 1, 0, 0);
		startDate = cal.getTime();
		
		Date limit = bottomLimit;
		// Before selectUnit has set endDate and bottomLimit, only a repaint happens and nothing is
		// saved or checked.
		if(endDate == null || limit == null) {// not yet initialized, shortcut null pointer with recenter
			mapKitMultiPos.mapKit.getMainMap().repaint();
			return;
		}
		
		// A start is rejected if it is after the current end, or after the day of the last record.
		if(endDate.getTime() < startDate.getTime() || startDate.getTime() > topLimit.getTime()) {
			String reason = "";
			if(endDate.getTime() < startDate.getTime()) {
				reason = "Invalid, start date is later than end date.";
			} else if(startDate.getTime() > topLimit.getTime()) {
				reason = "Invalid, start date later than last record.";
			}
			JOptionPane.showMessageDialog(null, reason, TR.get("Error"), JOptionPane.ERROR_MESSAGE);

			// Rebuilds the day list for the saved month before restoring the saved indexes, so the
			// saved day index is valid in the list it selects from.
			if(startDateMultiSaved.lastMonth == Calendar.FEBRUARY) {
				DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days28);
				startDay.setModel(endModel);
				if(startDateMultiSaved.lastDay > 27) {
					startDateMultiSaved.lastDay = 27;
				}
			} else if (startDateMultiSaved.lastMonth == Calendar.SEPTEMBER || startDateMultiSaved.lastMonth == Calendar.APRIL
			    || startDateMultiSaved.lastMonth == Calendar.JUNE
			    || startDateMultiSaved.lastMonth == Calendar.NOVEMBER) {
				DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days30);
				startDay.setModel(endModel);
				if(startDateMultiSaved.lastDay > 29) {
					startDateMultiSaved.lastDay = 29;
				}
			} else {
				DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days31);
				startDay.setModel(endModel);
			}

			// populatingDates is still true, so these three selections do not run this method
			// again.
			startDay.setSelectedIndex(startDateMultiSaved.lastDay);
			startMonth.setSelectedIndex(startDateMultiSaved.lastMonth);
			startYear.setSelectedIndex(startDateMultiSaved.lastYear);

			cal.set(years[startDateMultiSaved.lastYear], startDateMultiSaved.lastMonth,
			    startDateMultiSaved.lastDay + 1, 0, 0);
			startDate = cal.getTime();
		} else {
			// The accepted choice becomes the fallback for the next rejected change.
			startDateMultiSaved.lastDay = day;
			startDateMultiSaved.lastMonth = month;
			startDateMultiSaved.lastYear = startYear.getSelectedIndex();

			startDate = cal.getTime();
		}

		if(startDate != null) {
			mapKitMultiPos.setStartDate(startDate);
		}
		reevaluateBoundingBoxAndRecenter();
		mapKitMultiPos.mapKit.getMainMap().repaint();
		populatingDates = false;
	}
	
	/**
	 * Mirror of startDatesChanged for the Movement View end date. It uses 23:59 of the chosen day
	 * and rejects ends before startDate or before the first record's day.
	 */
	protected void endDatesChanged()
	{
		populatingDates = true;
		Calendar cal = Calendar.getInstance();
		int day = endDay.getSelectedIndex();
		int month = endMonth.getSelectedIndex();
		int year = years[endYear.getSelectedIndex()];
		
		if(month == Calendar.FEBRUARY) {
			DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days28);
			endDay.setModel(endModel);
			if(day > 27) {
				day = 27;
			}
		} else if (month == Calendar.SEPTEMBER || month == Calendar.APRIL || month == Calendar.JUNE
		    || month == Calendar.NOVEMBER) {
			DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days30);
			endDay.setModel(endModel);
			if(day > 29) {
				day = 29;
			}
		} else {
			DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days31);
			endDay.setModel(endModel);
		}
		endDay.setSelectedIndex(day);
		// End of the chosen day at 23:59; day + 1 turns the zero-based index into the calendar
		// day.
		cal.set(year, month, day + 1, 23, 59);
		endDate = cal.getTime();
		
		Date limit = topLimit;
		if(endDate == null || limit == null) {
			mapKitMultiPos.mapKit.getMainMap().repaint();
			return;
		}

		// startDate is read here without a null check; by this point selectUnit has set it
		// whenever topLimit is set.
		if(endDate.getTime() < startDate.getTime() || endDate.getTime() < bottomLimit.getTime()) {
			String reason = "";
			if(endDate.getTime() < startDate.getTime()) {
				reason = "Invalid, end date is earlier than start date.";
			} else if(endDate.getTime() < bottomLimit.getTime()) {
				reason = "Invalid, end date earlier than first record.";
			}
			JOptionPane.showMessageDialog(null, reason, TR.get("Error"), JOptionPane.ERROR_MESSAGE);

			if(endDateMultiSaved.lastMonth == Calendar.FEBRUARY) {
				DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days28);
				endDay.setModel(endModel);
				if(endDateMultiSaved.lastDay > 27) {
					endDateMultiSaved.lastDay = 27;
				}
			} else if (endDateMultiSaved.lastMonth == Calendar.SEPTEMBER || endDateMultiSaved.lastMonth == Calendar.APRIL
			    || endDateMultiSaved.lastMonth == Calendar.JUNE
			    || endDateMultiSaved.lastMonth == Calendar.NOVEMBER) {
				DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days30);
				endDay.setModel(endModel);
				if(endDateMultiSaved.lastDay > 29) {
					endDateMultiSaved.lastDay = 29;
				}
			} else {
				DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days31);
				endDay.setModel(endModel);
			}

			endDay.setSelectedIndex(endDateMultiSaved.lastDay);
			endMonth.setSelectedIndex(endDateMultiSaved.lastMonth);
			endYear.setSelectedIndex(endDateMultiSaved.lastYear);

			cal.set(years[endDateMultiSaved.lastYear], endDateMultiSaved.lastMonth, endDateMultiSaved.lastDay + 1, 23,
			    59);
			endDate = cal.getTime();
		} else {
			endDateMultiSaved.lastDay = day;
			endDateMultiSaved.lastMonth = month;
			endDateMultiSaved.lastYear = endYear.getSelectedIndex();

			endDate = cal.getTime();
		}

		if(endDate != null) {
			mapKitMultiPos.setEndDate(endDate);
		}
		// The flag is cleared before recentering here, whereas startDatesChanged clears it after
		// the repaint.
		populatingDates = false;
		reevaluateBoundingBoxAndRecenter();
		mapKitMultiPos.mapKit.getMainMap().repaint();
	}

	/**
	 * Builds the Location View start date from its own boxes. The check is done by
	 * mapKit.setStartDate: if it returns false, an error shows and the saved choice is put back.
	 */
	protected void startDatesChangedSingleView()//date spinner
	{
		populatingDates = true;
		Calendar cal = Calendar.getInstance();
		int day = startDaySingle.getSelectedIndex();
		int month = startMonthSingle.getSelectedIndex();
		int year = years[startYearSingle.getSelectedIndex()];

		if(month == Calendar.FEBRUARY) {
			DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days28);
			startDaySingle.setModel(endModel);
			if(day > 27) {
				day = 27;
			}
		} else if (month == Calendar.SEPTEMBER || month == Calendar.APRIL || month == Calendar.JUNE
		    || month == Calendar.NOVEMBER) {
			DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days30);
			startDaySingle.setModel(endModel);
			if(day > 29) {
				day = 29;
			}
		} else {
			DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days31);
			startDaySingle.setModel(endModel);
		}
		startDaySingle.setSelectedIndex(day);
		cal.set(year, month, day + 1, 0, 0);
		
		Date newVal = cal.getTime();
		
		// topLimit is null until selectUnit has found valid lock times, and then only a repaint
		// happens.
		Date limit = topLimit;
		if(newVal == null || limit == null) {// not yet initialized, shortcut null pointer with recenter
			mapKitMultiPos.mapKit.getMainMap().repaint();
			return;
		}

		startDateSingle = newVal;
		if(startDateSingle != null) {
			// The boolean result of setStartDate decides whether the choice is accepted; on
			// acceptance the indexes are saved as the new fallback.
			if(mapKit.setStartDate(startDateSingle)) {
				startDateSingleSaved.lastDay = day;
				startDateSingleSaved.lastMonth = month;
				startDateSingleSaved.lastYear = startYearSingle.getSelectedIndex();
			} else {
				JOptionPane.showMessageDialog(null, "Invalid Date Range, Not Enough Fields Available", TR.get("Error"),
				    JOptionPane.ERROR_MESSAGE);

				if(startDateSingleSaved.lastMonth == Calendar.FEBRUARY) {
					DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days28);
					startDaySingle.setModel(endModel);
					if(startDateSingleSaved.lastDay > 27) {
						startDateSingleSaved.lastDay = 27;
					}
				} else if (startDateSingleSaved.lastMonth == Calendar.SEPTEMBER || startDateSingleSaved.lastMonth == Calendar.APRIL
				    || startDateSingleSaved.lastMonth == Calendar.JUNE
				    || startDateSingleSaved.lastMonth == Calendar.NOVEMBER) {
					DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days30);
					startDaySingle.setModel(endModel);
					if(startDateSingleSaved.lastDay > 29) {
						startDateSingleSaved.lastDay = 29;
					}
				} else {
					DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days31);
					startDaySingle.setModel(endModel);
				}

				startDaySingle.setSelectedIndex(startDateSingleSaved.lastDay);
				startMonthSingle.setSelectedIndex(startDateSingleSaved.lastMonth);
				startYearSingle.setSelectedIndex(startDateSingleSaved.lastYear);

				// The flag is cleared before the restored date is applied to the map; the
				// selections above have already run with it set.
				populatingDates = false;

				cal.set(years[startDateSingleSaved.lastYear], startDateSingleSaved.lastMonth,
				    startDateSingleSaved.lastDay + 1, 0, 0);
				startDateSingle = cal.getTime();
				mapKit.setStartDate(startDateSingle);
			}
			// Limits the slider to the number of positions the map kept after filtering, whether
			// the date was accepted or restored.
			timeSlider.setMaximum(mapKit.filteredLength);
		}
		
		mapKit.mapKit.getMainMap().repaint();
		populatingDates = false;
	}
	
	/**
	 * Location View counterpart for the end date, using 23:59 of the chosen day and
	 * mapKit.setEndDate's result to accept or restore.
	 */
	protected void endDatesChangedSingleView()
	{
		populatingDates = true;
		Calendar cal = Calendar.getInstance();
		int day = endDaySingle.getSelectedIndex();
		int month = endMonthSingle.getSelectedIndex();
		int year = years[endYearSingle.getSelectedIndex()];
		if(month == Calendar.FEBRUARY) {
			DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days28);
			endDaySingle.setModel(endModel);
			if(day > 27) {
				day = 27;
			}
		} else if (month == Calendar.SEPTEMBER || month == Calendar.APRIL || month == Calendar.JUNE
		    || month == Calendar.NOVEMBER) {
			DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days30);
			endDaySingle.setModel(endModel);
			if(day > 29) {
				day = 29;
			}
		} else {
			DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days31);
			endDaySingle.setModel(endModel);
		}
		endDaySingle.setSelectedIndex(day);
		cal.set(year, month, day + 1, 23, 59);
		
		Date newVal = cal.getTime();
		
		// bottomLimit is null until a unit with valid times is selected, and this check returns
		// before anything is stored.
		Date limit = bottomLimit;
		if(newVal == null || limit == null) {// not yet initialized.
			return;
		}
		
		endDateSingle = newVal;
		if(endDateSingle != null) {
			if(mapKit.setEndDate(endDateSingle)) {
				endDateSingleSaved.lastDay = day;
				endDateSingleSaved.lastMonth = month;
				endDateSingleSaved.lastYear = endYearSingle.getSelectedIndex();
			} else {
				JOptionPane.showMessageDialog(null, "Invalid Date Range, Not Enough Fields Available", TR.get("Error"),
				    JOptionPane.ERROR_MESSAGE);

				if(endDateSingleSaved.lastMonth == Calendar.FEBRUARY) {
					DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days28);
					endDaySingle.setModel(endModel);
					if(endDateSingleSaved.lastDay > 27) {
						endDateSingleSaved.lastDay = 27;
					}
				} else if (endDateSingleSaved.lastMonth == Calendar.SEPTEMBER || endDateSingleSaved.lastMonth == Calendar.APRIL
				    || endDateSingleSaved.lastMonth == Calendar.JUNE
				    || endDateSingleSaved.lastMonth == Calendar.NOVEMBER) {
					DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days30);
					endDaySingle.setModel(endModel);
					if(endDateSingleSaved.lastDay > 29) {
						endDateSingleSaved.lastDay = 29;
					}
				} else {
					DefaultComboBoxModel<Integer> endModel = new DefaultComboBoxModel<>(days31);
					endDaySingle.setModel(endModel);
				}

				endDaySingle.setSelectedIndex(endDateSingleSaved.lastDay);
				endMonthSingle.setSelectedIndex(endDateSingleSaved.lastMonth);
				endYearSingle.setSelectedIndex(endDateSingleSaved.lastYear);

				cal.set(years[endDateSingleSaved.lastYear], endDateSingleSaved.lastMonth, endDateSingleSaved.lastDay + 1,
				    23, 59);
				endDateSingle = cal.getTime();
				mapKit.setEndDate(endDateSingle);
			}
			// As with the start date, the slider's range follows the filtered count from the
			// Location View map.
			timeSlider.setMaximum(mapKit.filteredLength);
		}
		
		mapKit.mapKit.getMainMap().repaint();
		populatingDates = false;
	}
	
	/**
	 * Recenters the maps on the positions that fall within the selected
	 * date range, if the number of such positions has changed.
	 */
	private void reevaluateBoundingBoxAndRecenter()
	{
		if(currentUnit != null && currentUnit.history != null
		    && currentUnit.history.positions != null) {
			// A position is in range if its lock time is from startDate through endDate plus one
			// day minus 1 ms. With endDate at 23:59 on a day, this reaches almost 23:59 of the
			// next day.
			List<GpsPosition> positions = new ArrayList<>();

			for(String pos : currentUnit.history.positions) {
				GpsPosition position = GpsPosition.parseInfoDaemonVariable(pos);
				if((startDate == null || position.lockTime >= startDate.getTime())
				    && (endDate == null || position.lockTime <= (endDate.getTime() + DAY_IN_MS) - 1)) {
					positions.add(position);
				}
			}

			// Recenters only when some positions are in range and their count differs from the
			// last recenter. positionsInView is updated first, because recenterMap compares
			// against it.
			if(positions.size() > 0 && positions.size() != positionsInView) {
				positionsInView = positions.size();
				recenterMap(calculateBoundingBox(positions));
			}
		}
	}
	
	public void show()
	{
		window.setVisible(true);
		
	}
	
	public void hide()
	{
		window.setVisible(false);
	}
	
	/**
	 * Takes a newly received history and makes it the selected unit.
	 */
	public void unitHistory(MsgPositionHistory msg)
	{		
			mapKit.unitHistory();
			mapKitMultiPos.unitHistory();
			UnitPositionHistoryDialogUnit myUnit = new UnitPositionHistoryDialogUnit(msg);
			Utilities.reverse(msg.positions);//make first index the oldest

			unitDropdownModel.addElement(myUnit);
			// Selecting the new entry fires the dropdown listener, which calls selectUnit for this
			// unit.
			unitDropdown.setSelectedItem(myUnit);
	}

	/**
	 * Finds the lat/lon box around the positions. Latitude goes in x and width, and longitude goes
	 * in y and height.
	 */
	private BoundingBox calculateBoundingBox(List<GpsPosition> positions)
	{
		BoundingBox box = new BoundingBox();
		if(positions.size() == 0) return box;

		// Starting values lie outside any real coordinate, so the first kept position replaces
		// them.
		double min_x = 10000;
		double min_y = 10000;
		double max_x = -10000;
		double max_y = -10000;
		for(GpsPosition u : positions) {
			double x = u.lat;
			double y = u.lon;
			// Skips entries with latitude or longitude below -500 and the point (0,0); only the
			// kept ones count towards unitsAccountedFor.
			if(x < -500 || y < -500 || (x == 0 && y == 0)) continue;
			min_x = Math.min(x, min_x);
			max_x = Math.max(x, max_x);
			min_y = Math.min(y, min_y);
			max_y = Math.max(y, max_y);
			box.unitsAccountedFor++;
			box.positionsSet.add(new GeoPosition(x, y));
		}
		// With no usable position, the box keeps zero bounds and a count of 0.
		if(box.unitsAccountedFor == 0) return box;
		box.x = min_x;
		box.y = min_y;
		// Example: points at (10,20) and (12,25) give x=10, y=20, width 2 and height 5.
		box.width = max_x - min_x;
		box.height = max_y - min_y;
		return box;
	}
	
	/**
	 * Centres on the middle of the box; for the example box (10,20,2,5) the centre is (11, 22.5).
	 * An empty box gives (0,0) with a count of 0.
	 */
	void recenterMap(final BoundingBox box)
	{
		//recenter on the middle of the bounding box.
		double center_lat = box.x + box.width / 2;
		double center_lon = box.y + box.height / 2;

		final GeoPosition pos = new GeoPosition(center_lat, center_lon);
		// The map calls are queued on the Swing event thread, and positionsInView is read when the
		// task runs, not when it is queued.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				mapKit.recenterMap(box.unitsAccountedFor, pos, box.positionsSet);
				//only recenter map if we do not have filtered any units
				if(positionsInView > 0 && box.unitsAccountedFor == positionsInView) {
					// mapKitMultiPos is recentered only if every in-range position had usable
					// coordinates, because unitsAccountedFor leaves out the skipped ones.
					mapKitMultiPos.recenterMap(box.unitsAccountedFor, pos, box.positionsSet);
				}
			}
		});
	}
	
	/**
	 * Result of calculateBoundingBox: the lower corner and spans in degrees, the number of
	 * positions used, and their points for the maps.
	 */
	private static final class BoundingBox
	{
	public double x;
	public double y;
	public double width;
	public double height;
	int unitsAccountedFor = 0;
	final HashSet<GeoPosition> positionsSet = new HashSet<>();

	@Override
	public String toString()
	{
		return "[" + width + "x" + height + "] @ (" + x + "," + y + ") (" + unitsAccountedFor + " units)";
	}
}

/**
 * Sends each date box event to the handler for its tab and its start or end side, and ignores
 * events while populatingDates is set.
 */
@Override
public void actionPerformed(ActionEvent ev)
{
	Object source = ev.getSource();
	if((source == startDay || source == startMonth
	    || source == startYear) && !populatingDates)
		startDatesChanged();
	if((source == endDay || source == endMonth || source == endYear)
	    && !populatingDates)
		endDatesChanged();
	if((source == startDaySingle || source == startMonthSingle
	    || source == startYearSingle) && !populatingDates)
		startDatesChangedSingleView();
	if((source == endDaySingle || source == endMonthSingle || source == endYearSingle) && !populatingDates)
		endDatesChangedSingleView();
	
}

}
