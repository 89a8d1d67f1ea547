package com.seltanex.commandcenter;
import com.seltanex.gui.ListDialog;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.gui.ThinHorizontalStrut;
import com.seltanex.gui.ThinVerticalStrut;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Builds and shows the scenario editor frame with these tabs: Rules, Workzone Info, Error Rules,
 * Unit Roles, Virtual Sensors, Sensor Substitutions, Monitoring and Dynamic Waze Alerts. The
 * fields hold the widgets and the current selections that the buttons read and write.
 */
public class ScenarioEditorWindow
{
	private MsgJobsiteList jobsiteSources;
	
    /**
     * When the jobsite changes, each rule's actionsBox is laid out and repainted again.
     */
    private final ArrayList<Rule> rules = new ArrayList<>();
    private Container rulesPane;
    private Container errorRulesPane;
    private Container workzonePane;
    private JScrollPane rulesScrollPane;
    private JScrollPane errorRulesScrollPane;
    private JSpinner workzoneSpeedSpinner;
    private SpinnerNumberModel workzoneSpeedSpinnerModel;


    private JFrame window;
    /**
     * Holds the display text of the chosen overlap precedence. It is null until something sets it
     * or the user changes the dropdown.
     */
    String currentPrecedence;
    
    private JTextArea titleInput;
    /**
     * One renderer instance is shared by the action selection dialogs.
     */
    private ListCellRenderer<MsgScenarioList.ScenarioAction> actionCellRenderer = new SourceCellComponentRenderer<>();
    JComboBox<String> jobsitesDropdown;
    JComboBox<String> precedencesDropdown;
    	    
    private Box textReplacePanel;
    private JScrollPane textReplaceScrollPane;

    private JList<MsgItsDataSources.ItsSource> virtualSourceList;
    private final DefaultListModel<MsgItsDataSources.ItsSource> virtualSourceListModel = new DefaultListModel<>();
    private JScrollPane virtualSensorScrollPane;
   
    private Box unitSensorRolePanel;
    private Box unitTargetRolePanel;
    private JScrollPane unitRoleScrollPane;

    private JButton virtualSourceConfigureButton;
    private JButton virtualSourceDeactivateButton;
    private JLabel workzoneActiveSwitchLabel;
    /**
     * Set by the master switch Select and Clear buttons. It is null when no unit is chosen.
     */
    private MsgScenarioList.ScenarioAction workzoneActiveControlUnit;
    private Box monitorPanel;
    private Box dynamicWazeAlertPanel;

    private JScrollPane monitorScrollPane;
    private JScrollPane dynamicWazeAlertScrollPane;
    
    private MsgItsDataSources.ItsSource permanentSensorUnit;
    private JLabel startOfWorkzoneLabel;
    private MsgItsDataSources.ItsSource startOfWorkzoneUnit;
    private JLabel endOfWorkzoneLabel;
    private MsgItsDataSources.ItsSource endOfWorkzoneUnit;
    
    private MultiSourceList nonRuleExtraActiveWorkzoneSensorUnits;

    /* Workzone report classes */
    private Box reportClassesPane;
    /**
     * Holds the report class panels in the order their add buttons were clicked.
     */
    private ArrayList<ReportSensorClassUI> reportSensorClasses = new ArrayList<>();
    private JTextField endOfWorkzoneReportLabel;

