package com.seltanex.commandcenter;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioSnapshot;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ScenarioEditorWindow
{

	private MsgItsDataSources dataSources;
	private MsgScenarioList.ScenarioMsg activeScenario;
	private final ArrayList<Rule> rules = new ArrayList<>();
	private final ArrayList<Rule> errorRules = new ArrayList<>();
	private Container rulesPane;
	private Container errorRulesPane;
	private JFrame window;
	private JTextArea titleInput;
	private ScenarioSnapshotDialog snapshotDialog;


	public class CalendarDialog extends JDialog {
		
		private ErrorTextPane errorText;
		
		private final JComboBox<String> monthInput = new JComboBox<>(MsgScenarioList.CalendarEntry.MONTHS);
		/**
		 * Field initializers run in textual order, so monthInput must stay declared above this
		 * line; the day list is built for whichever month is initially selected.
		 */
		private final JComboBox<Integer> dateInput = new JComboBox<>(MsgScenarioList.CalendarEntry.getDates((monthInput.getSelectedItem()).toString()));
		private final JComboBox<Integer> yearInput = new JComboBox<>(MsgScenarioList.CalendarEntry.YEARS);
		
		private final JComboBox<String> monthInputStart = new JComboBox<>(MsgScenarioList.CalendarEntry.MONTHS);
		private final JComboBox<String> monthInputEnd = new JComboBox<>(MsgScenarioList.CalendarEntry.MONTHS);
		/**
		 * Same ordering rule: monthInputStart and monthInputEnd must be initialized before these
		 * day lists read them.
		 */
		private final JComboBox<Integer> dateInputStart = new JComboBox<>(MsgScenarioList.CalendarEntry.getDates((monthInputStart.getSelectedItem().toString())));
		private final JComboBox<Integer> dateInputEnd = new JComboBox<>(MsgScenarioList.CalendarEntry.getDates((monthInputEnd.getSelectedItem().toString())));
		private final JComboBox<Integer> yearInputStart = new JComboBox<>(MsgScenarioList.CalendarEntry.YEARS);
		private final JComboBox<Integer> yearInputEnd = new JComboBox<>(MsgScenarioList.CalendarEntry.YEARS);
		JCheckBox cb1 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[0]));
		JCheckBox cb2 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[1]));
		JCheckBox cb3 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[2]));
		JCheckBox cb4 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[3]));
		JCheckBox cb5 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[4]));
		JCheckBox cb6 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[5]));
		JCheckBox cb7 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[6]));
		
		private final JComboBox<String> hourInput = new JComboBox<>(MsgScenarioList.CalendarEntry.HOURS);
		private final JComboBox<String> minuteInput = new JComboBox<>(MsgScenarioList.CalendarEntry.MINUTES);
		private final JComboBox<String> markerInput = new JComboBox<>(MsgScenarioList.CalendarEntry.MARKERS);
		
		private final JComboBox<String> hourStartInput = new JComboBox<>(MsgScenarioList.CalendarEntry.HOURS);
		private final JComboBox<String> minuteStartInput = new JComboBox<>(MsgScenarioList.CalendarEntry.MINUTES);
		private final JComboBox<String> markerStartInput = new JComboBox<>(MsgScenarioList.CalendarEntry.MARKERS);
		
		private final JComboBox<String> hourEndInput = new JComboBox<>(MsgScenarioList.CalendarEntry.HOURS);
		private final JComboBox<String> minuteEndInput = new JComboBox<>(MsgScenarioList.CalendarEntry.MINUTES);
		private final JComboBox<String> markerEndInput = new JComboBox<>(MsgScenarioList.CalendarEntry.MARKERS);
		
		private final JComboBox<String> timeZoneInput = new JComboBox<>(MsgScenarioList.CalendarEntry.TIMEZONES);
		
		CalendarSelections selections;
		
		ButtonGroup dateTypeOptions;
        ButtonGroup timeTypeOptions;
        
        ArrayList<JCheckBox> monthlyCbGroup1;
        ArrayList<JCheckBox> monthlyCbGroup2;

		/**
		 * Validates the dialog, builds colon-joined value strings and, only if every check passes,
		 * closes the dialog and stores the result on cmp. Each failing check overwrites error, so
		 * only the last failure is shown, and a time error hides a date error.
		 */
		public void setSelections(JPanel selectionsLabelPanel, CalendarSourceComponent cmp, Rule rule, Box box)
		{
			
			
			String newDateType = getSelectedButtonText(dateTypeOptions);
			String newTimeType = getSelectedButtonText(timeTypeOptions);
			
			boolean checksPass = true;
			String error = "";
			
			String newDateValues = "";
			String newTimeValues = "";
			String newStartTimeValues = "";
			String newStopTimeValues = "";
			
			if (newDateType != null) {
			
				switch (newDateType) {
					case "Single Date":
						newDateValues = monthInput.getSelectedItem() + ":" + dateInput.getSelectedItem() + ":" + yearInput.getSelectedItem();
					break;
					case "Range of Dates":
						newDateValues = monthInputStart.getSelectedItem() + ":" + dateInputStart.getSelectedItem() + ":" + yearInputStart.getSelectedItem() + ":"
							+ monthInputEnd.getSelectedItem() + ":" + dateInputEnd.getSelectedItem() + ":" + yearInputEnd.getSelectedItem();
						
						// Before adding dates, make sure they are set in a logical fashion
							Calendar startDate = Calendar.getInstance();
							// The selected index is used as Calendar.MONTH, which counts from 0.
							startDate.set(Calendar.MONTH, monthInputStart.getSelectedIndex());
							startDate.set(Calendar.DATE, Integer.parseInt(dateInputStart.getSelectedItem().toString()));
							startDate.set(Calendar.YEAR, Integer.parseInt(yearInputStart.getSelectedItem().toString()));
							Calendar endDate = Calendar.getInstance();
							endDate.set(Calendar.MONTH, monthInputEnd.getSelectedIndex());
							endDate.set(Calendar.DATE, Integer.parseInt(dateInputEnd.getSelectedItem().toString()));
							endDate.set(Calendar.YEAR, Integer.parseInt(yearInputEnd.getSelectedItem().toString()));
							// Equal dates fail too, because before() is strict.
							if (!startDate.before(endDate)) {
								error = "The start date must be sooner than the end date.";
								checksPass = false;
							}
						
					break;
					case "Weekly":
						// Seven true/false flags in cb1..cb7 order; setCurrentSelections reads
						// them back by position.
						newDateValues = cb1.isSelected() + ":" + cb2.isSelected() + ":" + cb3.isSelected() + ":"
									 + cb4.isSelected() + ":" + cb5.isSelected() + ":" + cb6.isSelected() + ":" + cb7.isSelected();
						if (cb1.isSelected() != true && cb2.isSelected() != true && cb3.isSelected() != true && cb4.isSelected() != true && cb5.isSelected() != true && cb6.isSelected() != true && cb7.isSelected() != true) {
							error = "Select at least one day in the weekly category.";
							checksPass = false;
						}
					break;
					case "Monthly, Specific Dates":
						boolean selectionMade = false;
						StringBuilder sb = new StringBuilder();
						for (JCheckBox cb : monthlyCbGroup1) {
							if (cb.isSelected()) {
								selectionMade = true;
								// Saved from the checkbox text, but reload matches the checkbox
								// name with its first two characters dropped, so the two must
								// agree. Every entry is followed by ':', e.g. "1:15:"; split()
								// drops the trailing empty field.
								sb.append(cb.getText());
								sb.append(":");
							}
						}
						if (selectionMade) {
							newDateValues = sb.toString();
						} else {
							error = "Add at least one date in the monthly category.";
							checksPass = false;
						}
					break;
					case "Monthly, Specific Days":
						selectionMade = false;
						sb = new StringBuilder();
						for (JCheckBox cb : monthlyCbGroup2) {
							if (cb.isSelected()) {
								selectionMade = true;
								// Saved from the checkbox name, and reload compares against the
								// full name.
								sb.append(cb.getName());
								sb.append(":");
							}
						}
						if (selectionMade) {
							newDateValues = sb.toString();
						} else {
							error = "Add at least one date in the monthly category.";
							checksPass = false;
						}
					break;
					// Daily carries no date values, so newDateValues stays "".
					case "Daily":
						
					break;
					default:
						
					
				}
			} else {
				error = "Please select a schedule date.";
				checksPass = false;
			}
			
			if (newTimeType != null) {
			
				switch (newTimeType) {
					case "At":
						newTimeValues = hourInput.getSelectedItem() + ":" + minuteInput.getSelectedItem() + ":" + markerInput.getSelectedItem() + ":" + timeZoneInput.getSelectedItem();
					break;
					case "From":
						// The single timeZoneInput is appended to both start and stop; on reload
						// the zone is taken from the stop values.
						newStartTimeValues = hourStartInput.getSelectedItem() + ":" + minuteStartInput.getSelectedItem() + ":" + markerStartInput.getSelectedItem() + ":" + timeZoneInput.getSelectedItem();
						newStopTimeValues = hourEndInput.getSelectedItem() + ":" + minuteEndInput.getSelectedItem() + ":" + markerEndInput.getSelectedItem() + ":" + timeZoneInput.getSelectedItem();
						
						// Convert the 12-hour selections to 24-hour times for comparison
						String startHour24 = hourStartInput.getSelectedItem().toString();
						if (markerStartInput.getSelectedItem().equals("PM")) {
							int v = Integer.parseInt(startHour24);
							startHour24 = (v % 12 + 12) + "";
						}
						if (startHour24.length() < 2) {
							startHour24 = "0" + startHour24;
						}
						if (startHour24.equals("12") && markerStartInput.getSelectedItem().equals("AM")) {
							startHour24 = "00";
						}
						String startTime24h = startHour24 + ":" + minuteStartInput.getSelectedItem();
						
						LocalTime startTime = LocalTime.parse(startTime24h);
						
						String endHour24 = hourEndInput.getSelectedItem().toString();
						if (markerEndInput.getSelectedItem().equals("PM")) {
							int v = Integer.parseInt(endHour24);
							endHour24 = (v % 12 + 12) + "";
						}
						if (endHour24.length() < 2) {
							endHour24 = "0" + endHour24;
						}
						if (endHour24.equals("12") && markerEndInput.getSelectedItem().equals("AM")) {
							endHour24 = "00";
						}
						String endTime24h = endHour24 + ":" + minuteEndInput.getSelectedItem();
						
						LocalTime endTime = LocalTime.parse(endTime24h);
						
						// A start that is not before the end is treated as a range that rolls over
						// midnight and is only logged, not rejected; equal times take this path
						// too.
						if (!startTime.isBefore(endTime)) {
							Log.info("ScenarioEditorWindow", "The end time is earlier than the start time, Time Roll-over to the next day");
						}
						
					break;
					default:
						
				}
			} else {
				error = "Please select a schedule time.";
				checksPass = false;
			}
			
			if (checksPass){
				
				CalendarDialog.this.dispose();
				
				cmp.selections = new CalendarSelections(newDateType, newDateValues, newTimeType, newTimeValues, newStartTimeValues, newStopTimeValues);
				// The label gets its own CalendarSelections instance with the same values as
				// cmp.selections.
				updateSelectionsLabel(selectionsLabelPanel, new CalendarSelections(newDateType, newDateValues, newTimeType, newTimeValues, newStartTimeValues, newStopTimeValues), rule, box, cmp);
				
			} else {
				errorText.setErrorText(errorText, error);
				errorText.revalidate();
				errorText.repaint();
			}
			
		}
		
		/**
		 * Returns null when no button in the group is selected; setSelections turns that into an
		 * error message.
		 */
		public String getSelectedButtonText(ButtonGroup buttonGroup) {
			Enumeration<AbstractButton> buttons = buttonGroup.getElements();
			while (buttons.hasMoreElements()) {
				AbstractButton button = buttons.nextElement();
				if (button.isSelected()) {
					return button.getText();
				}
			}
			return null;
		}
		
		/**
		 * Matches by button text; if no text matches, the current selection is left unchanged. The
		 * ButtonGroup clears the previous selection.
		 */
		public void setSelectedDateButton ( String type) {
			Enumeration<AbstractButton> buttons = dateTypeOptions.getElements();
			while (buttons.hasMoreElements()) {
				AbstractButton button = buttons.nextElement();
				if (button.getText().equals(type)) {
					button.setSelected(true);
				}
			}
		}
		
		public void setSelectedTimeButton ( String type) {
			Enumeration<AbstractButton> buttons = timeTypeOptions.getElements();
			while (buttons.hasMoreElements()) {
				AbstractButton button = buttons.nextElement();
				if (button.getText().equals(type)) {
					button.setSelected(true);
				}
			}
		}
		
		/**
		 * dateType and timeType must not be null, because a switch on a null String throws
		 * NullPointerException. Values without ':' become a one-element array, so Daily and single
		 * entries still go through the same path.
		 */
		private void setCurrentSelections(CalendarSelections selections) {
			setSelectedDateButton(selections.dateType);
			setSelectedTimeButton(selections.timeType);
			String dv[];
			if (selections.dateValues != null && selections.dateValues.contains(":")) {
				dv = selections.dateValues.split(":");
			} else {
				dv = new String[] {
					selections.dateValues
				};
			}
			switch (selections.dateType) {
				case "Single Date":
					monthInput.setSelectedItem(dv[0]);
					dateInput.setSelectedItem(Integer.parseInt(dv[1]));
					yearInput.setSelectedItem(dv[2]);
				break;
				case "Range of Dates":
					monthInputStart.setSelectedItem(dv[0]);
					dateInputStart.setSelectedItem(Integer.parseInt(dv[1]));
					yearInputStart.setSelectedItem(dv[2]);
					monthInputEnd.setSelectedItem(dv[3]);
					dateInputEnd.setSelectedItem(Integer.parseInt(dv[4]));
					yearInputEnd.setSelectedItem(dv[5]);
				break;
				case "Weekly":
					cb1.setSelected(Boolean.parseBoolean(dv[0]));
					cb2.setSelected(Boolean.parseBoolean(dv[1]));
					cb3.setSelected(Boolean.parseBoolean(dv[2]));
					cb4.setSelected(Boolean.parseBoolean(dv[3]));						
					cb5.setSelected(Boolean.parseBoolean(dv[4]));
					cb6.setSelected(Boolean.parseBoolean(dv[5]));
					cb7.setSelected(Boolean.parseBoolean(dv[6]));
				break;
				case "Monthly, Specific Dates":
					for (String date : dv) {
						for (JCheckBox cb : monthlyCbGroup1) {
							if (date.equals(cb.getName().substring(2, cb.getName().length()))) {
								cb.setSelected(true);
							}
						}
					}
				break;
				case "Monthly, Specific Days":
					for (String date : dv) {
						for (JCheckBox cb : monthlyCbGroup2) {
							if (date.equals(cb.getName())) {
								cb.setSelected(true);
							}
						}
					}
				break;
				case "Daily":

				break;
				default:

				
			}
			
			switch (selections.timeType) {
				case "At":
					String timeValues[] = selections.timeValues.split(":");
					hourInput.setSelectedItem(timeValues[0]);
					minuteInput.setSelectedItem(timeValues[1]);
					markerInput.setSelectedItem(timeValues[2]);
					timeZoneInput.setSelectedItem(timeValues[3]);
				break;
				case "From":
					String startTimeValues[] = selections.startTimeValues.split(":");
					hourStartInput.setSelectedItem(startTimeValues[0]);
					minuteStartInput.setSelectedItem(startTimeValues[1]);
					markerStartInput.setSelectedItem(startTimeValues[2]);
					String stopTimeValues[] = selections.stopTimeValues.split(":");
					hourEndInput.setSelectedItem(stopTimeValues[0]);
					minuteEndInput.setSelectedItem(stopTimeValues[1]);
					markerEndInput.setSelectedItem(stopTimeValues[2]);
					timeZoneInput.setSelectedItem(stopTimeValues[3]);
				break;
				default:
		
			}
		}
		
		/**
		 * Does nothing when the condition has no calendar part.
		 */
		public void setValues( MsgScenarioList.ScenarioCondition values) {
			if (values.cal != null) {
				setCurrentSelections(new CalendarSelections(values.cal.dateType, values.cal.dateValues, values.cal.timeType, values.cal.time, values.cal.startTime, values.cal.stopTime));
			}
		}

	}
	
	/**
	 * Holds the colon-joined strings built by setSelections. timeValues is used only for "At", and
	 * startTimeValues and stopTimeValues only for "From".
	 */
	public class CalendarSelections {
		
		String dateType;
		String dateValues;
		
		String timeType;
		String timeValues;
		String startTimeValues;
		String stopTimeValues;
		
		public CalendarSelections(String dateType, String dateValues, String timeType, String timeValues, String startTimeValues, String stopTimeValues) {
			super();
			this.dateType = dateType;
			this.dateValues = dateValues;
			this.timeType = timeType;
			this.timeValues = timeValues;
			this.startTimeValues = startTimeValues;
			this.stopTimeValues = stopTimeValues;
		}
		
	}
	
	
	
	private class ItemChangeListener implements ItemListener
	{

		Rule rule;
		Box box;
		JComponent cmp;
		MsgScenarioList.ScenarioAction act;

		ItemChangeListener(SourceComponent cmp, Rule rule, Box box) {
			this.rule = rule;
			this.box = box;
			this.cmp = cmp;
		}

		ItemChangeListener(MsgScenarioList.ScenarioAction act, ActionComponent cmp, Rule rule, Box box) {
			this.rule = rule;
			this.box = box;
			this.cmp = cmp;
			this.act = act;
		}

		@Override
		public void itemStateChanged(ItemEvent event) {
			// Only SELECTED is handled, because a combo box also fires DESELECTED for the item it
			// replaces.
			if (event.getStateChange() == ItemEvent.SELECTED) {
				Object item = event.getItem();
				// The position is read before the old component is removed, so the replacement
				// goes into the same slot.
				int pos = getIndexOfComponent(cmp, box);

				if (act == null) {

					// A changed source always rebuilds the component.
					deleteSource((SourceComponent) cmp, rule, box);

					rule.addSource(Collections.singletonList((MsgItsDataSources.ItsSource) item), pos);
				} else if (act.type != ((MsgScenarioList.ScenarioAction) item).type) {

					deleteAction((ActionComponent) cmp, rule, box);

					rule.addAction((MsgScenarioList.ScenarioAction) item, pos);
				} else {
					((ActionComponent) cmp).changeAction((MsgScenarioList.ScenarioAction) item);
					validateRules(false);
				}

			}

		}

	}


	/**
	 * Returns 0 when cmp is not in box, so a replacement then goes to the top.
	 */
	private int getIndexOfComponent(JComponent cmp, Box box) {
		Component cmps[] = box.getComponents();
		for (int i = 0; i < cmps.length; i++) {
			if ((JComponent) cmps[i] == cmp) return i;
		}
		return 0;
	}

	/**
	 * The maximum size keeps the preferred height but allows a width of 10000, so a box layout
	 * stretches the component horizontally only.
	 */
	private void fixHeight(JComponent c) {
		Dimension d = c.getPreferredSize();
		d.width = 10000;
		c.setMaximumSize(d);
	}

	/**
	 * The reply arrives later through acceptSnapshots. Failures are only logged.
	 */
	private void loadSnapshots() {

		try {

			MsgScenarioSnapshot myQuery = new MsgScenarioSnapshot();
			myQuery.queryScenarioID = activeScenario.scenarioID;
			
			CommandCenter.sendControlMessage( myQuery );
			
		} catch( Error | Exception e ) {
			Log.error("ScenarioEditorWindow", "Failed to request scenario snapshots");
		}

	}

	/**
	 * A reply carrying queryScenarioID opens a new dialog and replaces the previous reference. A
	 * reply carrying querySnapshotId loads that snapshot into the open dialog and is ignored when
	 * no dialog exists. queryScenarioID is checked first.
	 */
	public void acceptSnapshots( MsgScenarioSnapshot snapshots ) {
		
		try {

			if ( snapshots.queryScenarioID != null ) {

				snapshotDialog = new ScenarioSnapshotDialog( this, dataSources );

				snapshotDialog.acceptScenario( activeScenario, null );
				snapshotDialog.acceptSnapshots( snapshots );

			} else if ( snapshotDialog != null && snapshots.querySnapshotId != null ) {

				snapshotDialog.acceptScenario( snapshots.snapshot.scenario, snapshots.snapshot );

			}

		} catch( Error | Exception e ) {
			Log.error("ScenarioEditorWindow", "Failed to request scenario snapshots: ", e);
		}

	}

	public void loadScenarioSnapshot( MsgScenarioList.ScenarioMsg scenario ) {

		// Both panes and both lists are cleared before rebuilding, so rules from the previous
		// scenario do not remain.
		activeScenario = scenario;

		titleInput.setText( scenario.title );

		errorRulesPane.removeAll();
		rulesPane.removeAll();

		rules.clear();
		errorRules.clear();


		for ( MsgScenarioList.ScenarioRule rule : scenario.rules ) {

			// Rules with errorActions go to errorScenario; all other rules are added to rules and
			// rulesPane.
			if ( rule.errorActions != null ) {
				errorScenario( rule );
			} else {
				Rule r = new Rule( rule );
				rules.add( r );
				rulesPane.add( r );
			}

		}

		// Revalidate so the layout reflects removeAll and add, then repaint.
		rulesPane.revalidate();
		errorRulesPane.revalidate();
		
		rulesPane.repaint();
		errorRulesPane.repaint();

	}

	private void saveSnapshot() {

		try {

			JLabel label = new JLabel("<html>Please enter a snapshot name/description. <br/><br/>Please note: Local changes made in this window<br/>will not be saved, only the original state of <br/>the scenario. Please save your local edits to <br/>take a snapshot of the latest stored scenario.<br/><br/></html>");

			JTextField name = new JTextField();
			JTextField description = new JTextField();
			Object[] message = { label, "Name:", name, "Description:", description };

			int option = JOptionPane.showConfirmDialog(window, message, "Enter all your values", JOptionPane.OK_CANCEL_OPTION);
			// Sends only on OK; empty name and description are passed through as typed.
			if (option == JOptionPane.OK_OPTION) {

				MsgScenarioSnapshot myQuery = new MsgScenarioSnapshot();
				// The snapshot is taken by scenario ID, so it captures the stored scenario, not
				// unsaved edits in this window.
				myQuery.takeSnapshotOfScenarioId = activeScenario.scenarioID;
				myQuery.takeSnapshotName = name.getText();
				myQuery.takeSnaptshotDescription = description.getText();
				
				CommandCenter.sendControlMessage(myQuery);

			}

		} catch( Error | Exception e ) {
			Log.error("ScenarioEditorWindow", "Failed to request scenario snapshots");
		}

	}

	private void alert(String text) {
		JOptionPane.showMessageDialog(window, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
	}

	private static void rationalize(JComponent c) {
		setWidth(c, 10000);
	}

	/**
	 * Never lowers the maximum width below the preferred width.
	 */
	private static void setWidth(JComponent c, int w) {
		Dimension d = c.getPreferredSize();
		d.width = Math.max(d.width, w);
		c.setMaximumSize(d);
	}
}
