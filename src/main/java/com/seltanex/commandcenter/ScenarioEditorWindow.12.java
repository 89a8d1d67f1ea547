package com.seltanex.commandcenter;

import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Hosts the calendar dialog and its helper types. The inner classes are non-static, so each
 * instance belongs to an enclosing ScenarioEditorWindow.
 */
public class ScenarioEditorWindow {

	DefaultComboBoxModel<String>				model						= new DefaultComboBoxModel<>();
	
	
/**
 * Holds the six strings that describe an earlier calendar choice. The dialog uses them to prefill
 * its controls. A null instance means there is nothing to prefill.
 */
public class CalendarSelections{
String dateType;
String dateValues;
String timeType;
String timeValues;

String startTimeValues;
String stopTimeValues;

public CalendarSelections(String dateType, String dateValues, String timeType, String timeValues, String startTimeValues, String stopTimeValues){
	this.dateType = dateType;
	this.dateValues = dateValues;
	this.timeType = timeType;
	this.timeValues = timeValues;
	this.startTimeValues = startTimeValues;
	this.stopTimeValues = stopTimeValues;
}
}
	/**
	 * Text pane for the error messages shown at the top of the calendar dialog.
	 */
	public class ErrorTextPane extends JTextPane {
		private static final long serialVersionUID = 1L;


	    /**
	     * Styles and fills the pane passed in as tp, not necessarily this one. Attributes are
	     * applied before the text is set.
	     */
	    public void setErrorText(JTextPane tp, String msg) {
	        StyleContext sc = StyleContext.getDefaultStyleContext();
	        AttributeSet attr = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, Color.RED);

	        attr = sc.addAttribute(attr, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED);
	    