    /* CSV Overrides */
    private JTextField summaryCsvHeaderOverride;
    private JTextField detailCsvHeaderOverride;


    
    private JCheckBox useActiveWorkzoneControl;

    
    // Currently configured scenario actions
    ArrayList<MsgScenarioList.ScenarioAction> actions = new ArrayList<>();
    private JLabel permanentSensorLabel;
    
    
    /**
     * Builds every tab, the header rows and the footer buttons, then shows the window.
     * jobsiteTitle may be null, in which case no jobsite is preselected. jobsiteSources must be
     * non-null before this call, or the jobsite check below throws.
     */
    public void createGUI(String jobsiteTitle)
    {
		window = new JFrame(TR.get("Scenario Editor"));
		
	    Container mainPane = window.getContentPane();
	    mainPane.setLayout(new BorderLayout());

		JTabbedPane tabs = new JTabbedPane();
		mainPane.add(tabs, BorderLayout.CENTER);
		
		JPanel top_panel = new JPanel();
		top_panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		top_panel.setLayout(new GridBagLayout());
		mainPane.add(top_panel, BorderLayout.NORTH);
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.gridx = 0;
		gbc.gridy = 0;
		top_panel.add(new JLabel(TR.get("Title:") + " "), gbc);
		
		titleInput = new JTextArea();
		// Only the width is forced, to 400 pixels. The height stays at the preferred height of the
		// empty one-line area.
		titleInput.setPreferredSize(new Dimension(400, titleInput.getPreferredSize().height));
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridx = 1;
		top_panel.add(titleInput, gbc);

		Dimension preferredSize = null;
		// jobsiteSources must be set before createGUI is called. With an empty jobsite array, this
		// method never builds the jobsite row or assigns jobsitesDropdown, and grid row 1 is left
		// empty.
		if(this.jobsiteSources.jobsites.length > 0)
        {
            gbc.anchor = GridBagConstraints.LINE_END;
            gbc.gridx = 0;
            gbc.gridy = 1;
            top_panel.add(new JLabel("Select a Jobsite for this Scenario: "), gbc);

            ArrayList<String> jobsites = new ArrayList<>();
            // "Select" at index 0 is the no-jobsite entry. The listener maps it to
            // setAvailableActions(null), so a real jobsite titled "Select" would be treated the
            // same way.
            jobsites.add("Select");
            for (MsgJobsiteList.JobsiteMsg j : this.jobsiteSources.jobsites)
            {
                jobsites.add(j.title);
            }

            jobsitesDropdown = new JComboBox<>(jobsites.toArray(new String[0]));

            /* set initial dimentions */
            preferredSize = jobsitesDropdown.getPreferredSize();
            // The same size cap is applied to the precedence dropdown below.
            preferredSize.width = 10000; // make it REALLY big so that the layout manager fills it out.
            jobsitesDropdown.setMaximumSize(preferredSize);
            // A prototype value fixes the preferred width whatever the jobsite titles are. It uses
            // the same string as the precedence dropdown, so both rows start out equally wide.
            jobsitesDropdown.setPrototypeDisplayValue("XXXXXMin Takes PrecedenceXXXXX");
			
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.gridx = 1;
            top_panel.add(jobsitesDropdown, gbc);

            
            // The item listener is attached only after this call, so preselecting the incoming
            // jobsite title never fires setAvailableActions. If the title is not one of the
            // entries, this non-editable combo box keeps its current selection, which is "Select",
            // while the tooltip still shows the title.
            if(jobsiteTitle!=null){
                /* set the currently selected jobsite from the jobsite title */
                jobsitesDropdown.setSelectedItem(jobsiteTitle);
                jobsitesDropdown.setToolTipText(jobsiteTitle);
            }
            jobsitesDropdown.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    // Changing the selection fires one DESELECTED event for the old item and one
                    // SELECTED event for the new one. Acting only on SELECTED keeps
                    // setAvailableActions from running twice per change.
                    if(e.getStateChange() == ItemEvent.SELECTED)
                    {
                        String item = e.getItem().toString();
    
                        if(item.equals("Select"))
                        {
                            setAvailableActions(null);
                        }
                        else
                        {
                            setAvailableActions(item);
                        }
    
                        /* re-draw the actions box to show actions for the newly-selected jobsite */
                        for(Rule r : rules)
                        {
                            r.actionsBox.revalidate();
                            r.actionsBox.repaint();
                        }
                    }
                }
            });
        }

		
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.gridx = 0;
		gbc.gridy = 2;
		JLabel precedenceLabel = new JLabel("Overlap Precedence: ");
		top_panel.add(precedenceLabel, gbc);
		
		ArrayList<String> precedences = new ArrayList<>();
		precedences.add("Max Takes Precedence");
		precedences.add("Min Takes Precedence");
		
		precedencesDropdown = new JComboBox<>(
				precedences.toArray(new String[0])
				);
		precedencesDropdown.setToolTipText("<html>" +
				"For rules with values that overlap, e.g. where 5 is the max of one rule and also the min of another,<br> "
				+ "this controls what happens when the value is exactly the overlap (e.g. exactly 5).<br>"
				+ "Max - The rule where the overlap value is the max is activated<br>"
				+ "Min - The rule where the overlap value is the min is activated."
				+ "</html>");
		
		preferredSize = precedencesDropdown.getPreferredSize();
        preferredSize.width = 10000; // make it REALLY big so that the layout manager fills it out.
        precedencesDropdown.setMaximumSize(preferredSize);
        precedencesDropdown.setPrototypeDisplayValue("XXXXXMin Takes PrecedenceXXXXX");

        gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridx = 1;
		top_panel.add(precedencesDropdown, gbc);
		
		// This runs before the listener below is attached, so applying the stored precedence never
		// fires it. When currentPrecedence is null, the combo box shows its first entry, "Max
		// Takes Precedence", but currentPrecedence stays null until the user picks an entry.
		if(currentPrecedence!=null)
			precedencesDropdown.setSelectedItem(currentPrecedence);

		precedencesDropdown.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if(e.getStateChange() ==  ItemEvent.SELECTED)
				{
					//set precedence
					String item = e.getItem().toString();
					// The precedence is kept as the literal display string, so anything reading
					// currentPrecedence must compare against the exact texts added above. Renaming
					// an entry changes the stored value.
					currentPrecedence = item;
				}
			}
		});

		SmartzoneGuiConstants.JButtonNormal snapshotButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("Load From Snapshot"), SmartzoneGuiConstants.buttonMedium);
		snapshotButton.setHorizontalAlignment(SwingConstants.RIGHT);
		snapshotButton.setToolTipText("Restore from snapshot");
		snapshotButton.addActionListener((action) -> {
			loadSnapshots();
		});
		
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridx = 1;
		gbc.gridy = 3;
		// This 10-pixel top inset stays on the shared gbc and applies to this add and to any later
		// add that reuses it.
		gbc.insets = new Insets(10, 0, 0, 0);
		top_panel.add(snapshotButton, gbc);
					
		
		Box main_panel = Box.createVerticalBox();
		main_panel.setBorder(new CompoundBorder(new EmptyBorder(10, 0, 0, 0), BorderFactory.createTitledBorder("Rules")));
		
		tabs.add(main_panel, "Rules");
		
		Box add_line = Box.createHorizontalBox();
		main_panel.add(add_line);
		
		add_line.add(Box.createHorizontalGlue());

		SmartzoneGuiConstants.JButtonNormal newRuleButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonLarge);
		add_line.add(newRuleButton);
		newRuleButton.setToolTipText("Add a new rule");
		newRuleButton.addActionListener((action) -> {
			createNewRule();
		});
		
		rulesPane = Box.createVerticalBox();

		rulesScrollPane = new JScrollPane(rulesPane);
		// The 10000x10000 preferred size makes the enclosing vertical Box give this scroll pane
		// all the leftover space. Scrolling moves 64 pixels per wheel notch or arrow click.
		rulesScrollPane.setPreferredSize(new Dimension(10000, 10000));
		rulesScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		rulesScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		rulesScrollPane.getVerticalScrollBar().setUnitIncrement(64);

		// The add button line sits above the scroll pane, so it stays visible while the rules
		// scroll.
		main_panel.add(rulesScrollPane);

		Box workzone_panel = Box.createVerticalBox();
		JScrollPane workzone_scrollpane = new JScrollPane(workzone_panel);
		workzone_scrollpane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		workzone_scrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		workzone_scrollpane.setBorder(new CompoundBorder(new EmptyBorder(10, 0, 0, 0), BorderFactory.createTitledBorder("Workzone")));


		workzonePane = Box.createVerticalBox();
		workzone_panel.add(workzonePane);

		tabs.add(workzone_scrollpane, "Workzone Info");
		
		Box line = Box.createHorizontalBox();
		workzonePane.add(line);

		line.add(new JLabel(TR.get("Workzone Speed Limit:") + " "));
		// The default is 55 MPH, the range is 1 to 120, and the step is 1. Values outside the
		// range are rejected by the model.
		workzoneSpeedSpinner = new JSpinner(workzoneSpeedSpinnerModel = new SpinnerNumberModel(55, 1, 120, 1));
		// Capping the maximum at the preferred size stops the horizontal Box from stretching the
		// spinner across the line.
		workzoneSpeedSpinner.setMaximumSize(workzoneSpeedSpinner.getPreferredSize());
		line.add(workzoneSpeedSpinner);
		JLabel unitsLabel = new JLabel(" MPH ");
		line.add(unitsLabel);
		

		
		workzonePane.add(Box.createVerticalStrut(32));
		
		Box active_pane = Box.createVerticalBox();
		active_pane.setBorder(new CompoundBorder(new EmptyBorder(10, 0, 0, 0), BorderFactory.createTitledBorder("Workzone Active Control")));
		workzonePane.add(active_pane);

		line = Box.createHorizontalBox();
		active_pane.add(line);

		useActiveWorkzoneControl = new JCheckBox(TR.get("Workzone Uses an Active Workzone Control Unit"));
		line.add(useActiveWorkzoneControl);
		line.add(Box.createHorizontalGlue());

		line = Box.createHorizontalBox();
		active_pane.add(line);
		line.add(new JLabel("Master Switch Unit: "));
		line.add(workzoneActiveSwitchLabel = new JLabel("[none]"));
		line.add(new ThinHorizontalStrut(16));
		JButton button = new JButton(TR.get("Select"));
		line.add(button);
		button.addActionListener((ev) -> {
			// The chosen action's targetName is shown as the label text.
			MsgScenarioList.ScenarioAction[] actions = getActions(1);
			// Arrays.sort uses natural ordering, so ScenarioAction must implement Comparable. It
			// sorts the returned array in place before it is shown.
			Arrays.sort(actions);
			ListDialog<MsgScenarioList.ScenarioAction> dialog = new ListDialog<>();
			MsgScenarioList.ScenarioAction unit = dialog.getSelection("Select the unit to act as the master Smart Workzone Active control switch", "Select", actions, actionCellRenderer);
			
			// The dialog result is stored even when it is null, so a null result clears any
			// earlier master switch choice.
			workzoneActiveControlUnit = unit;
			
			if(unit != null) {
				workzoneActiveSwitchLabel.setText(unit.targetName);
			} else {
				workzoneActiveSwitchLabel.setText("[None]");
			}

		});
		line.add(new ThinHorizontalStrut(16));
		button = new JButton(TR.get("Clear"));
		line.add(button);
		button.addActionListener((ev) -> {
			workzoneActiveControlUnit = null;
		});
		
		line.add(Box.createHorizontalGlue());

		active_pane.add(Box.createVerticalStrut(16));

		Box reporting_pane = Box.createVerticalBox();
		reporting_pane.setBorder(new CompoundBorder(new EmptyBorder(10, 0, 0, 0), BorderFactory.createTitledBorder("Reporting")));
		workzonePane.add(reporting_pane);

		line = Box.createHorizontalBox();
		reporting_pane.add(line);
		line.add(new JLabel("Permanent Sensor: "));
		permanentSensorLabel = new JLabel("[None]");
		line.add(permanentSensorLabel);

		line.add(new ThinHorizontalStrut(16));
		button = new JButton(TR.get("Select"));
		line.add(button);
		button.addActionListener((ev) -> {
		
			ListDialog<MsgItsDataSources.ItsSource> dialog = new ListDialog<>();
			// The source list is fetched on every click, so the dialog offers whatever sources are
			// current at that moment.
			MsgItsDataSources.ItsSource src = dialog.getSelection("Please select a unit as the Permanent Sensor", "Select", getAvailableSources(), new SourceCellComponentRenderer());
			permanentSensorUnit = src;
			if(src != null) {
				permanentSensorLabel.setText(src.name);
			} else {
				permanentSensorLabel.setText("[None]");
			}
		});
		line.add(Box.createHorizontalGlue());
		
		line = Box.createHorizontalBox();
		reporting_pane.add(line);
		line.add(new JLabel("Start of Workzone Unit (for reporting): "));
		startOfWorkzoneLabel = new JLabel("[None]");
		line.add(startOfWorkzoneLabel);

		line.add(new ThinHorizontalStrut(16));
		button = new JButton(TR.get("Select"));
		line.add(button);
		button.addActionListener((ev) -> {
		
			ListDialog<MsgItsDataSources.ItsSource> dialog = new ListDialog<>();
			MsgItsDataSources.ItsSource src = dialog.getSelection("Please select a unit to be the Start of Workzone Unit", "Select", getAvailableSources(), new SourceCellComponentRenderer());
			startOfWorkzoneUnit = src;
			if(src != null) {
				startOfWorkzoneLabel.setText(src.name);
			} else {
				startOfWorkzoneLabel.setText("[None]");
			}
		});
		line.add(Box.createHorizontalGlue());

		line = Box.createHorizontalBox();
		reporting_pane.add(line);
		line.add(new JLabel("End of Workzone Unit (for reporting): "));
		endOfWorkzoneLabel = new JLabel("[None]");
		line.add(endOfWorkzoneLabel);

		line.add(new ThinHorizontalStrut(16));
		button = new JButton(TR.get("Select"));
		line.add(button);
		button.addActionListener((ev) -> {
		
			ListDialog<MsgItsDataSources.ItsSource> dialog = new ListDialog<>();
			MsgItsDataSources.ItsSource src = dialog.getSelection("Please select a unit to be the End of Workzone Unit", "Select", getAvailableSources(), new SourceCellComponentRenderer());
			endOfWorkzoneUnit = src;
			if(src != null) {
				endOfWorkzoneLabel.setText(src.name);
				// The report label is filled from the unit name only while it is empty, so text
				// the user typed is never overwritten. Choosing no unit leaves the report label as
				// it is.
				if(endOfWorkzoneReportLabel.getText().length() == 0) {
					endOfWorkzoneReportLabel.setText(src.name);
				}
			} else {
				endOfWorkzoneLabel.setText("[None]");
			}
		});

		line.add(Box.createHorizontalStrut(16));
		endOfWorkzoneReportLabel = new JTextField();

		line.add(Box.createHorizontalGlue());

		line = Box.createHorizontalBox();
		reporting_pane.add(line);
		line.add(new JLabel("Non-Rule Active Workzone sensor Units: "));
		nonRuleExtraActiveWorkzoneSensorUnits = new MultiSourceList();
		line.add(nonRuleExtraActiveWorkzoneSensorUnits);

		line.add(Box.createHorizontalGlue());

		line = Box.createHorizontalBox();
		reporting_pane.add(line);
		line.add(new JLabel("Summary CSV Header Override:"));
		summaryCsvHeaderOverride = new JTextField();
		rationalize(summaryCsvHeaderOverride);
		line.add(summaryCsvHeaderOverride);
		summaryCsvHeaderOverride.setToolTipText("If not blank, this must be CSV-text for the header line");


		line = Box.createHorizontalBox();
		reporting_pane.add(line);
		line.add(new JLabel("Detail CSV Header Override:"));
		detailCsvHeaderOverride = new JTextField();
		rationalize(detailCsvHeaderOverride);
		line.add(detailCsvHeaderOverride);
		detailCsvHeaderOverride.setToolTipText("If not blank, this must be CSV-text for the header line");

		Box class_panel = Box.createVerticalBox();
		class_panel.setBorder(BorderFactory.createTitledBorder(TR.get("Report Classes")));
		reporting_pane.add(class_panel);

		line = Box.createHorizontalBox();
		class_panel.add(line);
		line.add(new JLabel("Define Classes of PCMS units and sensors grouped together in the report:"));
		line.add(Box.createHorizontalGlue());

		button = new JButton(TR.get("+PCMS"));
		line.add(button);

		reportClassesPane = Box.createHorizontalBox();
	    class_panel.add(reportClassesPane);

		button.addActionListener((ev) -> {
				// Each click adds a new class panel and appends it to reportSensorClasses, so the
				// list order matches the order the panels were added. The revalidate call is
				// needed because the panel is added after the window is already showing.
				ReportSensorClassUI c = new ReportSensorClassUI(true);
				reportClassesPane.add(c);
				reportSensorClasses.add(c);
				reportClassesPane.revalidate();
		});

		button = new JButton(TR.get("+Sensor"));
		line.add(button);

		// Both class buttons add their panels through the reportClassesPane field as it stands
		// when they are clicked.
		reportClassesPane = Box.createHorizontalBox();
	    class_panel.add(reportClassesPane);

		button.addActionListener((ev) -> {
				ReportSensorClassUI c = new ReportSensorClassUI(false);
				reportClassesPane.add(c);
				reportSensorClasses.add(c);
				// Laying the pane out again shows the new panel straight away.
				reportClassesPane.revalidate();
		});

		workzonePane.add(Box.createVerticalStrut(32));
		workzonePane.add(Box.createVerticalGlue());




		
		Box main_error_panel = Box.createVerticalBox();
		main_error_panel.setBorder(new CompoundBorder(new EmptyBorder(10, 0, 0, 0), BorderFactory.createTitledBorder("Error Rules")));
		
		tabs.add(main_error_panel, "Error Rules");
		
		Box add_error_line = Box.createHorizontalBox();
		main_error_panel.add(add_error_line);
		
		add_error_line.add(Box.createHorizontalGlue());

		SmartzoneGuiConstants.JButtonNormal newErrorRuleButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonLarge);
		add_error_line.add(newErrorRuleButton);
		newErrorRuleButton.setToolTipText("Add a new rule");
		newErrorRuleButton.addActionListener((action) -> {
			createNewErrorRule();
		});
		
		errorRulesPane = Box.createVerticalBox();

		
		errorRulesScrollPane = new JScrollPane(errorRulesPane);
		errorRulesScrollPane.setPreferredSize(new Dimension(10000, 10000));
		errorRulesScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		errorRulesScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		errorRulesScrollPane.getVerticalScrollBar().setUnitIncrement(64);

		// The error rules tab uses the same scrolling setup as the rules tab.
		main_error_panel.add(errorRulesScrollPane);
		
		/***********************
		 *** Unit Roles Tab ***
		 * ********************/
		Box main_panel1 = Box.createVerticalBox();
		main_panel1.setBorder(new CompoundBorder(new EmptyBorder(10, 0, 0, 0), BorderFactory.createTitledBorder(TR.get("Unit Roles"))));
		
		tabs.add(main_panel1, TR.get("Unit Roles"));

		JTextArea info = new JTextArea("Unit Roles allow you to define roles used in the workzone logic (Rules), "
				+ "so that you can easily subtitute one unit for another (e.g. replacing a unit that got hit by a truck) "
				+ "without having to change the logic. They can be defined on data sources or message boards that get "
				+ "messages placed on them.");
		info.setEditable(false);
		info.setLineWrap(true);
		main_panel1.add(info);

		JPanel grid = new JPanel();
		grid.setLayout(new GridLayout(1,2));
		main_panel1.add(grid);

		Box panel = Box.createVerticalBox();
		grid.add(panel);
		panel.setBorder(BorderFactory.createTitledBorder(TR.get("Sensors")));
		Box line1 = Box.createHorizontalBox();
		panel.add(line1);
		line1.add(Box.createHorizontalGlue());

		JButton button1 = new JButton("+");
		line1.add(button1);
		button1.setToolTipText(TR.get("Add a new Sensor Role"));
		button1.addActionListener((ev) -> {
			// Sensor roles and message board roles each get their own panel and add button in a
			// two-column grid.
			createNewSensorUnitRole();
		});

		unitSensorRolePanel = Box.createVerticalBox();
		unitRoleScrollPane = new JScrollPane(unitSensorRolePanel);
		rationalizeScrollPane(unitRoleScrollPane);
		panel.add(unitRoleScrollPane);

		panel = Box.createVerticalBox();
		grid.add(panel);
		panel.setBorder(BorderFactory.createTitledBorder(TR.get("Message Boards")));
		line1 = Box.createHorizontalBox();
		panel.add(line1);
		line1.add(Box.createHorizontalGlue());

		button1 = new JButton("+");
		line1.add(button1);
		button1.setToolTipText(TR.get("Add a new Target Role"));
		button1.addActionListener((ev) -> {
			createNewTargetUnitRole();
		});

		unitTargetRolePanel = Box.createVerticalBox();
		JScrollPane sp = new JScrollPane(unitTargetRolePanel);
		rationalizeScrollPane(sp);
		panel.add(sp);


		/**********************
		 *** Virtual Source ***
		 * *******************/
		Box panel1 = Box.createVerticalBox();
		panel1.setBorder(new CompoundBorder(new EmptyBorder(10, 0, 0, 0), BorderFactory.createTitledBorder(TR.get("Virtual Sensors"))));
		
		tabs.add(panel1, TR.get("Virtual Sensors"));

		JTextArea info1 = new JTextArea("Virtual sensors provides values calculated from one or more data sources.");
		info1.setEditable(false);
		info1.setLineWrap(true);
		panel1.add(info1);

		JPanel panel2 = new JPanel();
		panel2.setLayout(new BoxLayout(panel2, BoxLayout.LINE_AXIS));
		panel1.add(panel2);

		virtualSourceList = new JList<>(virtualSourceListModel);
		// Every selection change calls virtualSourceSelectionChanged, including changes to an
		// empty selection.
		virtualSourceList.addListSelectionListener((ev) -> virtualSourceSelectionChanged());
		virtualSensorScrollPane = new JScrollPane(virtualSourceList);
		rationalizeScrollPane(virtualSensorScrollPane);
		panel2.add(virtualSensorScrollPane);

		Box bbox = Box.createVerticalBox();
		panel2.add(bbox);
		bbox.add(new ThinVerticalStrut(30));

		AbstractButton button2 = new JButton(TR.get("New Virtual Source"));
		bbox.add(button2);
		button2.addActionListener(this::newVirtualSource);
		// The 0.5 alignment centres the button in the vertical Box. The 1000x80 maximum lets it
		// widen to the column's width instead of staying at its preferred size.
		button2.setAlignmentX(0.5f);
		button2.setMaximumSize(new Dimension(1000, 80));

		bbox.add(new ThinVerticalStrut(8));

		button2 = virtualSourceConfigureButton = new JButton(TR.get("Configure Virtual Source"));
		bbox.add(button2);
		button2.addActionListener(this::configureVirtualSource);
		button2.setAlignmentX(0.5f);
		button2.setMaximumSize(new Dimension(1000, 80));
		// Configure and Deactivate start disabled because the list has no selection yet.
		button2.setEnabled(false);

		bbox.add(new ThinVerticalStrut(8));

		button2 = virtualSourceDeactivateButton = new JButton(TR.get("Deactivate Virtual Source"));
		bbox.add(button2);
		button2.addActionListener(this::deactivateVirtualSource);
		button2.setAlignmentX(0.5f);
		button2.setMaximumSize(new Dimension(1000, 80));
		button2.setEnabled(false);

		bbox.add(Box.createVerticalGlue());
		
		/******************
		 *** Text Panel ***
		 * **************/
		Box text_panel = Box.createVerticalBox();
		text_panel.setBorder(new CompoundBorder(new EmptyBorder(10, 0, 0, 0), BorderFactory.createTitledBorder(TR.get("Sensor Substitutions"))));
		
		tabs.add(text_panel, TR.get("Sensor Substitutions"));
		
		JTextArea info2 = new JTextArea("Sensor Subsitutions allow you to define subsitution rules to replace placeholder text "
				+ "in messages with the values of sensors. Placeholder text can be anything which is not blank, but common "
				+ "values are strings of special characters, such as \"****\" and \"%%%\".");
		info2.setEditable(false);
		info2.setLineWrap(true);
		text_panel.add(info2);
		
		Box line2 = Box.createHorizontalBox();
		text_panel.add(line2);
		line2.add(Box.createHorizontalGlue());

		JButton button3 = new JButton("+");
		line2.add(button3);
		button3.setToolTipText(TR.get("Add a new subsitution"));
		button3.addActionListener((ev) -> {
			createNewTextSubstitution();
		});
		
		textReplacePanel = Box.createVerticalBox();

		textReplaceScrollPane = new JScrollPane(textReplacePanel);
		rationalizeScrollPane(textReplaceScrollPane);
		text_panel.add(textReplaceScrollPane);

		
		/***********************************
		 *** Monitoring Tab ***
		 * *********************************/
		Box monitoring_panel = Box.createVerticalBox();
		monitoring_panel.setBorder(new CompoundBorder(new EmptyBorder(10, 0, 0, 0), BorderFactory.createTitledBorder(TR.get("Monitoring"))));
		
		tabs.add(monitoring_panel, TR.get("Monitoring"));
		
		JTextArea info3 = new JTextArea("Monitoring provides notification in case there is a problem with the execution of a scenario, "
				+ "such as a sensor not providing data or a message board not being able to take a message.");
		info3.setEditable(false);
		info3.setLineWrap(true);
		monitoring_panel.add(info3);
		
		Box line3 = Box.createHorizontalBox();
		monitoring_panel.add(line3);
		line3.add(Box.createHorizontalGlue());

		JButton button4 = new JButton("+");
		line3.add(button4);
		button4.setToolTipText(TR.get("Add a new monitor account"));
		button4.addActionListener((ev) -> {
			createNewMonitor();
		});
		
		monitorPanel = Box.createVerticalBox();

		monitorScrollPane = new JScrollPane(monitorPanel);
		rationalizeScrollPane(monitorScrollPane);
		monitoring_panel.add(monitorScrollPane);	
		
		
		/***********************************
		 *** Dynamic Waze Alerts Tab ***
		 * *********************************/
		Box main_panel2 = Box.createVerticalBox();
		main_panel2.setBorder(new CompoundBorder(new EmptyBorder(10, 0, 0, 0), BorderFactory.createTitledBorder(TR.get("Dynamic Waze Alerts"))));
		
		tabs.add(main_panel2, TR.get("Dynamic Waze Alerts"));

		JTextArea info4 = new JTextArea("Dynamic Waze alerts snap to a road based on the position of a message board role unit.");
		info4.setEditable(false);
		info4.setLineWrap(true);
		main_panel2.add(info4);
		
		Box line4 = Box.createHorizontalBox();
		main_panel2.add(line4);
		line4.add(Box.createHorizontalGlue());

		JButton button5 = new JButton("+");
		line4.add(button5);
		button5.setToolTipText(TR.get("Add a new dynamic waze alert"));
		button5.addActionListener((ev) -> {
			createNewDynamicWazeAlert();
		});
		
		dynamicWazeAlertPanel = Box.createVerticalBox();

		dynamicWazeAlertScrollPane = new JScrollPane(dynamicWazeAlertPanel);
		rationalizeScrollPane(dynamicWazeAlertScrollPane);
		main_panel2.add(dynamicWazeAlertScrollPane);

		
	
		Box footer = Box.createHorizontalBox();
		mainPane.add(footer, BorderLayout.SOUTH);
		footer.add(Box.createHorizontalGlue());
		
		SmartzoneGuiConstants.JButtonNormal saveSnapshotButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("Save Snapshot"), SmartzoneGuiConstants.buttonLarge);

		saveSnapshotButton.addActionListener((action) -> {
			saveSnapshot();
		});
		footer.add(saveSnapshotButton);

		footer.add(Box.createHorizontalStrut(16));
		
		SmartzoneGuiConstants.JButtonNegativeAction cancelButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("Cancel"), SmartzoneGuiConstants.buttonLarge);
		cancelButton.addActionListener((action) -> {
			// Cancel only disposes the window. The collected settings are handed on solely through
			// returnRule on OK.
			window.dispose();
		});

		footer.add(cancelButton);
		footer.add(Box.createHorizontalStrut(16));
		SmartzoneGuiConstants.JButtonNormal okButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("OK"), SmartzoneGuiConstants.buttonLarge);

		okButton.addActionListener((action) -> {
			returnRule();
		});
		footer.add(okButton);

		// The window opens at a fixed 1900x900 size, placed relative to the main CommandCenter
		// frame.
		window.setSize(new Dimension(1900, 900));
		window.setVisible(true);
		window.setLocationRelativeTo(CommandCenter.frame);

		
    }

}