	        tp.setCharacterAttributes(attr, true);
	        tp.setText(msg);
	    }

	}
			/**
			 * Modal dialog for picking a schedule type and a time. It writes the result back
			 * through setSelections when OK is pressed.
			 */
			public class CalendarDialog extends JDialog{
				private static final long serialVersionUID = 1L;
				
				private	ErrorTextPane errorText;
				JPanel p;
				Rule rule;
				Box box;
				CalendarSelections selections;
				
				private final JComboBox<String> monthInput = new JComboBox<>(MsgScenarioList.CalendarEntry.MONTHS);
				/**
				 * Field initializers run in declaration order, so monthInput must be declared
				 * above this line. The day list starts out matching the month shown first.
				 */
				private final JComboBox<Integer> dateInput = new JComboBox<>(MsgScenarioList.CalendarEntry.getDates(monthInput.getSelectedItem().toString()));
				private final JComboBox<Integer> yearInput = new JComboBox<>(MsgScenarioList.CalendarEntry.YEARS);
				
				private final JComboBox<String> monthInputStart = new JComboBox<>(MsgScenarioList.CalendarEntry.MONTHS);
				private final JComboBox<String> monthInputEnd = new JComboBox<>(MsgScenarioList.CalendarEntry.MONTHS);
				/**
				 * Same ordering rule: each start or end month box must be declared before the day
				 * box that reads its first selection.
				 */
				private final JComboBox<Integer> dateInputStart = new JComboBox<>(MsgScenarioList.CalendarEntry.getDates(monthInputStart.getSelectedItem().toString()));
				private final JComboBox<Integer> dateInputEnd = new JComboBox<>(MsgScenarioList.CalendarEntry.getDates(monthInputEnd.getSelectedItem().toString()));
				private final JComboBox<Integer> yearInputStart = new JComboBox<>(MsgScenarioList.CalendarEntry.YEARS);
				private final JComboBox<Integer> yearInputEnd = new JComboBox<>(MsgScenarioList.CalendarEntry.YEARS);
				JCheckBox cb1 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[0]));
				JCheckBox cb2 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[1]));
				JCheckBox cb3 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[2]));
				JCheckBox cb4 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[3]));
				JCheckBox cb5 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[4]));
				JCheckBox cb6 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[5]));
				JCheckBox cb7 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[6]));
				private final JComboBox<String> datesInput = new JComboBox<>(MsgScenarioList.CalendarEntry.DATES2);
				ArrayList<JCheckBox> monthlyCbGroup1;
				ArrayList<JCheckBox> monthlyCbGroup2;
				private final ArrayList<String> datesList = new ArrayList<>();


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
				private final JLabel rolloverNotice = new JLabel(TR.get("Earlier end times roll over midnight to the next day."));

				ButtonGroup dateTypeOptions;
				ButtonGroup timeTypeOptions;
				
				public CalendarDialog(Rule rule, Box box, CalendarSelections selections,JPanel selectionsLabel , CalendarSourceComponent cmp){
				
					// The dialog is modal and has no owner frame. Because setVisible(true) is
					// called at the end of this constructor, the constructor does not return until
					// the dialog is closed.
					super((Frame)null, true);
					// Window enforces its minimum size, so pack() below cannot shrink the dialog
					// under 600x600.
					setMinimumSize(new Dimension(600,600));
					this.rule = rule;
					this.box  = box;
					this.selections = selections;
					p = new JPanel();
					
					// The whole layout has to exist before pack() measures it.
					createGUI(rule, box,selectionsLabel,cmp);
		
		
					pack();
					setLocationRelativeTo(null);
					setVisible(true);
				}
				
				/**
				 * Builds the dialog top to bottom in the order of the add calls: error pane, data
				 * entry panel, then the button bar.
				 */
				private void createGUI(Rule rule, Box box,JPanel selectionsLabel, CalendarSourceComponent cmp) {
					{
						Box c = Box.createVerticalBox();
						// JDialog.add forwards to the content pane, so the later add calls stack
						// into this vertical box.
						setContentPane(c);
				
					errorText = new ErrorTextPane();

					errorText.setEditable(false);
					errorText.setVisible(true);
					errorText.setMaximumSize(new Dimension(800,128));
					
					add(errorText);
					// Data entry area
		
					p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
					add(p);


					// Each month change replaces the day model with that month's dates, so the
					// chosen day is not carried over. The listener fires for both deselect and
					// select events, so the model is rebuilt twice per change.
					monthInput.addItemListener(new ItemListener() {
					    public void itemStateChanged(ItemEvent e) {
					        DefaultComboBoxModel<Integer> model = new DefaultComboBoxModel<>(MsgScenarioList.CalendarEntry.getDates(monthInput.getSelectedItem().toString()));
					        dateInput.setModel(model);
					    }
					});
					
					monthInputStart.addItemListener(new ItemListener() {
					    public void itemStateChanged(ItemEvent e) {
					        DefaultComboBoxModel<Integer> model = new DefaultComboBoxModel<>(MsgScenarioList.CalendarEntry.getDates(monthInputStart.getSelectedItem().toString()));
					        dateInputStart.setModel(model);
					    }
					});
					
					monthInputEnd.addItemListener(new ItemListener() {
					    public void itemStateChanged(ItemEvent e) {
					        DefaultComboBoxModel<Integer> model = new DefaultComboBoxModel<>(MsgScenarioList.CalendarEntry.getDates(monthInputEnd.getSelectedItem().toString()));
					        dateInputEnd.setModel(model);
					    }
					});
	
					// This must run before setCurrentSelections, because it creates the button
					// groups and checkbox lists that the selections are applied to.
					setDateComponents(rule, box);
					if(selections != null) {
					setCurrentSelections(selections);
					}
				
	
					Box bar = Box.createHorizontalBox();
					c.add(bar);
					SmartzoneGuiConstants.JButtonNegativeAction button = new SmartzoneGuiConstants.JButtonNegativeAction("Cancel", SmartzoneGuiConstants.buttonLarge);
					bar.add(button);
					button.addActionListener(new ActionListener() {
	
						@Override
						public void actionPerformed(ActionEvent arg0) {
							// Cancel closes the dialog without calling setSelections, so nothing
							// is written back.
							dispose();
						}
						
					});
					bar.add(Box.createHorizontalGlue());
					SmartzoneGuiConstants.JButtonNormal okButton = new SmartzoneGuiConstants.JButtonNormal("OK", SmartzoneGuiConstants.buttonLarge);
					bar.add(okButton);
					okButton.addActionListener(a -> {

						setSelections(selectionsLabel, cmp, rule, box);
					});

				}



				}
				
				private void setDateComponents(Rule rule, Box box) {
					// The panel is cleared first so that a repeated call does not add a second
					// copy of every row.
					p.removeAll();
		
					Box line;
					
					// Date/Time Type button group.
					dateTypeOptions = new ButtonGroup();
					JRadioButton b;
					// A ButtonGroup allows at most one selected button. No button in either group
					// is selected when it is created.
					timeTypeOptions = new ButtonGroup();
		
					// Both lists are replaced on every call, so they only ever hold the checkboxes
					// from the latest build.
					monthlyCbGroup1 = new ArrayList<>();
					monthlyCbGroup2 = new ArrayList<>();
					
					line = Box.createHorizontalBox();
					p.add(line);

					line.add(new JLabel(TR.get("  Select one of the schedule types")));
					line.add(Box.createHorizontalGlue());
		
		
					// Panel holding the schedule type choices.
					JPanel schedulePanel = new JPanel();
					schedulePanel.setBorder(
		
					        BorderFactory.createCompoundBorder(
		
					        		BorderFactory.createEmptyBorder(2,2,2,2),
		
					        		BorderFactory.createLoweredBevelBorder()
		
					        )
		
						);
					schedulePanel.setLayout(new BoxLayout(schedulePanel, BoxLayout.PAGE_AXIS));
					p.add(schedulePanel);
					
					// Single Date
					JPanel cell = new JPanel();
					cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS));
					schedulePanel.add(cell);
					b = new JRadioButton("Single Date");
					dateTypeOptions.add(b);
					cell.add(b);
					cell.add(Box.createHorizontalGlue());
					line = Box.createHorizontalBox();
					line.setBackground(SmartzoneGuiConstants.clean);
					
					fixHeight(monthInput);
					line.add(monthInput);

					fixHeight(dateInput);
					line.add(dateInput);
		
					fixHeight(yearInput);
					line.add(yearInput);

					cell.add(line);
					cell.add(Box.createHorizontalStrut(4));
		
					
					// Range of dates
					
					cell = new JPanel();
					cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS));
					schedulePanel.add(cell);
					b = new JRadioButton("Range of Dates");
					dateTypeOptions.add(b);
					cell.add(b);
					cell.add(Box.createHorizontalGlue());
					line = Box.createHorizontalBox();
					line.setBackground(SmartzoneGuiConstants.clean);
					fixHeight(monthInputStart);
					line.add(monthInputStart);
		
					fixHeight(dateInputStart);
					line.add(dateInputStart);
		
					fixHeight(yearInputStart);
					line.add(yearInputStart);
						line.add(new JLabel(TR.get(" - ") + " "));
					fixHeight(monthInputEnd);
					line.add(monthInputEnd);
		
					fixHeight(dateInputEnd);
					line.add(dateInputEnd);
		
					fixHeight(yearInputEnd);
					line.add(yearInputEnd);
		
					cell.add(line);
					cell.add(Box.createHorizontalStrut(4));

					// Daily
					cell = new JPanel();
					cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS));
					schedulePanel.add(cell);
					b = new JRadioButton("Daily");
					dateTypeOptions.add(b);
					cell.add(b);
					cell.add(Box.createHorizontalGlue());
					
					// Weekly
					cell = new JPanel();
					cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS));
					schedulePanel.add(cell);
					b = new JRadioButton("Weekly");
					dateTypeOptions.add(b);
					cell.add(b);
					cell.add(Box.createHorizontalGlue());
					
					line = Box.createHorizontalBox();
					line.setBackground(SmartzoneGuiConstants.clean);
					

					
					line.add(cb1);
					line.add(cb2);
					line.add(cb3);
					line.add(cb4);
					line.add(cb5);
					line.add(cb6);
					line.add(cb7);
					
					
					cell.add(line);
					cell.add(Box.createHorizontalStrut(4));
					
					// Monthly
					JPanel holder = new JPanel();
					holder.setLayout(new BoxLayout(holder, BoxLayout.PAGE_AXIS));
					schedulePanel.add(holder);
					cell = new JPanel();
					cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS));
					holder.add(Box.createVerticalStrut(4));
					holder.add(cell);
					holder.add(Box.createVerticalStrut(4));
		
					b = new JRadioButton("Monthly, Specific Dates");
					dateTypeOptions.add(b);
					cell.add(b);

					
					JPanel panel = new JPanel();
					panel.setBackground(SmartzoneGuiConstants.clean);
					// A 5x7 grid gives 35 cells for the DATES31 boxes.
					panel.setLayout(new GridLayout(5, 7));
					panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
					
					cell.add(Box.createHorizontalGlue());
					cell.add(panel);
					cell.add(Box.createHorizontalStrut(4));
					
					for (int i = 0; i < MsgScenarioList.CalendarEntry.DATES31.length; i++) {
						JCheckBox cb = new JCheckBox(MsgScenarioList.CalendarEntry.DATES31[i] + "");
						// The name, "d-" followed by the entry's text, identifies each date box.
						// The visible label cannot be used for this.
						cb.setName("d-" + MsgScenarioList.CalendarEntry.DATES31[i]);
						monthlyCbGroup1.add(cb);
			            panel.add(cb);
			        }
					
					holder = new JPanel();
					holder.setLayout(new BoxLayout(holder, BoxLayout.PAGE_AXIS));
					schedulePanel.add(holder);
					cell = new JPanel();
					cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS));
					holder.add(Box.createVerticalStrut(4));
					holder.add(cell);
					holder.add(Box.createVerticalStrut(4));

					
					b = new JRadioButton("Monthly, Specific Days");
					dateTypeOptions.add(b);
					cell.add(b);
					
					panel = new JPanel();
					panel.setBackground(SmartzoneGuiConstants.clean);
					// 48 cells: one header row and five week rows, each with a label column and
					// seven weekday columns.
					panel.setLayout(new GridLayout(6, 8));
					panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
					
					cell.add(Box.createHorizontalGlue());
					cell.add(panel);
					cell.add(Box.createHorizontalStrut(4));
					

					int day = 1;
					int num = 0;
 
					
					// 6x8 grid: a header row of weekday names, then one row per week of the
					// month, each starting with its ordinal label; boxes are named "week-day".
					for (int i = 0; i < 48; i++) {
						if (i == 0) {
							panel.add(new JLabel(""));
							continue;
						} else if (i < 8) {
							panel.add(new JLabel(MsgScenarioList.CalendarEntry.DAYS[i - 1]));
							continue;
						} else if (i % 8 == 0) {
							// Each week row restarts the weekday counter, so the boxes of every
							// row are numbered 1 to 7.
							day = 1;
							if (i == 8) {
								panel.add(new JLabel("1st"));
								num = 1;
							} else if (i == 16) {
								panel.add(new JLabel("2nd"));
								num = 2;
							} else if (i == 24) {
								panel.add(new JLabel("3rd"));
								num = 3;
							} else if (i == 32) {
								panel.add(new JLabel("4th"));
								num = 4;
							} else if (i == 40) {
								panel.add(new JLabel("5th"));
								num = 5;
							}
						} else {
							JCheckBox cb = new JCheckBox();
							// Example: i = 19 falls in the row labelled "2nd" (num = 2) as its
							// third box, so the name is "2-3".
							cb.setName(num + "-" + day);
							day++;
							monthlyCbGroup2.add(cb);
							panel.add(cb);
						}

					}
					
					p.add(Box.createVerticalStrut(32));

					
					line = Box.createHorizontalBox();
					p.add(line);
					line.add(new JLabel(TR.get("  Select a time or timeframe")));
					line.add(Box.createHorizontalGlue());

					// Panel holding the time choices.
					JPanel timePanel = new JPanel();
					timePanel.setBorder(
		
					        BorderFactory.createCompoundBorder(
		
					        		BorderFactory.createEmptyBorder(2,2,2,2),
		
					        		BorderFactory.createLoweredBevelBorder()
		
					        )
		
						);
					// Four rows: At, From, the rollover notice with the time zone box, and All
					// Day.
					timePanel.setLayout(new GridLayout(4,1));
					p.add(timePanel);
					
					// At some time.
					
					cell = new JPanel();
					cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS));
					timePanel.add(cell);
		
					b = new JRadioButton("At");
					timeTypeOptions.add(b);
					cell.add(b);
					line = Box.createHorizontalBox();
					cell.add(line);
					line.add(Box.createHorizontalGlue());

					fixHeight(hourInput);
					line.add(hourInput);
		
					line.add(new JLabel(" : "));
		
					fixHeight(minuteInput);
					line.add(minuteInput);
		
					fixHeight(markerInput);
					line.add(markerInput);
					fixHeight(timeZoneInput);
					line.add(timeZoneInput);
					// The selected value only changes if this exact string is one of the TIMEZONES
					// entries.
					timeZoneInput.setSelectedItem("US/Eastern");

		
					// Time range.
					
					cell = new JPanel();
					cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS));
					timePanel.add(cell);
		
					b = new JRadioButton("From");
					timeTypeOptions.add(b);
					cell.add(b);
					line = Box.createHorizontalBox();
					cell.add(line);
					line.add(Box.createHorizontalGlue());
					fixHeight(hourStartInput);
					line.add(hourStartInput);
		
					line.add(new JLabel(" : "));
			
					fixHeight(minuteStartInput);
					line.add(minuteStartInput);
		
					fixHeight(markerStartInput);
					line.add(markerStartInput);
		
					line.add(new JLabel(" to "));
		
					fixHeight(hourEndInput);
					line.add(hourEndInput);
		
					line.add(new JLabel(" : "));
		
					fixHeight(minuteEndInput);
					line.add(minuteEndInput);
		
					fixHeight(markerEndInput);
					line.add(markerEndInput);

					
					line = Box.createHorizontalBox();
					timePanel.add(line);
					line.add(Box.createHorizontalGlue());
					line.add(rolloverNotice);

					// A Swing component has only one parent. Adding timeZoneInput here takes it
					// out of the "At" row, so it is shown only in this row.
					fixHeight(timeZoneInput);
					line.add(timeZoneInput);
					timeZoneInput.setSelectedItem("US/Eastern");
					
					// All day.
					cell = new JPanel();
					cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS));
					timePanel.add(cell);
		
					b = new JRadioButton("All Day");
					timeTypeOptions.add(b);
					cell.add(b);
					
					
		
					// The panel is rebuilt after it may already be on screen, so it has to be laid
					// out and painted again.
					p.revalidate();
		
					p.repaint();
				}
								
			}
}
