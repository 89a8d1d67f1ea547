/*
 * Builds a Swing editor frame for one scenario, fills it from a saved ScenarioMsg when one is
 * given, and on OK turns every tab back into a new ScenarioMsg passed to the handler consumer. The
 * constructor stores the data sources and jobsites, computes the selectable actions and sources,
 * builds the tabs and only then loads the scenario, an order later steps rely on. Rule, role,
 * monitor, alert and substitution rows are inner components held both in field lists and in their
 * panels, so adding or deleting must update both. Library messages for message actions arrive
 * asynchronously through a librarian listener that refills a shared combo model and runs per-title
 * callbacks.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioAction;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioMsg;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.SequenceRequester;
import java.awt.Container;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import com.seltanex.gui.ListDialog;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.gui.ThinHorizontalStrut;
import com.seltanex.gui.ThinVerticalStrut;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeedResponse;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightComponent;
import com.seltanex.solarnet.messages.DtoGeoPosition;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.GpsPosition;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.UUID;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import com.google.gson.Gson;
import com.seltanex.smartzone.SmartZone;
import java.util.List;
import javax.swing.JOptionPane;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.DynamicTrackingAlert;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.MonitoringAccount;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ReportSensorClass;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.Role;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioCondition;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioError;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioRule;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.TextReplacementRule;
import javax.swing.JScrollBar;
import com.seltanex.gui.MultiListDialog;
import java.awt.Component;
import javax.swing.ListSelectionModel;
import com.seltanex.gui.ArrowBoardPanel;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import java.awt.Frame;
import javax.swing.JDialog;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import static com.seltanex.gui.SmartzoneGuiConstants.buttonMedium;
import static com.seltanex.gui.SmartzoneGuiConstants.buttonSmall;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNegativeAction;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioSource;
import javax.swing.SpinnerModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioFilter;
import com.seltanex.util.Utilities;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.CalendarEntry;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioSnapshot;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Enumeration;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNormal;
import javax.swing.ScrollPaneConstants;

/**
 * Builds and shows the scenario editor frame with these tabs: Rules, Workzone Info, Error Rules,
 * Unit Roles, Virtual Sensors, Sensor Substitutions, Monitoring and Dynamic Waze Alerts. The
 * fields hold the widgets and the current selections that the buttons read and write.
 * <p>
 * Hosts the calendar dialog and its helper types. The inner classes are non-static, so each
 * instance belongs to an enclosing ScenarioEditorWindow.
 */
@SuppressWarnings({ "serial", "unused" })
public class ScenarioEditorWindow {
    
    // Currently configured scenario actions
    ArrayList<MsgScenarioList.ScenarioAction> actions = new ArrayList<>();
	// Real data sources offered by the pickers. setAvailableSources rebuilds it before each
	// condition picker opens, and getAvailableSources appends it after the workzone pseudo-source,
	// virtual sources and sensor roles.
	ArrayList<ItsSource> availableSources = new ArrayList<ItsSource>();
	// Recreated every time a message selection dialog is built. libraryItemListPacket installs a
	// fresh model on whichever box this field holds at that moment, and does nothing while it is
	// still null.
	JComboBox<String> organizationLibraryList;   // used to load messages from library
	// Swapped rather than edited: the dialog first installs a one-item loading placeholder, then
	// each list packet replaces it with a sorted model of library titles. The Edit button reads
	// the selection from whatever model is current.
	DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(); // same as above
	// Title to reselect when the next list packet arrives. It is set by the library combo, by
	// saving a newly composed message and by opening the dialog, and the dialog's OK button writes
	// it into the action's label.
	String selectionTitle;                                                   // same as above
	
	// Per-title callbacks: the library combo listener queues a preview callback under a title and
	// then requests that item, and the insertion handler runs the queue for the arriving item's
	// title unless an edit is pending.
	public MappedActionQueue<Sequence> insertionQueue = new MappedActionQueue<Sequence>();

	private final String LOG_ID = "ScenarioEditorWindow";
	
	// Full data source list from the constructor. setAvailableSources copies from it, and error
	// rules rebuilt from a saved scenario look up their sources here rather than in
	// getAvailableSources.
	private MsgItsDataSources dataSources;
	// Feeds the jobsite dropdown and narrows unit actions to the chosen jobsite. createGUI reads
	// jobsites.length directly, so it must be non-null before the GUI is built.
	private MsgJobsiteList jobsiteSources;
	// Last scenario loaded into the editor. returnRule copies its active flag into the result, and
	// the snapshot buttons use its scenarioID; it stays null while a new scenario is being
	// created.
	private MsgScenarioList.ScenarioMsg activeScenario;
	
    // Standard rules in display order; returnRule writes them, in this order, to the leading
    // entries of the result's rules array.
    private final ArrayList<Rule> rules = new ArrayList<>();
	// Error rules. On save they are folded into one extra ScenarioRule at the end of the rules
	// array; on load errorScenario splits that rule back into one Rule per ScenarioError.
	private final ArrayList<Rule> errorRules = new ArrayList<Rule>();
	
	// Vertical box of standard Rule rows; its children must match the rules list, which every add
	// and delete keeps in step.
	private Container rulesPane;
	private Container errorRulesPane;
	private Container commlossRulesPane;
	private Container workzonePane;
	
	private JScrollPane rulesScrollPane;
	private JScrollPane errorRulesScrollPane;
	private JScrollPane commlossRulesScrollPane;
	
	// scenario() sets the speed through workzoneSpeedSpinnerModel while returnRule reads it back
	// through the spinner's value; both refer to the same model.
	private JSpinner workzoneSpeedSpinner;
	private SpinnerNumberModel workzoneSpeedSpinnerModel;
	
  private JFrame window;
  
  // Receives the finished scenario once the window has been disposed. Only returnRule calls it, so
  // Cancel and closing the frame never deliver changes.
  Consumer<ScenarioMsg>  handler;
  // Used only to show the field errors returnRule finds while building each standard rule.
  ScenarioPage               scenarioPage;
  ScenarioBox           scenarioBox;
    // Text of the precedence dropdown. returnRule maps exactly "Min Takes Precedence" to 1 and
    // anything else, null included, to 0.
    String currentPrecedence;

  private JTextArea titleInput;

  LibrarianProtocol solarnetLibrarianProtocol;
  
  // Supplies the power management page whose data source list, environment and page reference the
  // message composition frame and the preview renderer need.
  public CommandCenter cs;
  
  // Created when a snapshot list reply arrives; replies for a single snapshot are routed to it
  // only once it exists.
  private ScenarioSnapshotDialog snapshotDialog;
    // Renders action entries in the master switch picker and in MultiTargetList's target picker.
    private ListCellRenderer<MsgScenarioList.ScenarioAction> actionCellRenderer = new SourceCellComponentRenderer<>();

    /**
     * Incident types are stored and matched as these exact strings. Index 0 is the default for
     * actions without one. Changing a string stops saved actions with the old text from being
     * matched.
     */
	// The entries are ordered from no traffic to standstill.
	public static final String[] INCIDENT_TYPES = {"No Traffic Information", "Light Traffic", "Moderate Traffic",
			"Heavy Traffic", "Stand Still Traffic"};
	
  // Order matters: sources and jobsites are stored first because setAvailableActions and
  // setAvailableSources read them, currentPrecedence is derived before createGUI so the dropdown
  // shows it, and scenario() runs last because it fills widgets createGUI makes. For a null
  // scenario the jobsite title stays null, so every active unit and every source is offered, and
  // the precedence dropdown keeps its first entry.
  public ScenarioEditorWindow(MsgItsDataSources itsDataSources, ScenarioMsg scenario, Consumer<ScenarioMsg> handler, ScenarioPage scenarioPage, MsgJobsiteList jobsites, LibrarianProtocol solarnetLibrarianProtocol, CommandCenter cs)
  {
	  this.cs                        = cs;
	  this.handler                   = handler;
	  this.scenarioPage              = scenarioPage;
	  this.solarnetLibrarianProtocol = solarnetLibrarianProtocol;
	  
		sources(itsDataSources);
		jobsites(jobsites);
		
		// Registered before the GUI exists so that list and item replies requested by any later
		// message dialog are handled.
		setupLibrarian(solarnetLibrarianProtocol);
		String jobsiteTitle = null;

	  if (scenario != null) {
		  if (scenario.jobsiteTitle != null ) {
			  jobsiteTitle = scenario.jobsiteTitle;
		  }
		  // A currentPrecedence of 1 selects min precedence and any other value max; if reading
		  // the field throws, max is used.
		  try {
			  if (scenario.currentPrecedence == 1) {
				  currentPrecedence = "Min Takes Precedence";
			  } else {
				  currentPrecedence = "Max Takes Precedence";
			  }
		  } catch (Exception e) {
			  currentPrecedence = "Max Takes Precedence";
		  }
	  } 
	  setAvailableActions(jobsiteTitle);
	  setAvailableSources(jobsiteTitle);
	  createGUI(jobsiteTitle);
	  if (scenario != null) {
		  scenario(scenario);
	  }

  }
  
  // Set by the Edit Selected Message button just before requesting an item; the next insertion
  // packet clears it and opens the composition frame instead of running the preview callbacks.
  boolean editing = false;  // we are configuring a message...
  // Null when there are no jobsites; returnRule, addSource and addAction then treat the scenario
  // as having no jobsite.
  JComboBox<String> jobsitesDropdown;
  JComboBox<String> precedencesDropdown;
  
  // Registers one listener on the librarian protocol for the whole life of the editor. Insertion
  // packets either feed a pending edit or resolve queued preview callbacks, and list packets
  // refresh the library combo. Exceptions in both handlers are logged so they do not escape into
  // the protocol code.
  private void setupLibrarian(LibrarianProtocol librarian)
  {
	librarian.addListener( new LibrarianPacketHandler() {
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
		{
			try {
				Sequence item = p.getItem();
				if (editing) {
					editing = false;
					// Opens a 48 by 27 composition frame on the received item, the same size as
					// the preview panel. A non-null saved sequence is uploaded, its title
					// remembered and the list re-requested, so the saved message becomes the
					// selection when the new list arrives; null means the frame closed without
					// saving.
					new MessageCompositionFrame(cs.powerManagementPage, 48, 27, cs.powerManagementPage.dataSourcesListModel, CommandCenter.displayFontManager, new SequenceRequester() {
						@Override
						public boolean handleRequestedSequence(Sequence s) {
							if (s == null) return true;
							try {
								solarnetLibrarianProtocol.sendLibraryItem("", s);
								selectionTitle = s.getTitle();
								solarnetLibrarianProtocol.requestLibraryItemList("");
							} catch (IOException e) {
								Log.error(LOG_ID, e);
							}
							return true;
						}
					}, item, cs.powerManagementPage.env);
				} else {
					// Runs every callback queued under this title with the received item; the
					// preview callback set by the library combo renders it.
					insertionQueue.runQueue(item.getTitle(), item);
				}
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}

		public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {}

		public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {
			// Item titles in the order the server sent them; they are sorted below before display.
			String[] items = p.getItems();
			try {
				JComboBox<String> box = null;
				box = organizationLibraryList;
				if (box != null) {
					// Sorted case-insensitively so the combo lists titles alphabetically whatever
					// order the server uses.
					Arrays.sort( items, (a, b) -> a.compareToIgnoreCase(b) );
					System.out.println("ScenarioEditorWindow.libraryItemListPacket:");
					for (String i : items)
						System.out.println(i);
					System.out.println("");
	
					// A new model rather than an update, so the dialog's loading placeholder
					// disappears; the remembered title is then reselected when it is present in
					// the list.
					model = new DefaultComboBoxModel<String>(items);
					box.setModel(model);
					if (selectionTitle != null) {
						model.setSelectedItem(selectionTitle);
						
					}
				}
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}	
	});
  }
  
	// Resets availableSources from dataSources.sources. When the title resolves to a jobsite the
	// sources are copied one by one, otherwise the whole array is copied at once; both paths put
	// every data source in the list. Called from the constructor and from Rule.addSource before
	// each picker opens.
	public void setAvailableSources(String jobsiteTitle) {
		availableSources = new ArrayList<ItsSource>();
		MsgJobsiteList.JobsiteMsg msg = null;
		if (jobsiteTitle != null) {
			msg = jobsiteSources.getJobsiteByTitle(jobsiteTitle);
		}

		if (msg != null) {
			for (ItsSource src : dataSources.sources) {
					availableSources.add(src);
			}
		} else {
			// Wrapped in a new ArrayList so later adds do not hit the fixed-size list
			// Arrays.asList returns.
			availableSources = new ArrayList<>(Arrays.asList(dataSources.sources));
		}
		
	}
	
	// Rebuilds the action candidates the pickers use: one typed ScenarioAction per active unit (1
	// message board, 2 arrow board, 3 speed limit trailer) followed by one type 0 email action per
	// user account that has an email. When the title resolves to a jobsite only units listed in it
	// are kept; with null, or a title getJobsiteByTitle does not resolve, every active unit is
	// offered.
	public void setAvailableActions(String jobsiteTitle) {
		actions = new ArrayList<ScenarioAction>();
		
		Collection<PowerUnit> units = CommandCenter.getAssets().values();
		MsgJobsiteList.JobsiteMsg msg = null;
		if (jobsiteTitle != null) {
			msg = jobsiteSources.getJobsiteByTitle(jobsiteTitle);
		}
		
		for(PowerUnit mb : units) {
			// when a jobsite is chosen, only its active units are offered
			if ((msg == null || msg.getAllUnitNames().contains(mb.getUnitName()))
					&& mb.isActive()) {
				// The three instanceof checks are independent, so a unit matching more than one of
				// these classes yields one action for each match.
				if (mb instanceof PowerUnitMessageBoard) {
					ScenarioAction sa = new ScenarioAction();
					sa.type = 1;
					sa.target = mb.solarnetID;
					sa.targetName = mb.getUnitName();
					actions.add(sa);
				} 
				if (mb instanceof PowerUnitArrowBoard) {
					ScenarioAction sa = new ScenarioAction();
					sa.type = 2;
					sa.target = mb.solarnetID;
					sa.targetName = mb.getUnitName();
					actions.add(sa);
				} 
				if (mb instanceof PowerUnitSpeedLimitTrailer) {
					ScenarioAction sa = new ScenarioAction();
					sa.type = 3;
					sa.target = mb.solarnetID;
					sa.targetName = mb.getUnitName();
					actions.add(sa);
				}
			}
		}

		
		// Email actions are not narrowed by jobsite. The display name is the full name followed by
		// the address in angle brackets, in the form fullName<email>, while the target is the bare
		// address.
		for (MsgUserAccount u : CommandCenter.getAccountPage().getUserList().users) {
			if (u.email != null && !u.email.isEmpty()) {
				ScenarioAction sa = new ScenarioAction();
				sa.type = 0;
				sa.target = u.email;
				sa.targetName = u.fullName+"<"+u.email+">";
				actions.add(sa);
			}
		}
	}
  
	// Kept in creation order, while the panel shows the newest row first because rows are inserted
	// at index 0; returnRule saves in list order.
	private ArrayList<TextSubstitionRule> textSubstitutionRules = new ArrayList<>();
	private Box virtualSensorPanel;
	private JList<ItsSource> virtualSourceList;
	// Holds the scenario's virtual sources, sorted by name; getAvailableSources lists them after
	// the workzone pseudo-source and returnRule saves them as virtualSources.
	private final DefaultListModel<ItsSource> virtualSourceListModel = new DefaultListModel<>();
	private JScrollPane virtualSensorScrollPane;
	private Box unitSensorRolePanel;
	private Box unitTargetRolePanel;
	private JScrollPane unitRoleScrollPane;
	
	private ArrayList<UnitRoleLine> unitRoles = new ArrayList<>(); // All roles display line widgets that have been created.
	private ArrayList<UnitRoleLine> unitSensorRoles = new ArrayList<>(); // The subset of all unitRoles that are for sensing states.
	private ArrayList<UnitRoleLine> unitTargetRoles = new ArrayList<>(); // The subset of all unitRoles that are targets.
	// Creation order; rows are inserted at the top of monitorPanel, so the panel shows them newest
	// first while returnRule saves them oldest first.
	private ArrayList<MonitorLine> monitorLines = new ArrayList<>();
	// Also read by addAction and getActions(4), which offer each alert row as a type 5 partner
	// feed action.
	private ArrayList<DynamicWazeAlertLine> dynamicWazeAlertLines = new ArrayList<>();
	private JButton virtualSourceConfigureButton;
	private JButton virtualSourceDeactivateButton;
	// Dialog used by configureVirtualSource; newVirtualSource uses its own local dialog instead.
	private SmartzoneVirtualSensorCreationDialog manager; 
	private JLabel       workzoneActiveSwitchLabel;
    // Master switch chosen on the Workzone Info tab; its target is saved as
    // workzoneActiveControlUnitID and matched back against getActions(1) on load.
    private MsgScenarioList.ScenarioAction workzoneActiveControlUnit;
	private Box monitorPanel;
	private Box dynamicWazeAlertPanel;
	private JScrollPane monitorScrollPane;
	private JScrollPane dynamicWazeAlertScrollPane;
 	
	// Saved as a one-element permanentSensorIDs array holding its sensorID.
	private MsgItsDataSources.ItsSource permanentSensorUnit;
	private JLabel       startOfWorkzoneLabel;
	private MsgItsDataSources.ItsSource startOfWorkzoneUnit;
	private JLabel       endOfWorkzoneLabel;
	private MsgItsDataSources.ItsSource endOfWorkzoneUnit;
	// Extra report sensors; returnRule saves their sensorIDs as
	// additionalActiveWorkzoneReportSensors.
	private MultiSourceList nonRuleExtraActiveWorkzoneSensorUnits;

    /* Workzone report classes */
    private Box reportClassesPane;
    // Order here is the order saved in reportSensorClasses; the arrow buttons reorder this list
    // and reportClassesPane together, assuming both hold the classes at the same indexes.
    private ArrayList<ReportSensorClassUI> reportSensorClasses = new ArrayList<>();
	
	private JTextField endOfWorkzoneReportLabel;

    /* CSV Overrides */
    private JTextField summaryCsvHeaderOverride;


	private JTextField detailCsvHeaderOverride;


	// When checked, getAvailableSources puts the "Workzone Active" pseudo-source first, so it must
	// be restored before any rule that uses it is rebuilt.
	private JCheckBox useActiveWorkzoneControl;
	
	
	private Box textReplacePanel;
	

	private JScrollPane textReplaceScrollPane;
    private JLabel permanentSensorLabel;
    
    
    // Builds the whole frame: a header with title, optional jobsite selector, precedence selector
    // and snapshot loading; the eight tabs; and a footer with Save Snapshot, Cancel and OK.
    // Widgets read later are kept in fields, and each add button delegates to a create method that
    // also records the new row in its field list. The frame is made visible here, before any
    // scenario is loaded into it.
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
		// The width is fixed at 400 while the empty area's own preferred height is kept, so the
		// title box stays one line tall.
		titleInput.setPreferredSize(new Dimension(400, titleInput.getPreferredSize().height));
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridx = 1;
		top_panel.add(titleInput, gbc);

		Dimension preferredSize = null;
		// The jobsite row is created only when at least one jobsite exists; otherwise
		// jobsitesDropdown stays null.
		if(this.jobsiteSources.jobsites.length > 0)
        {
            gbc.anchor = GridBagConstraints.LINE_END;
            gbc.gridx = 0;
            gbc.gridy = 1;
            top_panel.add(new JLabel("Select a Jobsite for this Scenario: "), gbc);

            ArrayList<String> jobsites = new ArrayList<>();
            // "Select" is a sentinel first entry that returnRule and the listener below both read
            // as no jobsite.
            jobsites.add("Select");
            for (MsgJobsiteList.JobsiteMsg j : this.jobsiteSources.jobsites)
            {
                jobsites.add(j.title);
            }

            jobsitesDropdown = new JComboBox<>(jobsites.toArray(new String[0]));

            /* set initial dimentions */
            preferredSize = jobsitesDropdown.getPreferredSize();
            preferredSize.width = 10000; // make it REALLY big so that the layout manager fills it out.
            jobsitesDropdown.setMaximumSize(preferredSize);
            // A prototype value makes the combo ask for the width of that text instead of
            // measuring every jobsite title; the precedence combo uses the same prototype so both
            // line up.
            jobsitesDropdown.setPrototypeDisplayValue("XXXXXMin Takes PrecedenceXXXXX");
			
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.gridx = 1;
            top_panel.add(jobsitesDropdown, gbc);

            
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
                    // Only SELECTED events act; the DESELECTED event that accompanies every change
                    // is ignored, so actions are rebuilt once per change.
                    if(e.getStateChange() == ItemEvent.SELECTED)
                    {
                        String item = e.getItem().toString();
    
                        if(item.equals("Select"))
                        {
                            // The sentinel is mapped to null so every active unit is offered
                            // again.
                            setAvailableActions(null);
                        }
                        else
                        {
                            setAvailableActions(item);
                        }
    
                        /* re-draw the actions box to show actions for the newly-selected jobsite */
                        for(Rule r : rules)
                        {
                            // Existing action rows keep the choices they were built with; only
                            // pickers opened after this point see the rebuilt list.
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
		
		// Entry order is fixed: returnRule and the constructor only recognise these two exact
		// strings.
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
		
		// Restored before the listener is attached, so loading is not treated as a user change.
		if(currentPrecedence!=null)
			precedencesDropdown.setSelectedItem(currentPrecedence);

		// Keeps currentPrecedence equal to the visible choice; returnRule reads the field, not the
		// combo.
		precedencesDropdown.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if(e.getStateChange() ==  ItemEvent.SELECTED)
				{
					//set precedence
					String item = e.getItem().toString();
					currentPrecedence = item;
				}
			}
		});

		SmartzoneGuiConstants.JButtonNormal snapshotButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("Load From Snapshot"), SmartzoneGuiConstants.buttonMedium);
		snapshotButton.setHorizontalAlignment(SwingConstants.RIGHT);
		snapshotButton.setToolTipText("Restore from snapshot");
		// Sends the snapshot list request; the reply arrives later through acceptSnapshots.
		snapshotButton.addActionListener((action) -> {
			loadSnapshots();
		});
		
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridx = 1;
		gbc.gridy = 3;
		// These insets stay on the shared constraints object, but nothing else is added to the
		// header after the snapshot button.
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
		// Appends an empty standard rule and scrolls to it.
		newRuleButton.addActionListener((action) -> {
			createNewRule();
		});
		
		rulesPane = Box.createVerticalBox();

		rulesScrollPane = new JScrollPane(rulesPane);
		// A huge preferred size makes the scroll pane take all the room the tab offers.
		rulesScrollPane.setPreferredSize(new Dimension(10000, 10000));
		rulesScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		rulesScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// 64 pixels per wheel notch, so scrolling through tall rule rows is not tediously slow.
		rulesScrollPane.getVerticalScrollBar().setUnitIncrement(64);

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
		// Default 55, allowed 1 to 120 in steps of 1.
		workzoneSpeedSpinner = new JSpinner(workzoneSpeedSpinnerModel = new SpinnerNumberModel(55, 1, 120, 1));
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

		// Toggling this changes what getAvailableSources returns, so pickers opened afterwards
		// gain or lose the "Workzone Active" source.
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
			// Offers target roles plus message board units, sorted by ScenarioAction's natural
			// order. Cancelling returns null, which clears the stored unit and resets the label.
			MsgScenarioList.ScenarioAction[] actions = getActions(1);
			Arrays.sort(actions);
			ListDialog<MsgScenarioList.ScenarioAction> dialog = new ListDialog<>();
			MsgScenarioList.ScenarioAction unit = dialog.getSelection("Select the unit to act as the master Smart Workzone Active control switch", "Select", actions, actionCellRenderer);
			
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
			// The list holds the workzone pseudo-source, virtual sources and sensor roles as well
			// as real sources; cancelling clears the choice.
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
			// Same picker as the permanent sensor; returnRule saves the chosen source's sensorID.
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
				// The report label is filled from the unit name only while it is empty, so a label
				// the user typed survives picking another unit.
				if(endOfWorkzoneReportLabel.getText().length() == 0) {
					endOfWorkzoneReportLabel.setText(src.name);
				}
			} else {
				endOfWorkzoneLabel.setText("[None]");
			}
		});

		line.add(Box.createHorizontalStrut(16));
		endOfWorkzoneReportLabel = new JTextField();
		line.add(endOfWorkzoneReportLabel);

		line.add(Box.createHorizontalGlue());

		line = Box.createHorizontalBox();
		reporting_pane.add(line);
		line.add(new JLabel("Non-Rule Active Workzone sensor Units: "));
		// Shows chosen sources with a "+" row; returnRule saves their sensorIDs and scenario()
		// restores them with setSourcesFromIDs.
		nonRuleExtraActiveWorkzoneSensorUnits = new MultiSourceList();
		line.add(nonRuleExtraActiveWorkzoneSensorUnits);

		line.add(Box.createHorizontalGlue());

		line = Box.createHorizontalBox();
		reporting_pane.add(line);
		line.add(new JLabel("Summary CSV Header Override:"));
		summaryCsvHeaderOverride = new JTextField();
		// Lets the field stretch horizontally while keeping its preferred height.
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

		// Holds one column per report class; classes can be for message board targets (+PCMS) or
		// sensors (+Sensor).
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
				// true makes a target class, whose rows are message boards and target roles from
				// getActions(1).
				ReportSensorClassUI c = new ReportSensorClassUI(true);
				reportClassesPane.add(c);
				reportSensorClasses.add(c);
				reportClassesPane.revalidate();
		});

		button = new JButton(TR.get("+Sensor"));
		line.add(button);

		reportClassesPane = Box.createHorizontalBox();
	    class_panel.add(reportClassesPane);

		button.addActionListener((ev) -> {
				// false makes a sensor class, whose rows are data sources chosen from
				// getAvailableSources.
				ReportSensorClassUI c = new ReportSensorClassUI(false);
				reportClassesPane.add(c);
				reportSensorClasses.add(c);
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

		// Error rules use the same Rule class with type 1, so their pickers and lists differ from
		// standard rules.
		SmartzoneGuiConstants.JButtonNormal newErrorRuleButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonLarge);
		add_error_line.add(newErrorRuleButton);
		newErrorRuleButton.setToolTipText("Add a new rule");
		newErrorRuleButton.addActionListener((action) -> {
			createNewErrorRule();
		});
		
		// Vertical box of error Rule rows, kept in step with errorRules.
		errorRulesPane = Box.createVerticalBox();

		
		errorRulesScrollPane = new JScrollPane(errorRulesPane);
		errorRulesScrollPane.setPreferredSize(new Dimension(10000, 10000));
		errorRulesScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		errorRulesScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		errorRulesScrollPane.getVerticalScrollBar().setUnitIncrement(64);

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

		// Two equal columns: sensor roles on the left, message board roles on the right.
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
			createNewSensorUnitRole();
		});

		// Rows are inserted at index 0, so the newest role appears at the top.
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
		// Virtual sources are listed here and also offered to every condition picker through
		// getAvailableSources.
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
		// Enables or disables Configure and Deactivate with every selection change.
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
		button2.setAlignmentX(0.5f);
		button2.setMaximumSize(new Dimension(1000, 80));

		bbox.add(new ThinVerticalStrut(8));

		button2 = virtualSourceConfigureButton = new JButton(TR.get("Configure Virtual Source"));
		bbox.add(button2);
		button2.addActionListener(this::configureVirtualSource);
		button2.setAlignmentX(0.5f);
		button2.setMaximumSize(new Dimension(1000, 80));
		// Disabled until an entry is selected; virtualSourceSelectionChanged turns both buttons on
		// and off together.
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
		
		// Rows are inserted at index 0; scenario() revalidates this panel after loading rows into
		// it.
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
		
		// Rows are inserted at index 0 by createNewMonitor.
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
		
		// Rows are inserted at index 0 by createNewDynamicWazeAlert.
		dynamicWazeAlertPanel = Box.createVerticalBox();

		dynamicWazeAlertScrollPane = new JScrollPane(dynamicWazeAlertPanel);
		rationalizeScrollPane(dynamicWazeAlertScrollPane);
		main_panel2.add(dynamicWazeAlertScrollPane);

		
	
		Box footer = Box.createHorizontalBox();
		mainPane.add(footer, BorderLayout.SOUTH);
		footer.add(Box.createHorizontalGlue());
		
		SmartzoneGuiConstants.JButtonNormal saveSnapshotButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("Save Snapshot"), SmartzoneGuiConstants.buttonLarge);

		saveSnapshotButton.addActionListener((action) -> {
			// The snapshot records the stored scenario, not the unsaved edits in this window, as
			// the prompt tells the user.
			saveSnapshot();
		});
		footer.add(saveSnapshotButton);

		footer.add(Box.createHorizontalStrut(16));
		
		SmartzoneGuiConstants.JButtonNegativeAction cancelButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("Cancel"), SmartzoneGuiConstants.buttonLarge);
		// Only disposes the frame; the handler is never called, so no edits leave the editor.
		cancelButton.addActionListener((action) -> {
			window.dispose();
		});

		footer.add(cancelButton);
		footer.add(Box.createHorizontalStrut(16));
		SmartzoneGuiConstants.JButtonNormal okButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("OK"), SmartzoneGuiConstants.buttonLarge);

		okButton.addActionListener((action) -> {
			// returnRule may keep the window open when a check fails.
			returnRule();
		});
		footer.add(okButton);

		// The size is set before showing; the frame is centred on the main frame after it becomes
		// visible.
		window.setSize(new Dimension(1900, 900));
		window.setVisible(true);
		window.setLocationRelativeTo(CommandCenter.frame);

		
    }
	
	// The row goes to index 0 so the newest appears on top, while monitorLines keeps creation
	// order. Returned so scenario() can fill it from a saved account.
	private MonitorLine createNewMonitor() {
		MonitorLine line = new MonitorLine();
		monitorLines.add(line);
		monitorPanel.add(line, 0);
		monitorPanel.revalidate();
		return line;
	}
	
	// One monitoring row: a chosen account plus an error window in minutes. ruleValue converts it
	// to a MonitoringAccount and takeValues restores one; the delete button removes the row from
	// both monitorLines and the panel.
	private final class MonitorLine extends JComponent
	{
		private static final long serialVersionUID = 1L;
		private JLabel accountLabel;
		private MsgUserAccount account;
		/**
		 * Minutes, default 10, from 1 to 60; saved as seconds, so 10 minutes becomes an
		 * errorWindow of 600.
		 */
		SpinnerNumberModel windowModel = new SpinnerNumberModel(10, 1, 60, 1); 

		public MonitorLine() {
			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
			
			add(new JLabel(TR.get("Account:") + " "));
			
			accountLabel = new JLabel("[None]");
			accountLabel.setForeground(Color.BLUE);
			add(accountLabel);

			add(new ThinHorizontalStrut(16));

			JButton b = new JButton("Change");
			add(b);
			// Opens the account picker; the chosen account replaces the current one even when the
			// picker is cancelled.
			b.addActionListener(ev -> changeAccount());

			add(new ThinHorizontalStrut(32));

			add(new JLabel(TR.get("Error Window:")));
			JSpinner windowSpinner = new JSpinner(windowModel);
			// The maximum width is the preferred width plus 24 pixels, so the spinner cannot
			// stretch across the row.
			setWidth(windowSpinner, windowSpinner.getPreferredSize().width + 24);
			add(windowSpinner);
			windowSpinner.setToolTipText(TR.get("The amount of time an error can go on before the user should be notified. This is to avoid notification on transient problems such as a cell network being slow for a few minutes, then going back to normal."));
			add(new JLabel(" " + TR.get("minutes")));

			add(Box.createHorizontalGlue());
	
			b = new JButton(EasyIcon.getIcon("images/button_delete_small.png"));
			b.addActionListener(ev -> {
				// Removing from both the list and the panel keeps returnRule from saving a row
				// that is no longer shown.
				monitorLines.remove(this);
				monitorPanel.remove(this);
				monitorPanel.revalidate();
			});
			add(b);

			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 2), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		}
		
		/**
		 * Shows "[None]" for null, "username (Full Name)" when a full name is present, and
		 * otherwise the bare username.
		 */
		private void showUsername(MsgUserAccount a) {
			if (a == null)
				accountLabel.setText("[None]");
			else if (a.fullName != null && !a.fullName.isEmpty())
				accountLabel.setText(String.format("%s (%s)", a.username, a.fullName));
			else
				accountLabel.setText(a.username);

		}
		
		/**
		 * Lists the signed-in account first, then every account from the account list when one
		 * exists. Cancelling returns null, which clears the account and shows "[None]".
		 */
		private void changeAccount() {
			MsgUserAccount user = CommandCenter.getSolarNetAccount();
			MsgUserList list = CommandCenter.getSolarNetAccounts();
			
			// Capacity counts the listed users plus the signed-in account, or just 1 when there is
			// no list.
			ArrayList<MsgUserAccount> accounts = new ArrayList<>(list!=null&&list.users!=null?list.users.length+1:1);
			accounts.add(user);
			if (list != null && list.users != null)
				for (MsgUserAccount u : list.users)
					accounts.add(u);
			
			ListDialog<MsgUserAccount> d = new ListDialog<MsgUserAccount>();
			account = d.getSelection("Select an account.", "Select", accounts.toArray(new MsgUserAccount[accounts.size()]), new AccountComponentRenderer());
			showUsername(account);
		}
		
		/**
		 * Without a chosen account, username and accountID stay at their defaults but the window
		 * is still set. Minutes become seconds: 15 becomes 900.
		 */
		public MsgScenarioList.MonitoringAccount ruleValue() {
			MsgScenarioList.MonitoringAccount ma = new MsgScenarioList.MonitoringAccount();
			
			if (account != null) {
				ma.username = account.username;
				ma.accountID = account.id;
			}
			ma.errorWindow = 60*windowModel.getNumber().intValue();
			
			return ma;
		}

		/**
		 * Matches accountID against the signed-in account and then every listed account; a later
		 * match overrides an earlier one, and no match leaves "[None]". Seconds are divided by 60
		 * with integer division, so 90 seconds shows as 1 minute.
		 */
		public void takeValues(MsgScenarioList.MonitoringAccount ma) {
			System.out.printf("\ntakeValues(%s)\n\n", ma);
			MsgUserAccount user = CommandCenter.getSolarNetAccount();
			MsgUserList list = CommandCenter.getSolarNetAccounts();
			
			boolean handled = false;
			if (user.id.equals(ma.accountID)) {
				account = user;
				showUsername(user);
				handled = true;
			}
			for (MsgUserAccount u : list.users) {
				if (u.id.equals(ma.accountID)) {
					account = u;
					showUsername(u);
					handled = true;
				}
			}
			
			windowModel.setValue(ma.errorWindow / 60);
		}
	}
	
	// The row goes to index 0 so the newest appears on top, while dynamicWazeAlertLines keeps
	// creation order for saving.
	private DynamicWazeAlertLine createNewDynamicWazeAlert() {
		DynamicWazeAlertLine line = new DynamicWazeAlertLine();
		dynamicWazeAlertLines.add(line);
		dynamicWazeAlertPanel.add(line, 0);
		dynamicWazeAlertPanel.revalidate();
		return line;
	}

	// Editor row for one dynamic tracking alert: a name, a sensor role to follow, a maximum
	// distance in feet, a street name fragment and four direction flags. takeValues loads a
	// DynamicTrackingAlert, toMessage builds one, and the test button sends the current settings
	// to the server and shows the reply.
	private final class DynamicWazeAlertLine extends JComponent
	{
		private static final long serialVersionUID = 1L;
		
		// Internal values kept to identify the alert...
		private java.lang.String instanceId;
		/**
		 * Name as loaded; getActions(4) uses it as the display name of this alert's partner feed
		 * action, while addAction reads the text field instead.
		 */
		private java.lang.String alertName;
		
		// Selected values...
		private UnitRoleLine selectedRole;
		/**
		 * Last value accepted by the distance field's listener; null until something is typed or
		 * loaded, and saved as 0 in that case.
		 */
		private Integer maximumDistanceFeet;
		
		// Visible fields...
		private JLabel roleLabel;
		private JTextField alertNameTextField;
		private JTextField nameMatchingTextField;
		private JTextField maximumDistanceTextField;
		private JCheckBox unitMatchNorthCheckBox;
		private JCheckBox unitMatchSouthCheckBox;
		private JCheckBox unitMatchEastCheckBox;
		private JCheckBox unitMatchWestCheckBox;

		/**
		 * Last accepted text of the distance field; rejected edits are rolled back to it.
		 */
		private String maximumDistanceTextFieldCurrentValue;

		public DynamicWazeAlertLine() {
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			
			
			// ALERT NAME
			{
				JPanel linePanel = new JPanel();
				linePanel.setLayout(new BoxLayout(linePanel, BoxLayout.LINE_AXIS));
				add(linePanel);
				linePanel.add(new JLabel(TR.get("Alert Name:")+" "));
				
				alertNameTextField = new JTextField(35);
				// The maximum size is pinned to the 35-column preferred size so the layout does
				// not stretch the field.
				alertNameTextField.setMaximumSize(new Dimension(alertNameTextField.getPreferredSize().width, alertNameTextField.getPreferredSize().height));
				linePanel.add(alertNameTextField);
				
				JButton b = new JButton(EasyIcon.getIcon("images/button_delete_small.png"));
				b.addActionListener(ev -> {
					// The row leaves both the list and the panel; repaint clears the gap it
					// leaves.
					dynamicWazeAlertLines.remove(this);
					dynamicWazeAlertPanel.remove(this);
					dynamicWazeAlertPanel.revalidate();
					dynamicWazeAlertPanel.repaint();
				});
				linePanel.add(Box.createHorizontalGlue());
				linePanel.add(b);
			}
			
			// ROLE TO TRACK
			{
				JPanel linePanel = new JPanel();
				linePanel.setLayout(new BoxLayout(linePanel, BoxLayout.LINE_AXIS));
				add(linePanel);
				
				linePanel.add(new JLabel(TR.get("Role to track:")+" "));
				
				roleLabel = new JLabel("[None]");
				roleLabel.setForeground(Color.BLUE);
				linePanel.add(roleLabel);
	
				linePanel.add(new ThinHorizontalStrut(16));
	
				JButton b = new JButton("Change");
				linePanel.add(b);
				b.addActionListener(ev -> changeRole());
	
				// add returns the strut it was given, and adding it to linePanel then moves it
				// there, since a Swing component has only one parent.
				linePanel.add(add(new ThinHorizontalStrut(32)));
				
				linePanel.add(new JLabel(TR.get("Max distance(ft):")+" "));
				
				// Six columns matches the six characters the listener accepts.
				maximumDistanceTextField = new JTextField(6);
				maximumDistanceTextFieldCurrentValue = "";
				maximumDistanceTextField.setText(maximumDistanceTextFieldCurrentValue);
				maximumDistanceTextField.setMaximumSize(new Dimension(maximumDistanceTextField.getPreferredSize().width, maximumDistanceTextField.getPreferredSize().height));
				linePanel.add(maximumDistanceTextField);
				
				//add document listener for validation
				maximumDistanceTextField.getDocument().addDocumentListener(
						(SpeedHighlightComponent.SimpleDocumentListener) e -> {
								// Skips notifications where the text already equals the accepted
								// value, such as the ones raised by a rollback's own setText.
								if ( ! maximumDistanceTextFieldCurrentValue.equals(maximumDistanceTextField.getText()))
								{
									String newValue = maximumDistanceTextField.getText();
									boolean rollback = false;
									// Over six characters, or text that is not an integer, is
									// rejected: with "120" accepted, typing "x" to make "120x"
									// restores "120". An empty field is accepted and stored as 0.
									if ( newValue.length() > 6)
									{
										rollback = true;
									}
									else {
										try {
											int v = newValue.length() > 0 ? Integer.parseInt(newValue) : 0;
											maximumDistanceTextFieldCurrentValue = newValue;
											maximumDistanceFeet = v;
										} catch (NumberFormatException nfe) {
											rollback = true;
										}
									}
									// The rollback is posted with invokeLater because a Swing
									// document cannot be modified from inside its own listener;
									// doing so throws IllegalStateException.
									if ( rollback)
										SwingUtilities.invokeLater(() -> maximumDistanceTextField.setText(maximumDistanceTextFieldCurrentValue));
								}
						});

				
				linePanel.add(Box.createHorizontalGlue());
			}
			
			
			// STREET NAME MATCHING
			{
				JPanel linePanel = new JPanel();
				linePanel.setLayout(new BoxLayout(linePanel, BoxLayout.LINE_AXIS));
				add(linePanel);
				
				linePanel.add(new JLabel(TR.get("Street name fragment:")+" "));
				
				// Fifty columns, pinned to that width like the name field.
				nameMatchingTextField = new JTextField(50);
				nameMatchingTextField.setMaximumSize(new Dimension(nameMatchingTextField.getPreferredSize().width, nameMatchingTextField.getPreferredSize().height));
				linePanel.add(nameMatchingTextField);
				
				linePanel.add(Box.createHorizontalGlue());
			}
			
			// Direction
			{
				JPanel linePanel = new JPanel();
				linePanel.setLayout(new BoxLayout(linePanel, BoxLayout.LINE_AXIS));
				add(linePanel);
				
				linePanel.add(new JLabel(TR.get("Match Direction:")+" "));
				
				unitMatchNorthCheckBox = new JCheckBox("north");
				// Every direction starts checked; takeValues only clears the ones a saved alert
				// has set to false.
				unitMatchNorthCheckBox.setSelected(true);
				linePanel.add(unitMatchNorthCheckBox);
				linePanel.add(new ThinHorizontalStrut(32));
				
				unitMatchSouthCheckBox = new JCheckBox("south");
				unitMatchSouthCheckBox.setSelected(true);
				linePanel.add(unitMatchSouthCheckBox);
				linePanel.add(new ThinHorizontalStrut(32));

				unitMatchEastCheckBox = new JCheckBox("east");
				unitMatchEastCheckBox.setSelected(true);
				linePanel.add(unitMatchEastCheckBox);
				linePanel.add(new ThinHorizontalStrut(32));
				
				unitMatchWestCheckBox = new JCheckBox("west");
				unitMatchWestCheckBox.setSelected(true);
				linePanel.add(unitMatchWestCheckBox);
				
				linePanel.add(Box.createHorizontalGlue());
			}
			
			
			// TEST MATCHING
			{
				JPanel line4Panel = new JPanel();
				line4Panel.setLayout(new BoxLayout(line4Panel, BoxLayout.LINE_AXIS));
				add(line4Panel);
				
				JButton testMatchingButton = new JButton(TR.get("Test Dynamic Tracking"));
				testMatchingButton.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent arg0) {

						// Builds the test request from the current widgets rather than from a
						// saved alert, so unsaved edits can be tried.
						MsgPartnerFeed msg = new MsgPartnerFeed();
						msg.dynamicTrackingTestRequest = new MsgPartnerFeed.DynamicTrackingTestRequest();
						msg.dynamicTrackingTestRequest.dta = new MsgScenarioList.DynamicTrackingAlert();
						msg.dynamicTrackingTestRequest.dta.streetNameSubstring = nameMatchingTextField.getText();
						msg.dynamicTrackingTestRequest.dta.matchNorth = unitMatchNorthCheckBox.isSelected();
						msg.dynamicTrackingTestRequest.dta.matchSouth = unitMatchSouthCheckBox.isSelected();
						msg.dynamicTrackingTestRequest.dta.matchEast = unitMatchEastCheckBox.isSelected();
						msg.dynamicTrackingTestRequest.dta.matchWest = unitMatchWestCheckBox.isSelected();
						msg.dynamicTrackingTestRequest.dta.matchNorth = unitMatchNorthCheckBox.isSelected();
						msg.dynamicTrackingTestRequest.dta.maximumDistanceFeet = maximumDistanceFeet;
						
						// A role must already be chosen. The implementer ID is cut at the first
						// "::", so "UNIT7::radar" looks up asset "UNIT7", whose name and GPS
						// position go into the request.
						MsgScenarioList.Role selectedRoleInstance = selectedRole.toRole();
						msg.dynamicTrackingTestRequest.roleName = selectedRoleInstance.roleName;
						msg.dynamicTrackingTestRequest.roleImplementerSolarnetId = selectedRoleInstance.currentImplementerID;
						String unit_id = selectedRoleInstance.currentImplementerID.replaceFirst("::.*", "");
						PowerUnit unit = CommandCenter.getAsset(unit_id);
						msg.dynamicTrackingTestRequest.roleImplementerName = unit.getUnitName();
						GpsPosition pos = unit.position;
						msg.dynamicTrackingTestRequest.unitPosition = new DtoGeoPosition(pos.lat, pos.lon);
						
						// The reply is expected to be a MsgPartnerFeedResponse whose test result
						// is shown in a dialog over the editor; any cast or display failure is
						// logged.
						AugmentedRunnable<MsgResponse> responseHandler = new AugmentedRunnable<MsgResponse>() {
							@Override
							public void run(MsgResponse m) {
								try {
									MsgPartnerFeedResponse pfr = (MsgPartnerFeedResponse)m;
									new DynamicTrackingTestDialog(window, pfr.dynamicTrackingTestResult);
								}
								catch(Exception e) {
									Log.error("test", "exception ", e);									
								}
							};
						};

						// Sent asynchronously; the handler above runs when the reply arrives.
						CommandCenter.sendControlMessage(msg, responseHandler);
					}
				});
				line4Panel.add(testMatchingButton);
				
			}	
			
	
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 2), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		}
		
		
		/**
		 * Offers only sensor roles, sorted by name through UnitRoleLine.compareTo and shown
		 * without a renderer, so their toString gives the name. Cancelling keeps the previous
		 * role, and the label update is posted to the event queue.
		 */
		private void changeRole() {
			ArrayList<UnitRoleLine> roles = new ArrayList<>();
			for (UnitRoleLine l : unitSensorRoles) {
				roles.add(l);
			}
			Collections.sort(roles);
				
			ListDialog<UnitRoleLine> d = new ListDialog<UnitRoleLine>();
			UnitRoleLine newlySelectedRole = d.getSelection("Select a role.", "Select", roles.toArray(new UnitRoleLine[roles.size()]), null);
			if ( newlySelectedRole != null)
				selectedRole = newlySelectedRole;
			if ( selectedRole != null)
				SwingUtilities.invokeLater(()-> {roleLabel.setText(selectedRole.toRole().roleName);});
		}

		
		/**
		 * The role is found by id among unitRoles, so roles must exist before alerts are loaded,
		 * which is why scenario() creates them first. Widget updates are posted with invokeLater,
		 * the checkboxes start selected so only false flags need applying, and a distance of 0 or
		 * less leaves the field empty.
		 */
		public void takeValues(MsgScenarioList.DynamicTrackingAlert a) {
			
			instanceId = a.instanceId;
			alertName = a.name;

			if (a.roleId != null)
			{
				selectedRole = null;
				for (UnitRoleLine l : unitRoles) {
					if (a.roleId.equals(l.roleID)) {
						selectedRole = l;
						break;
					}
				}				
				if ( selectedRole != null) {
					SwingUtilities.invokeLater(()-> {roleLabel.setText(selectedRole.toRole().roleName);});
				}
			}
			if ( a.name != null) {
				SwingUtilities.invokeLater(()-> {alertNameTextField.setText(alertName);});
			}
			// Setting the field text goes through the document listener, which accepts it as the
			// current value because it parses as an integer.
			if (a.maximumDistanceFeet > 0) {
				maximumDistanceFeet = a.maximumDistanceFeet;
				SwingUtilities.invokeLater(()-> {maximumDistanceTextField.setText(""+maximumDistanceFeet);});
			}
			if (a.streetNameSubstring != null && !a.streetNameSubstring.trim().isEmpty()) {
				SwingUtilities.invokeLater(()-> {nameMatchingTextField.setText(a.streetNameSubstring);});
			}
			if (!a.matchNorth) {
				SwingUtilities.invokeLater(()-> {unitMatchNorthCheckBox.setSelected(false);});
			}
			if (!a.matchSouth) {
				SwingUtilities.invokeLater(()-> {unitMatchSouthCheckBox.setSelected(false);});
			}
			if (!a.matchEast) {
				SwingUtilities.invokeLater(()-> {unitMatchEastCheckBox.setSelected(false);});
			}
			if (!a.matchWest) {
				SwingUtilities.invokeLater(()-> {unitMatchWestCheckBox.setSelected(false);});
			}
		}

		/**
		 * A blank name and a blank street fragment are saved as null, and no role saves a null
		 * roleId. An alert that was never loaded has no instanceId, so each call generates a new
		 * random UUID without storing it back in the field.
		 */
		public MsgScenarioList.DynamicTrackingAlert toMessage() {
			MsgScenarioList.DynamicTrackingAlert result = new MsgScenarioList.DynamicTrackingAlert();
			result.instanceId = (instanceId != null) ? instanceId : UUID.randomUUID().toString();
			result.name = alertNameTextField.getText().trim();
			if ( result.name.isEmpty())
				result.name = null;
			result.roleId = selectedRole != null ? selectedRole.toRole().id : null;
			result.maximumDistanceFeet =  maximumDistanceFeet != null ? maximumDistanceFeet : 0;
			result.streetNameSubstring = nameMatchingTextField.getText().trim();
			if ( result.streetNameSubstring.isEmpty())
				result.streetNameSubstring = null;
			result.matchNorth = unitMatchNorthCheckBox.isSelected();
			result.matchSouth = unitMatchSouthCheckBox.isSelected();
			result.matchEast = unitMatchEastCheckBox.isSelected();
			result.matchWest = unitMatchWestCheckBox.isSelected();
			return result;
		}
		
	}
	
	/* Give a scroll pane a large preferred size so that it takes the space it is given,
	 * and set its scroll bar policies and scroll speed.
	 */
	private void rationalizeScrollPane(JScrollPane scrollPane) {
		scrollPane.setPreferredSize(new Dimension(10000, 10000));
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.getVerticalScrollBar().setUnitIncrement(64);
	}

	// A type 0 role recorded in unitRoles and unitSensorRoles; sensor roles also appear as
	// pseudo-sources in getAvailableSources.
	private UnitRoleLine createNewSensorUnitRole() {
		UnitRoleLine u = new UnitRoleLine(0);
		unitRoles.add(u);
		unitSensorRoles.add(u);
		unitSensorRolePanel.add(u, 0);
		
		unitSensorRolePanel.revalidate();
		return u;
	}
	
	// A type 1 role recorded in unitRoles and unitTargetRoles; target roles appear as
	// pseudo-actions in getActions(1) and under "Roles" in the action picker.
	private UnitRoleLine createNewTargetUnitRole() {
		UnitRoleLine u = new UnitRoleLine(1);
		unitRoles.add(u);
		unitTargetRoles.add(u);
		unitTargetRolePanel.add(u, 0);
		unitTargetRolePanel.revalidate();
		return u;
	}


    // Row for one unit role. A sensor role (type 0) is implemented by a data source and offered to
    // conditions as a pseudo-source; a target role (type 1) is implemented by a message board
    // action and offered to actions as a pseudo-action. Both pseudo forms carry the role's ID, so
    // rules point at the role and changing the implementer changes no rule.
    private final class UnitRoleLine extends JComponent implements Comparable<UnitRoleLine>
    {
        private static final long serialVersionUID = 1L;
        private String roleID = null;
        private JTextField text;
        private JLabel sourceLabel;
        private ListCellRenderer<MsgItsDataSources.ItsSource> sourceCellRenderer = new SourceCellComponentRenderer<MsgItsDataSources.ItsSource>();
        private ListCellRenderer<MsgScenarioList.ScenarioAction> actionCellRenderer = new SourceCellComponentRenderer<MsgScenarioList.ScenarioAction>();
        private MsgItsDataSources.ItsSource source = null;
        private MsgScenarioList.ScenarioAction target = null;
        /**
         * 0 for a sensor role, 1 for a target role; it decides which picker changeSource opens and
         * what toRole records as the implementer.
         */
        private int type;
        private JComboBox<DropdownUnitType> typeDropdown;

        public UnitRoleLine(int type) { 
            this.type = type;
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            
            add(new JLabel(TR.get("Role Name")+": "));
            text = new JTextField(14);
            text.setMaximumSize(text.getPreferredSize());
            add(text);

            add(new ThinHorizontalStrut(12));
            
            add(new JLabel(TR.get("Type")+": "));
            // The dropdown's choices come from the constructor's type, which scenario() picks from
            // the saved roleType so takeValues finds a matching entry.
            typeDropdown = getTypeDropdown(type);
            typeDropdown.setMaximumSize(typeDropdown.getPreferredSize());
            add(typeDropdown);
            
            
            add(new ThinHorizontalStrut(12));
            add(new JLabel(TR.get("Implemented by:")+" "));
            add(sourceLabel = new JLabel("[none]"));
            sourceLabel.setForeground(Color.BLUE);
            add(new ThinHorizontalStrut(8));
            JButton b = new JButton(TR.get("Change"));
            add(b);
            b.addActionListener((ev)-> { changeSource(); });
            add(Box.createHorizontalGlue());
            
            b = new JButton(EasyIcon.getIcon("images/button_delete_small.png"));
            // The lambda uses the constructor's type argument to pick which list and panel lose
            // the row; unitRoles always loses it.
            b.addActionListener((ev)-> 
            {
                unitRoles.remove(this);
                if(type == 1)
                {
                    unitTargetRoles.remove(this);
                    unitTargetRolePanel.remove(this);
                    unitTargetRolePanel.revalidate();
                }
                else
                {
                    unitSensorRoles.remove(this);
                    unitSensorRolePanel.remove(this);
                    unitSensorRolePanel.revalidate();
                }
            });
            add(b);
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 2), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
        }
        
        /**
         * Sensor roles pick from getAvailableSources, which also lists the sensor roles
         * themselves; target roles pick from getActions(1), sorted. Cancelling keeps the current
         * implementer.
         */
        private void changeSource()
        {
            if(type == 0)
            {
                ListDialog<MsgItsDataSources.ItsSource> dialog = new ListDialog<>();
                MsgItsDataSources.ItsSource src = dialog.getSelection("Please select a data source", "Select", getAvailableSources(), sourceCellRenderer);
                if(src != null)
                {
                    source = src;
                    sourceLabel.setText(src.name);
                }
            }
            else //TARGET Role
            {
                MsgScenarioList.ScenarioAction[] actions = getActions(1);
                Arrays.sort(actions);
                ListDialog<MsgScenarioList.ScenarioAction> dialog = new ListDialog<>();
                MsgScenarioList.ScenarioAction trgt = dialog.getSelection("Please select a target", "Select", actions, actionCellRenderer);
                if(trgt != null)
                {
                    target = trgt;
                    sourceLabel.setText(trgt.targetName);
                }
            }
        }
        
        /**
         * Restores a Role: the saved ID is reused so rules referring to it stay valid, the name is
         * set, and the dropdown entry whose id equals r.type is selected. Target implementers are
         * searched in getActions(1) by target, sensor implementers in getAvailableSources by id;
         * no match leaves "[none]", and for sensors an info line is logged.
         */
        public void takeValues(MsgScenarioList.Role r)
        {
            System.out.printf("UnitRoleLine.takeValues(%s)\n", r);
            roleID = r.id;
            type = r.roleType;
            text.setText(r.roleName);
            for(int i=0; i<typeDropdown.getItemCount(); i++)
            {
                // Each matching entry is selected in turn, so with duplicates the last one wins.
                if(r.type == typeDropdown.getItemAt(i).id)
                    typeDropdown.setSelectedIndex(i);
            }
            
            if(r.currentImplementerID != null)
            {
                if(type != 0)
                {
                    MsgScenarioList.ScenarioAction[] actions = getActions(1);
                    System.out.println("Looking for "+r.currentImplementerID + " in "+actions.length+" items.");
                    for(MsgScenarioList.ScenarioAction a : actions)
                    {
                        if(r.currentImplementerID.equals(a.target))
                        {
                            target = a;
                            sourceLabel.setText(a.targetName);
                            return;
                        }
                    }
                    return;
                }
                
                MsgItsDataSources.ItsSource[] avail = getAvailableSources();
                if(avail != null)
                {
                    for(MsgItsDataSources.ItsSource s : avail)
                    {
                        if(r.currentImplementerID.equals(s.id))
                        {
                            source = s;
                            sourceLabel.setText(s.name);
                            break;
                        }
                    }
                }
                
                if(source == null)
                    Log.info("ScenarioEditorWindow", "Couldn't find source %s", r.currentImplementerID); 
                    
            }
        }
        
        /**
         * Only the role name is checked: an empty name fails, with an error dialog when
         * giveFeedback is set. validateRules calls this for sensor roles only.
         */
        public boolean validate(boolean giveFeedback)
        {
            if(text.getText().length() == 0)
            {
                if(giveFeedback)
                    alert(TR.get("Unit Roles cannot have empty placeholder text."));
                return false;
            }
            return true;
        }
        
        /**
         * Creates the ID on first use from the current milliseconds XORed with the name's hash
         * code, printed as hex, and caches it. Anything that builds a Role, pseudo-source or
         * pseudo-action fixes it, including sorting and toString, so the ID reflects the name at
         * that first call.
         */
        private String getID()
        {
            if(roleID != null)
                return roleID;
            else
                return roleID = String.format("%x", (System.currentTimeMillis() ^ text.getText().hashCode()));
        }
        /**
         * The implementer is the target's id for a target role and the source's id for a sensor
         * role, and stays unset when none is chosen.
         */
        public MsgScenarioList.Role toRole()
        {
            MsgScenarioList.Role r = new MsgScenarioList.Role();
            r.id = getID();
            r.roleName = text.getText();
            
            if(type == 1) //Target
            {
                if(target != null) 
                {
                    System.out.println("Setting currentImplementerID to "+target.target);
                    r.currentImplementerID = target.target;
                }
            }
            else
            {
                if(source != null)
                    r.currentImplementerID = source.id;
            }
            
            r.roleType = type;
            // Saves the dropdown entry's id, not its index, so for a sensor role choosing
            // "Location" saves 22.
            r.type = typeDropdown.getItemAt(typeDropdown.getSelectedIndex()).id;
            return r;
        }
        
        /**
         * A pseudo-source whose id and sensorID are both the role ID and whose readingType is the
         * dropdown's id, so addSource picks the row class for that type; "Radar Speed" (0), for
         * instance, gets a RadarSourceComponent.
         */
        public MsgItsDataSources.ItsSource toItsSource()
        {
            MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
            s.id = getID();
            s.sensorID = getID();
            s.name = text.getText();
            s.readingType = typeDropdown.getItemAt(typeDropdown.getSelectedIndex()).id;
            
            return s;
        }
        
        /**
         * A pseudo-action whose id and target are both the role ID and whose type is the
         * dropdown's id, 1 for the only target choice, so it is handled like a message board
         * action.
         */
        public MsgScenarioList.ScenarioAction toScenarioAction()
        {
            MsgScenarioList.ScenarioAction a = new MsgScenarioList.ScenarioAction();
            a.id = getID();
            a.targetName = text.getText();
            a.target = getID();
            a.type = typeDropdown.getItemAt(typeDropdown.getSelectedIndex()).id;
            
            return a;
        }
        
        /**
         * Target roles offer only "Message Board" (1); sensor roles offer five reading types keyed
         * by the ids their conditions will use.
         */
        private JComboBox<DropdownUnitType> getTypeDropdown(int type)
        {
            if(type == 1)
            {
                //Target Dropdown
                return new JComboBox<>(new DropdownUnitType[]{
                        new DropdownUnitType(1, "Message Board")
                });
            }
            else
            {
                //Sensor dropdown
                return new JComboBox<>(new DropdownUnitType[]{
                        new DropdownUnitType(0, "Radar Speed"),
                        new DropdownUnitType(22, "Location"),
                        new DropdownUnitType(5, "BlueTooth Travel Time"),
                        new DropdownUnitType(17, "Traffic Service Travel Time"),
                        new DropdownUnitType(131, "Speed & Distance")
                });
            }
        }
        
        /**
         * Orders roles by name, treating a missing name as empty. Every call builds Roles, so
         * comparing also assigns IDs as a side effect.
         */
        @Override
        public int compareTo(UnitRoleLine o)
        {
            String ts = ""; //this string/os string will never be null
            if((toRole() != null) && (toRole().roleName != null)) ts = toRole().roleName;
            String os = "";
            if((o != null) && (o.toRole() != null) && (o.toRole().roleName != null)) os = o.toRole().roleName;

            return ts.compareTo(os);
        }
        
        @Override //we use this and toString will never be null
        public String toString()
        {
            // Gives the role name, or an empty string, so ListDialog shows names without a
            // renderer.
            return (toRole() != null) && (toRole().roleName != null) ? toRole().roleName : ""; 
        }
    } //End UnitRoleLine
  
  // Configure and Deactivate are usable only while something is selected.
  private void virtualSourceSelectionChanged()
  {
    MsgItsDataSources.ItsSource sel = virtualSourceList.getSelectedValue();
    virtualSourceConfigureButton.setEnabled(sel != null);
    virtualSourceDeactivateButton.setEnabled(sel != null);
  }
  
  // Opens the creation dialog over the current available sources. On save the source id becomes
  // "s:" plus its name, and it is inserted before the first entry whose name is not smaller
  // ignoring case, keeping the list sorted: with "alpha" and "Delta" present, "charlie" lands at
  // index 1, and a name equal to an existing one goes before it.
  private void newVirtualSource(ActionEvent e)
  {
      SmartzoneVirtualSensorCreationDialog manager = new SmartzoneVirtualSensorCreationDialog(); 
      final MsgItsDataSources msg = new MsgItsDataSources();
      msg.sources = getAvailableSources();
      manager.setSources(msg);
      manager.setSaveAction((MsgItsDataSources.ItsSource src)->{
        src.id = "s:" + src.name;
        Gson gson = new Gson();
        System.out.printf("Got %s\n", gson.toJson(src));
        
        boolean added = false;
        for(int i=0; i<virtualSourceListModel.size(); i++)
        {
          if(virtualSourceListModel.get(i).name.compareToIgnoreCase(src.name) >= 0)
          {
            virtualSourceListModel.add(i, src);
            added = true;
            break;
          }
        }
        // Appended when no existing name sorts at or after it, including when the list is empty.
        if(!added) virtualSourceListModel.addElement(src);
      });
      manager.show();
  }
  // Configure the selected virtual data source
  public void configureVirtualSource(ActionEvent e)
  {
    // More than one selected is refused because the save action replaces a single index.
    List<MsgItsDataSources.ItsSource> selection = virtualSourceList.getSelectedValuesList();
    if(selection.size() == 0)
    {
      CommandCenter.alert(TR.get("Please select a source."));
      return;
    }
    else if (selection.size() > 1)
    {
      CommandCenter.alert(TR.get("Only one may be configured at a time."));
      return;
    }
    // The index is captured now, so the save replaces whichever entry sits at that position when
    // the dialog saves.
    final int selected_index = virtualSourceList.getSelectedIndex();
    final MsgItsDataSources.ItsSource to_edit = selection.get(0);
    manager = new SmartzoneVirtualSensorCreationDialog();
    manager.show();
    MsgItsDataSources msg = new MsgItsDataSources();
    msg.sources = getAvailableSources();
    manager.setSources(msg);
    manager.setSaveAction((s)->{
      virtualSourceListModel.set(selected_index, s); //just update it in the view
    });
    manager.loadSource(to_edit);
  }
  
  // Removes every selected virtual source after the user confirms; conditions elsewhere that used
  // them are not touched here.
  public void deactivateVirtualSource(ActionEvent e)
  {
    List<MsgItsDataSources.ItsSource> selection = virtualSourceList.getSelectedValuesList();
    if(selection.isEmpty())
    {
      CommandCenter.alert(TR.get("You must select a source to deactivate."));
      return;
    }

    // For this one organization a password prompt must match a fixed string first; a wrong or
    // cancelled entry aborts.
    if("Trade Show".equals(SmartZone.currentSolarNetOrganizationName))
    {
        String pw = JOptionPane.showInputDialog("Please Input the Trade Show password:");
        if(!"<TRADE_SHOW_PASSWORD>".equals(pw)) return;
    }
    // Any answer other than Yes, including closing the dialog, aborts.
    if(JOptionPane.showConfirmDialog(CommandCenter.frame, TR.get("Deactivating a source will cause active SmartZone scenarios that depend on this source to stop functioning. Are you sure you wish to continue?"), TR.get("Deactivate SmartZone Source"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
      return;

    for(MsgItsDataSources.ItsSource s : selection)
      virtualSourceListModel.removeElement(s);
  }

  // Pairs a reading or unit type id with its display name; toString returns the name so the combo
  // shows it, and the id is what gets saved.
  static class DropdownUnitType
  {
      public final String name;
      public final int id;
      public DropdownUnitType(int i, String n)
      {
          id = i;
          name = n;
      }
      
      @Override
      public String toString()
      {
          return name;
      }
      
  }
  
  // The row is inserted at the top of the panel and appended to the list; the caller revalidates.
  private TextSubstitionRule createNewTextSubstitution()
  {
      TextSubstitionRule r = new TextSubstitionRule();
      textSubstitutionRules.add(r);
      textReplacePanel.add(r, 0);
      
      return r;
  }
  
  // Row mapping placeholder text in messages to a data source's value, with the decimal places and
  // rounding step to apply. validate requires both text and a source, and toRule converts it to a
  // TextReplacementRule.
  private final  class TextSubstitionRule extends JComponent
  {
      private static final long serialVersionUID = 1L;
      
      private JTextField text;
      private JLabel sourceLabel;
      private ListCellRenderer<MsgItsDataSources.ItsSource> sourceCellRenderer = new SourceCellComponentRenderer<MsgItsDataSources.ItsSource>();
      private MsgItsDataSources.ItsSource source = null;
      private String sourceID = null; //saved when the source is not found
      private JComboBox<Integer> precisionDropdown;
      private SpinnerNumberModel roundModel;
      public TextSubstitionRule() 
      { 
          setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
          
          add(new JLabel(TR.get("Text:")+" "));
          text = new JTextField(8);
          text.setMaximumSize(text.getPreferredSize());
          add(text);

          add(new ThinHorizontalStrut(8));
          add(new JLabel(TR.get("Replace With:")+" "));
          add(sourceLabel = new JLabel("[none]"));
          
          add(new ThinHorizontalStrut(6));
          JButton b = new JButton(TR.get("Change"));
          add(b);
          b.addActionListener((ev)-> { changeSource(); });
          
          add(new ThinHorizontalStrut(32));
          add(new JLabel(TR.get("Decimal Digits:")+" "));
          // Decimal digits from 0 to 6; the combo is not editable, so only these values can be
          // saved.
          precisionDropdown = new JComboBox<>(new Integer[]{0, 1, 2, 3, 4, 5, 6});
          precisionDropdown.setEditable(false);
          rationalize(precisionDropdown);
          add(precisionDropdown);
          
          add(new ThinHorizontalStrut(32));
          add(new JLabel(TR.get("Round to nearest:")+" "));
          // Default 0.5, from 0.0 to 1.0 in steps of 0.01.
          roundModel = new SpinnerNumberModel(0.5, 0.0, 1.0, 0.01);
          JSpinner rounder = new JSpinner(roundModel);
          rationalize(rounder);
          add(rounder);
                  
          add(Box.createHorizontalGlue());
          setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 2), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
      }
      
      /**
       * Matches r.sourceID against the available sources, by qualified ID when the saved ID is
       * qualified and by plain id otherwise. Each match overwrites the previous one and is
       * counted. With no match, or more than one, the raw ID is kept in sourceID and an error
       * logged; in the ambiguous case the last match stays selected.
       */
      public void takeValues(MsgScenarioList.TextReplacementRule r)
      {
          text.setText(r.text);
         
          MsgItsDataSources.ItsSource[] avail = getAvailableSources();
          int numberOfMatches = 0;
          if(avail != null)
          {
              for(MsgItsDataSources.ItsSource s : avail)
              {
                  if (MsgItsDataSources.ItsSource.isQualifiedSourceId(r.sourceID))
                  { //we have the qualifiedSourceId, so we want to check this way
                      if (r.sourceID.equals(s.getQualifiedSourceId())) 
                      {
                          numberOfMatches++;
                          source = s;
                          sourceLabel.setText(s.name);
                      }
                  }
                  else
                  {   //unqualified sourceId, match on the plain id
                      if(r.sourceID.equals(s.id))
                      {
                          numberOfMatches++;
                          source = s;
                          sourceLabel.setText(s.name);
                      }
                  }
              }
          }
          if(source == null)
          {
              Log.error("ScenarioEditorWindow", "Couldn't find text replacement source %s", r.sourceID);
              sourceID = r.sourceID;
          }          
          else if (numberOfMatches > 1) 
          {                
            Log.error("ScenarioEditorWindow", "text replacement sourceID is not unique %s", r.sourceID);
            sourceID = r.sourceID; //save the String, we cannot use this source, something is fishy!
          }               
          
          // setSelectedItem relies on Integer equality, so a saved value outside 0 to 6 leaves the
          // combo as it was.
          precisionDropdown.setSelectedItem(r.decimalPlaces);
          roundModel.setValue(r.roundTo);
      }
      
      /**
       * Uses the multi-selection dialog but keeps only the first chosen source; cancelling leaves
       * the current one.
       */
      private void changeSource()
      {
          ListDialog<MsgItsDataSources.ItsSource> dialog = new ListDialog<>();
          List<MsgItsDataSources.ItsSource> srcs = dialog.getSelections("Please select a data source for the condition", "Select", ScenarioEditorWindow.this.getAvailableSources(), sourceCellRenderer);
          if(srcs != null && srcs.size() > 0)
          {
              source = srcs.get(0);
              sourceLabel.setText(source.name);
          }
      }

      public boolean validate(boolean giveFeedback)
      {
          // An empty placeholder fails first; a missing source fails only when the text is
          // present.
          if(text.getText().length() == 0)
          {
              if(giveFeedback)
                  alert(TR.get("Sensor substitution rules cannot have empty placeholder text."));
              return false;
          }
          else if(source == null)
          {
              if(giveFeedback)
                  alert(TR.get("Sensor substution rules must have a data source selected to substitute for the placeholder text."));
              return false;
          }
          return true;
      }
      
      /**
       * Saves the source's plain id; callers must run validate first because a null source fails
       * here.
       */
      public MsgScenarioList.TextReplacementRule toRule()
      {
          MsgScenarioList.TextReplacementRule r = new MsgScenarioList.TextReplacementRule();
          r.text = text.getText();
          r.sourceID = source.id;
          
          r.decimalPlaces = precisionDropdown.getItemAt(precisionDropdown.getSelectedIndex());
          r.roundTo = roundModel.getNumber().doubleValue();
          
          return r;
      }
  }

    // Base for action rows. Each subclass keeps its ScenarioAction in a, rebuilds it from its
    // widgets in getAction, and says in conflicts whether another row clashes, which validateRules
    // uses for error rules.
    private abstract class ActionComponent
        extends JComponent
    {
        private static final long serialVersionUID = 1L;
        ScenarioAction a;
        
        public ActionComponent() {
            // Keeps rows 32 pixels tall at most; subclasses raise this for taller layouts.
            setMaximumSize(new Dimension(10000, 32));
        }
        
        
        public abstract ScenarioAction getAction();

        public abstract boolean conflicts( ActionComponent other );

        /**
         * Red line when flagged by validateRules, otherwise the normal bevelled border.
         */
        public void setProblematic(boolean problematic)
        {
            if (problematic)
                this.setBorder(BorderFactory.createLineBorder(Color.red));
            else
                this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
        }
        /**
         * Swaps the action without rebuilding the row; ItemChangeListener uses it when the newly
         * chosen target has the same type as the old one.
         */
        public void changeAction( ScenarioAction newAction ) {
            this.a = newAction;
        }
    }


	// Base for condition rows. getCondition builds a ScenarioCondition from the row, setValues
	// restores one, and conflicts tells validateRules whether two rows on the same source clash.
	private abstract class SourceComponent extends JComponent
	{
		private static final long    serialVersionUID = 1L;

		protected ItsSource s;

		public SourceComponent() {
			// Rows are at most 96 pixels tall unless a subclass sets otherwise.
			setMaximumSize(new Dimension(10000,96));
		}

		public void setProblematic(boolean problematic) {
			if(problematic)
				setBorder(BorderFactory.createLineBorder(Color.red));
			else
				setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(2,2,2,2),
				BorderFactory.createLoweredBevelBorder()));
		}

		public ItsSource getSource() { return s; }

		public abstract ScenarioCondition getCondition();

		public abstract void setValues(ScenarioCondition values);

		public abstract boolean conflicts(SourceComponent other);

	}
    
    // Validates, builds a new ScenarioMsg from every tab, then disposes the window and hands the
    // result to the handler. A failed check shows an error and returns with the window still open
    // and nothing sent.
    private void returnRule() {
    	if (!validateRules(true))	return;
    	
    	ScenarioMsg scenario = new ScenarioMsg();
    	// Both "Select" and a missing dropdown leave jobsiteTitle unset.
    	String jobsiteTitle = jobsitesDropdown != null ? jobsitesDropdown.getSelectedItem().toString() : null;
    	if (jobsiteTitle!=null && !jobsiteTitle.equals("Select"))
    		scenario.jobsiteTitle = jobsiteTitle;
    	if (currentPrecedence !=null && currentPrecedence.equals("Min Takes Precedence"))
        	scenario.currentPrecedence=1;
    	else
    		scenario.currentPrecedence=0;
    	
    	scenario.title = titleInput.getText().trim();
    	// The spinner value is an Integer, so its text parses back to the same number.
    	scenario.workzoneSpeedLimit = Integer.parseInt(workzoneSpeedSpinner.getValue().toString());
    	scenario.useWorkzoneActiveControl = this.useActiveWorkzoneControl.isSelected();
    	if (this.workzoneActiveControlUnit!=null) {
    		scenario.workzoneActiveControlUnitID = this.workzoneActiveControlUnit.target;
    	}
    	if (this.permanentSensorUnit!=null) {
    		// Only one permanent sensor is stored, as its sensorID.
    		scenario.permanentSensorIDs = new String[] {this.permanentSensorUnit.sensorID};
    	}
    	
    	if (this.startOfWorkzoneUnit!=null) {
        	scenario.startOfWorkzoneUnitID = this.startOfWorkzoneUnit.sensorID;
        }

        if (this.endOfWorkzoneUnit!=null) {
            scenario.endOfWorkzoneUnitID = this.endOfWorkzoneUnit.sensorID;
        }
        
        // Saved even when empty; the same holds for both CSV overrides.
        scenario.endOfWorkzoneReportLabel = this.endOfWorkzoneReportLabel.getText();
        
        scenario.summaryCsvHeaderOverride = this.summaryCsvHeaderOverride.getText();
        scenario.detailCsvHeaderOverride = this.detailCsvHeaderOverride.getText();
        
        ArrayList<ItsSource> extra_sensors = this.nonRuleExtraActiveWorkzoneSensorUnits.getSources();
        // Left null when no extra sensors are chosen.
        if (extra_sensors!=null && extra_sensors.size()>0) {
            int count = extra_sensors.size();
            
            String[] ids = new String[count];
            
            for(int i=0; i<count; ++i) {
                ids[i] = extra_sensors.get(i).sensorID;
            }
            
            scenario.additionalActiveWorkzoneReportSensors = ids;
        }
        
        // Left null when there are no report classes; otherwise saved in on-screen order.
        if(reportSensorClasses.size() > 0) {
            ArrayList<ReportSensorClass> sensor_classes = new ArrayList<ReportSensorClass>();
            
            for(ReportSensorClassUI c : reportSensorClasses) {
                sensor_classes.add(c.toSensorClass());
            }
            
            scenario.reportSensorClasses = sensor_classes.toArray(new ReportSensorClass[sensor_classes.size()]);
        }
    	
    	// all error rules are packed together into one extra rule at the end
    	int ruleSetSize = rules.size();
    	// Three rules and two error rules give an array of 4: indexes 0 to 2 hold the rules and
    	// index 3 holds both ScenarioErrors with the union of their conditions. Without error
    	// rules the margin is 0 and there is one entry per rule.
    	int errorRuleMargin = 0;
    	if(errorRules != null && errorRules.size() > 0) {
    		ruleSetSize = rules.size() + 1;
			errorRuleMargin = 1;
    	}
    	scenario.rules = new ScenarioRule[ruleSetSize];
		// Runs only over the standard rules; the last slot is filled separately when there are
		// error rules.
		for(int i=0; i<scenario.rules.length - errorRuleMargin; i++){
			ScenarioRule rule = rules.get(i).getScenarioRule();
			// A rule must have both conditions and actions or neither.
			if (rule.sources.length > 0 && rule.actions.length <= 0) {
				scenarioPage.showError("Please select at least one action for each rule.");
				return;
			} else if (rule.actions.length>0 && rule.sources.length <= 0) {
				scenarioPage.showError("Please select at least one condition for each rule.");
				return;
			}

			// check empty strings in fields for message and email actions.
			for (ScenarioAction sa : rule.actions)
			{
				// Message board actions need a chosen message; email actions need both a subject
				// and a message. Other action types are not checked here.
				if (sa.type == 1)
				{
					if (sa.message == null || sa.message.isEmpty())
					{
						scenarioPage.showError("Please select a message to be activated for each message action.");
						return;
					}
				}
				else if (sa.type == 0)
				{
					if (sa.message == null || sa.message.isEmpty() || sa.subject == null || sa.subject.isEmpty())
					{
						scenarioPage.showError("Please provide a subject and message for each email action.");
						return;
					}
				}
			}

			scenario.rules[i] = rule;
		}
		if(errorRules != null && errorRules.size() > 0) {
			// One synthetic rule holds every error rule's actions as an array of ScenarioError, in
			// errorRules order.
			ScenarioRule errRule = new ScenarioRule();
			errRule.errorActions = new ScenarioError[errorRules.size()];
			int i = 0;
			ArrayList<ScenarioCondition> conditions = new ArrayList<>();
			for(Rule err : errorRules) {
				errRule.errorActions[i] = err.getErrorActions();
				i++;
				for(SourceComponent sc : err.errorSources) {
					// getCondition builds a new object on each call, so whether a source shared by
					// several error rules is listed once depends on ScenarioCondition.equals.
					if (!conditions.contains(sc.getCondition())) {
						ScenarioCondition tmp = sc.getCondition();
						if (tmp.id == null)
						{
							// Long.toString treats a radix above 36 as 10, so the id is the
							// decimal millisecond time followed by the decimal nanoTime; masking
							// with all bits set leaves the value unchanged.
							tmp.id = Long.toString(System.currentTimeMillis(), 64)
								+ Long.toString(System.nanoTime() & 0xFFFFFFFFFFFFFFFFl,
												64);
						}
						conditions.add(tmp);
					}
				}
			}
			errRule.sources = conditions.toArray(new ScenarioCondition[] {});
			scenario.rules[scenario.rules.length-1] = errRule;
		}
		if(virtualSourceListModel.size() > 0)
			scenario.virtualSources = Collections.list(virtualSourceListModel.elements()).toArray(ItsSource.NULL_ARRAY);
		if (unitRoles.size() > 0) {
			// Both sensor and target roles are saved, in creation order.
			Role[] roles = new Role[unitRoles.size()];
			for(int i=0; i<unitRoles.size(); i++) {
				roles[i] = unitRoles.get(i).toRole();
			}
			scenario.roles = roles;
		}
		if (textSubstitutionRules.size() > 0) {
			TextReplacementRule[] trr = new TextReplacementRule[textSubstitutionRules.size()];
			for(int i=0; i<textSubstitutionRules.size(); i++) {
				trr[i] = textSubstitutionRules.get(i).toRule();
			}
			scenario.textReplacements = trr;
		}
		if (monitorLines.size() > 0) {
			MonitoringAccount[] mas = new MonitoringAccount[monitorLines.size()];
			for(int i=0; i<monitorLines.size(); i++) {
				mas[i] = monitorLines.get(i).ruleValue();
			}
			scenario.monitoringAccounts = mas;
		}
		// Always set, as an empty array when there are no alerts, unlike the other optional
		// arrays, which stay null.
		DynamicTrackingAlert[] w = new DynamicTrackingAlert[dynamicWazeAlertLines.size()];
		for (int i = 0; i < dynamicWazeAlertLines.size(); i++)
		{
			w[i] = dynamicWazeAlertLines.get(i).toMessage();
		}
		scenario.wazeDynamicTrackingAlerts = w;
		// Keeps the stored active flag; a new scenario leaves it at its default.
		if (activeScenario!=null)
			scenario.active = activeScenario.active;
		
		// The window is gone before the handler runs, so the handler cannot read widgets from it.
		window.dispose();
		handler.accept(scenario);
    }
    
    // Called after a condition leaves a standard rule. For each error rule it drops error
    // conditions on the same source ID and type as the removed one when no remaining standard
    // condition matches them on ID, type, lane and name, then rebuilds availableErrorSources. The
    // caller removes the condition first, otherwise it would still count as a match.
    private void validateErrorSources(SourceComponent comp) {
		ArrayList<SourceComponent> toRemove = new ArrayList<SourceComponent>();
		for(Rule err : errorRules) {
			for(SourceComponent errSrc : err.errorSources) {
				if(comp.getCondition().source.sourceID == errSrc.getCondition().source.sourceID &&
						comp.getCondition().source.type == errSrc.getCondition().source.type) {
					boolean found = false;
					for(Rule r : rules) {
						for(SourceComponent src : r.sources) {
							if(src.getCondition().source.sourceID == errSrc.getCondition().source.sourceID &&
									src.getCondition().source.type == errSrc.getCondition().source.type &&
									src.getCondition().source.lane == errSrc.getCondition().source.lane &&
									src.getCondition().source.name == errSrc.getCondition().source.name) {
								found = true;
							}
						}
					}
					if(!found) {
						toRemove.add(errSrc);
					}
				}
			}
			// Removal happens after the scan because removing from errorSources while iterating it
			// would throw ConcurrentModificationException.
			for(SourceComponent remove : toRemove) {
				err.errorSources.remove(remove);
				err.sourcesBox.remove(remove);
				err.sourcesBox.revalidate();
				err.sourcesBox.repaint();
			}
			toRemove.clear();
		}
		errorRulesPane.revalidate();
		errorRulesPane.repaint();
		// Recomputed last so the error picker offers only sources still used by standard rules.
		calculateAvailableErrorSources();
	}
    // Sources that error conditions may pick: those used by standard rules. Rule.addSource appends
    // to it and calculateAvailableErrorSources rebuilds it.
    ArrayList<MsgItsDataSources.ItsSource> availableErrorSources = new ArrayList<>();
    // Rebuilds from every standard rule's sources, each added once as judged by ItsSource.equals;
    // a failure is logged and leaves whatever was added so far.
    private void calculateAvailableErrorSources() {
    	try {
    		availableErrorSources.clear();
			for(Rule r : rules) {
				for(SourceComponent src : r.sources)
					if (!availableErrorSources.contains(src.getSource()))
						availableErrorSources.add(src.getSource());
			}
    	}
    	catch(Error | Exception e) {
    		Log.error("ScenarioEditorWindow","Error deciding which ItsSources are available as Error Sources");
    	}
	}
    
    // Checks in order: every standard and error rule has a condition and an action; conditions
    // within a standard rule do not clash; message board targets of error actions are not repeated
    // within or across error rules; substitution rules and sensor roles are complete. Returns
    // false at the first failure, alerting only when giveFeedback is set; edits call it with false
    // to refresh red borders silently.
    private boolean validateRules(boolean giveFeedback) {
    	Rule conflict_rule = null;
		Rule conflict_rule_action = null;
    	SourceComponent conflicts_a = null;
    	SourceComponent conflicts_b = null;
    	ActionComponent act_conflicts_a = null;
    	ActionComponent act_conflicts_b = null;

    	// Loop checking for conflicting sources within each rule
    	Loop1: for(Rule r : rules) {
    		// Rule has no sources or no actions
    		if (r.sources==null || 
    			r.sources.size()<1 || 
    			r.actionComponents == null ||
        		r.actionComponents.size()<1) {
	    		// An empty rule fails at once, before later rules are inspected or their borders
	    		// reset.
	    		if (giveFeedback)
	    			alert("Each rule must have at least one source and one action.");
	    		return false;
    		}
    		else {
    			// Borders are reset before checking, so a fixed clash loses its red border on the
    			// next run.
    			r.setProblematic(false);
    			for (SourceComponent s : r.sources)
    			{
					s.setProblematic(false);
    				for (SourceComponent o : r.sources)
    				{
    					// Only conditions sharing a source ID are compared; every ordered pair is
    					// checked, so each pair is tested twice.
    					if (s!=o && s.getCondition().source.sourceID == o.getCondition().source.sourceID) {
    						// With "All Conditions Met", two conditions on one source clash when
    						// their ranges do not overlap, since no reading meets both, such as
    						// radar 0–30 and 40–60. With "Any", they clash when they do overlap,
    						// such as 20–40 and 30–50.
    						boolean problem = r.conditionsConjoined() ? !s.conflicts(o) : s.conflicts(o);
    						if (problem) {
    							conflict_rule = r;
    							conflicts_a = s;
    							conflicts_b = o;
    							break Loop1;
    						}
    					}
    				}
    			}
    		}
    	}
    	// Error rules are checked on their actions, not their conditions.
    	Loop2: for(Rule r : errorRules) {
    		// Rule has no sources or no actions
    		if (r.errorSources==null || 
    			r.errorSources.size()<1 || 
    			r.errorActionComponents == null ||
        		r.errorActionComponents.size()<1) {
	    		if (giveFeedback)
	    			alert("Each rule must have at least one source and one action.");
	    		return false;
    		}
    		else {
    			r.setProblematic(false);
    			for (ActionComponent s : r.errorActionComponents)
    			{
					s.setProblematic(false);
    				for (ActionComponent o : r.errorActionComponents)
    				{
    					// Within one error rule, two message actions on the same board clash.
    					if (s!=o) {
    						boolean problem = s.conflicts(o);
    						if (problem) {
    							conflict_rule_action = r;
    							act_conflicts_a = s;
    							act_conflicts_b = o;
    							break Loop2;
    						}
    					}
    				}
    				// Across error rules too, so no board receives messages from two error rules.
    				for (Rule or : errorRules) {
    					if (or!=r) {
    						for (ActionComponent o : or.errorActionComponents) {
    							if (s!=o) {
    								boolean problem = s.conflicts(o);
    								if (problem) {
    									conflict_rule_action = r;
    		    						act_conflicts_a = s;
    		    						act_conflicts_b = o;
    		    						break Loop2;
    		    					}
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    	// Only the first clash found is marked; rows after it keep the borders from the previous
    	// run.
    	if (conflict_rule!=null) {
    		conflict_rule.setProblematic(true);
    		conflicts_a.setProblematic(true);
    		conflicts_b.setProblematic(true);
    		if (giveFeedback) {
    			if (rules.size()==1) {
    				alert("The rule you have created is not consistent with itself. Did you perhaps mean to create multiple rules?");
    			}
    			else
    				alert("The rules you have entered are not consistent.");
    		}
    		return false;
    	}
    	// The "not consistent with itself" alert reuses the standard rule wording when there is
    	// only one error rule.
    	if (conflict_rule_action!=null) {
    		conflict_rule_action.setProblematic(true);
    		act_conflicts_a.setProblematic(true);
    		act_conflicts_b.setProblematic(true);
    		if (giveFeedback) {
    			if (errorRules.size()==1) {
    				alert("The rule you have created is not consistent with itself. Did you perhaps mean to create multiple rules?");
    			}
    			else
    				alert("The error rules created may not set messages to the same Message Board.");
    		}
    		return false;
    	}
    	
    	// Target roles are not validated here; only sensor roles are.
    	for (TextSubstitionRule rule : textSubstitutionRules) {
    		if (!rule.validate(giveFeedback))
    			return false;
    	}
    	for (UnitRoleLine role : unitSensorRoles) {
    		if (!role.validate(giveFeedback))
    			return false;
    	}
    	return true;
    }
	// Called by the constructor before anything reads dataSources.
	public void sources(MsgItsDataSources srcs) {
		dataSources = srcs;
	}
	public void jobsites(MsgJobsiteList jobsites) {
        jobsiteSources = jobsites;
    }
	// Loads a saved scenario into the built widgets. Roles come first, because alerts,
	// substitutions and rules resolve roles by ID or as pseudo-sources and pseudo-actions, and the
	// workzone control checkbox is set before rules so the workzone pseudo-source can be matched.
	// Rules with errorActions become error rules through errorScenario, the rest standard rules;
	// references that cannot be resolved leave their labels at the defaults.
	public void scenario(ScenarioMsg scenario) {
		System.out.println("===============");
		System.out.println(scenario);
		System.out.println("===============");
		activeScenario = scenario;
		
		titleInput.setText(scenario.title);
		workzoneSpeedSpinnerModel.setValue(scenario.workzoneSpeedLimit);

		if (scenario.roles!=null) {
			for (Role r : scenario.roles) {
				UnitRoleLine line;
				// roleType 0 builds a sensor row and anything else a target row, so the row's
				// dropdown matches the saved type.
				if (r.roleType==0) {
					line = this.createNewSensorUnitRole();
				}
				else {
					line = this.createNewTargetUnitRole();
				}
				line.takeValues(r);
			}
		}
		
		if (scenario.virtualSources!=null) {
			// Sorted by name ignoring case, the same order newVirtualSource's insertion keeps.
			Arrays.sort(scenario.virtualSources, (itsSource, itsSourceOther) -> {
				return itsSource.name.compareToIgnoreCase(itsSourceOther.name);
			});
			virtualSourceListModel.clear();
			for (ItsSource s : scenario.virtualSources) {
				virtualSourceListModel.addElement(s);
			}
		}
		
		this.useActiveWorkzoneControl.setSelected(scenario.useWorkzoneActiveControl);
		
		// Resolved against getActions(1), which includes the target roles created above.
		if (scenario.workzoneActiveControlUnitID!=null) {
        	ScenarioAction[] sas = this.getActions(1);
        	for (ScenarioAction sa : sas) {
        		if (scenario.workzoneActiveControlUnitID.equals(sa.target)) {
        			workzoneActiveControlUnit = sa;
        			workzoneActiveSwitchLabel.setText(sa.targetName);
        			break;
        		}
        	}
        }
		
		// Only the first permanent sensor ID is used, matched on sensorID; with several matches
		// the last one wins.
		if (scenario.permanentSensorIDs!=null && scenario.permanentSensorIDs.length>0) {
			for (ItsSource src : this.getAvailableSources()) {
				if (src.sensorID!=null && src.sensorID.equals(scenario.permanentSensorIDs[0])) {
					this.permanentSensorUnit = src;
					this.permanentSensorLabel.setText(src.name);
				}
			}
		}
		
		if (scenario.startOfWorkzoneUnitID!=null) {
        	for (ItsSource src : this.getAvailableSources()) {
        		if (scenario.startOfWorkzoneUnitID.equals(src.sensorID)) {
        			this.startOfWorkzoneUnit = src;
        			this.startOfWorkzoneLabel.setText(src.name);
        		}
        	}
        }

        if (scenario.endOfWorkzoneUnitID!=null) {
        	for (ItsSource src : this.getAvailableSources()) {
        		if (scenario.endOfWorkzoneUnitID.equals(src.sensorID)) {
        			this.endOfWorkzoneUnit = src;
        			this.endOfWorkzoneLabel.setText(src.name);
        		}
        	}
        }
        
        if (scenario.endOfWorkzoneReportLabel!=null) {
        	this.endOfWorkzoneReportLabel.setText(scenario.endOfWorkzoneReportLabel);
        }
        
        if (scenario.summaryCsvHeaderOverride!=null) {
        	this.summaryCsvHeaderOverride.setText(scenario.summaryCsvHeaderOverride);
        }
        
        if (scenario.detailCsvHeaderOverride!=null) {
        	this.detailCsvHeaderOverride.setText(scenario.detailCsvHeaderOverride);
        }
        
        if (scenario.additionalActiveWorkzoneReportSensors!=null) {
        	this.nonRuleExtraActiveWorkzoneSensorUnits.setSourcesFromIDs(scenario.additionalActiveWorkzoneReportSensors);
        }
        
        // A class with a targets array is rebuilt as a target class and any other as a sensor
        // class, so a target class saved with no targets comes back as a sensor class.
        if (scenario.reportSensorClasses!=null) {
        	for (ReportSensorClass c : scenario.reportSensorClasses) {
        		if (c.targets!=null)
        			addReportTargetClass(c);
        		else
        			addReportSensorClass(c);
        	}
        }

        // Loaded after roles because each alert looks up its role by ID.
        if (scenario.wazeDynamicTrackingAlerts!=null) {
        	for (DynamicTrackingAlert w : scenario.wazeDynamicTrackingAlerts) {
        		DynamicWazeAlertLine l = createNewDynamicWazeAlert();
        		l.takeValues(w);
        	}
        }

		// Rules are rebuilt last so their conditions can resolve against virtual sources, sensor
		// roles and the workzone pseudo-source.
		if (scenario.rules!=null)
		{
			for(ScenarioRule rule : scenario.rules) {
				if (rule.errorActions != null) {
					errorScenario(rule);
				} else {
					Rule r = new Rule(rule);
					rules.add(r);
					rulesPane.add(r);
				}
			}
		}
        
        // Substitution rows resolve their sources against getAvailableSources, which already holds
        // the loaded roles.
        if (scenario.textReplacements!=null)
        {
        	for(TextReplacementRule rule : scenario.textReplacements) {
				TextSubstitionRule r = createNewTextSubstitution();
				r.takeValues(rule);
			}
        }
        
        if (scenario.monitoringAccounts!=null)
        {
        	for(MonitoringAccount rule : scenario.monitoringAccounts) {
				MonitorLine a = createNewMonitor();
				a.takeValues(rule);
			}
        }
        
        // Panels are revalidated once at the end instead of after each row.
        rulesPane.revalidate();
        errorRulesPane.revalidate();
        textReplacePanel.revalidate();
	}

    
    // Splits a rule with error actions into one error rule per error action.
    public void errorScenario(MsgScenarioList.ScenarioRule errorRule)
    {
        if(errorRule.errorActions == null)
            return;
        // Each ScenarioError becomes a standalone ScenarioRule with its actions and its sources
        // wrapped as conditions. errorActions gets a non-null array only so that the Rule
        // constructor builds an error rule.
        for(MsgScenarioList.ScenarioError err: errorRule.errorActions)
        {
            MsgScenarioList.ScenarioRule newErrorRule = new MsgScenarioList.ScenarioRule();
            newErrorRule.sources = new MsgScenarioList.ScenarioCondition[err.source.length];
            newErrorRule.actions = new MsgScenarioList.ScenarioAction[err.actions.length];
            newErrorRule.errorActions = new MsgScenarioList.ScenarioError[errorRule.errorActions.length];
            for(int i = 0; i < err.actions.length; i++)
                newErrorRule.actions[i] = err.actions[i];
            for(int i = 0; i < err.source.length; i++)
            {
                MsgScenarioList.ScenarioCondition c = new MsgScenarioList.ScenarioCondition();
                c.source = err.source[i];
                // A condition from the packed rule replaces the bare wrapper only when it holds
                // the very same ScenarioSource object, compared with ==; otherwise the wrapper
                // with only its source is used.
                for(MsgScenarioList.ScenarioCondition cond : errorRule.sources)
                {
                    if(cond.source == err.source[i])
                        c = cond;
                }
                newErrorRule.sources[i] = c;
            }
            Rule r = new Rule(newErrorRule);
            errorRules.add(r);
            // Appended to errorRulesPane and errorRules in the order of the saved errors.
            errorRulesPane.add(r);
        }
    }
    
    
    // Adds rules from an array: those without error actions are inserted at index 1 of rulesPane
    // and appended to rules, and the rest are split by errorScenario.
    public void rules(MsgScenarioList.ScenarioRule[] rls)
    {
        for(MsgScenarioList.ScenarioRule r: rls)
        {
            if(r.errorActions == null || r.errorActions.length == 0)
            {
                Rule rule = new Rule(r);
                rules.add(rule);
                rulesPane.add(rule, 1);
            }
            else
                errorScenario(r);
        }
        rulesPane.revalidate();
        errorRulesPane.revalidate();
    }

    // The scroll to the bottom is posted with invokeLater because revalidate only schedules
    // layout; run at once, the scroll bar would not yet include the new rule.
    private void createNewRule()
    {
        Rule r = new Rule(0);
        rules.add(r);
        rulesPane.add(r);
        rulesPane.revalidate();
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                JScrollBar sbr = rulesScrollPane.getVerticalScrollBar();
                sbr.setValue(sbr.getMaximum());
            }
        });
    }
    
    private void createNewErrorRule()
    {
        // Same as createNewRule, for the error rules pane.
        Rule r = new Rule(1);
        errorRules.add(r);
        errorRulesPane.add(r);
        errorRulesPane.revalidate();
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                JScrollBar sbr = errorRulesScrollPane.getVerticalScrollBar();
                sbr.setValue(sbr.getMaximum());
            }
        });
    }
    
    
    // For a standard rule, its conditions are rechecked against the error rules after it leaves
    // rules, so sources only it used drop out of error rules too. Ends by scrolling the rules pane
    // down and revalidating silently.
    private void deleteRule(Rule r)
    {
        if(r.type == 1)
        {
            errorRules.remove(r);
            errorRulesPane.remove(r);
            errorRulesPane.revalidate();
            errorRulesPane.repaint();
        }
        else
        {
            rules.remove(r);
            rulesPane.remove(r);
            rulesPane.revalidate();
            rulesPane.repaint();
            // The error check is skipped when there are no error rules, as it would find nothing
            // to remove.
            for(SourceComponent comp: r.sources)
                if(errorRules.size() != 0)
                    validateErrorSources(comp);
        }
        JScrollBar sbr = rulesScrollPane.getVerticalScrollBar();
        sbr.setValue(sbr.getMaximum());
        validateRules(false);
    }

    
    // Removes a condition row from the list that matches the rule's type and from its box, then
    // revalidates silently. For a standard rule the removal precedes validateErrorSources so the
    // removed row no longer counts as a user of its source.
    private void deleteSource(SourceComponent comp, Rule rule, Box box)
    {
        if(rule.type == 0)
        {
            rule.sources.remove(comp);
            if(errorRules.size() != 0)
                validateErrorSources(comp);
        }
        if(rule.type == 1)
            rule.errorSources.remove(comp);
        box.remove(comp);
        box.revalidate();
        box.repaint();
        validateRules(false);
    }
    
    // Removes an action row from the list that matches the rule's type and from its box, then
    // revalidates silently.
    private void deleteAction(ActionComponent comp, Rule rule, Box box)
    {
        if(rule.type == 1)
            rule.errorActionComponents.remove(comp);
        else
            rule.actionComponents.remove(comp);
        box.remove(comp);
        box.revalidate();
        box.repaint();
        validateRules(false);
    }
    
    // Builds the picker list fresh on each call in this order: the "Workzone Active" pseudo-source
    // (id SWZ_ACTIVE, readingType 23) when the control box is checked, the virtual sources, the
    // sensor roles as pseudo-sources sorted by name, then availableSources. Every condition row's
    // source combo is built from it.
    private MsgItsDataSources.ItsSource[] getAvailableSources()
    {
        ArrayList<MsgItsDataSources.ItsSource> r = new ArrayList<MsgItsDataSources.ItsSource>();
        if(useActiveWorkzoneControl.isSelected())
        {
            MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
            s.id = "SWZ_ACTIVE";
            s.name = "Workzone Active";
            s.readingType = 23;
            r.add(s);
        }
        
        r.addAll(Collections.list(virtualSourceListModel.elements()));
        
        ArrayList<MsgItsDataSources.ItsSource> sources = new ArrayList<>();
        
        for(UnitRoleLine u: unitSensorRoles)
            sources.add(u.toItsSource());
        // Role pseudo-sources are sorted by case-sensitive name, unlike the virtual sources.
        sources.sort((MsgItsDataSources.ItsSource s1, MsgItsDataSources.ItsSource s2) -> s1.name.compareTo(s2.name));
        for(MsgItsDataSources.ItsSource s: sources)
            r.add(s);
        r.addAll(availableSources);
        
        return r.toArray(new MsgItsDataSources.ItsSource[r.size()]);
    }

    // One rule row with a Conditions column and an Actions column. A standard rule keeps its rows
    // in sources and actionComponents; an error rule uses errorSources and errorActionComponents,
    // and its condition picker offers availableErrorSources. type decides which lists and pickers
    // apply.
    private class Rule extends JComponent
    {
        private static final long serialVersionUID = 1L;
        private Box sourcesBox;
        private Box actionsBox;
        private JComboBox<String> operationDropdown;

        private ListCellRenderer<MsgItsDataSources.ItsSource> sourceCellRenderer;
        private ListCellRenderer<MsgScenarioList.ScenarioAction> actionCellRenderer;
        private final ArrayList<SourceComponent> sources = new ArrayList<>();
        private final ArrayList<SourceComponent> errorSources = new ArrayList<>();
        private final ArrayList<ActionComponent> actionComponents = new ArrayList<>();
        private final ArrayList<ActionComponent> errorActionComponents = new ArrayList<>();
        /**
         * -1 until a constructor sets it; the loading constructor builds the GUI while it is still
         * -1.
         */
        private int type = -1;
        public static final int STANDARD_RULE = 0;
        public static final int ERROR_RULE = 1;

        public Rule(int ruleType)
        {
            type = ruleType;
            createGUI();
        }

        /**
         * Red line when validateRules flags the rule, no border otherwise.
         */
        public void setProblematic(boolean problematic)
        {
            if(problematic)
            {
                setBorder(BorderFactory.createLineBorder(Color.red));
            }
            else
            {
                setBorder(null);
            }
        }


        /**
         * Restores a saved rule. The GUI is built first, then type is set by whether errorActions
         * is present. Each condition is matched to a source by qualified ID, built from source id,
         * type and lane; a condition without a match is dropped. The asserts only run when
         * assertions are enabled.
         */
        public Rule(MsgScenarioList.ScenarioRule rule)
        {
            createGUI();

            if (rule.and)
                operationDropdown.setSelectedIndex(0);
            else
                operationDropdown.setSelectedIndex(1);

            if(rule.errorActions != null)
            {
                type = ERROR_RULE;
            }
            else
            {
                type = STANDARD_RULE;
            }

            if(type == STANDARD_RULE)
            {
                for (MsgScenarioList.ScenarioCondition condition : rule.sources)
                {
                    assert (condition.source != null);
                    assert (condition.source.sourceID != null);

                    // For example a radar lane condition resolves only to a source with the same
                    // id, type and lane.
                    String conditionSourceId = MsgItsDataSources.ItsSource.makeQualifiedSourceId(condition.source.sourceID, condition.source.type, condition.source.lane);

                    // search the available sources for this condition's source; conditions without a match are skipped
                    search_sources_for_condition:
                    {
                        for (MsgItsDataSources.ItsSource s : getAvailableSources())
                        {
                            assert (s != null);
                            assert (s.id != null);

                            if (conditionSourceId.equals(s.getQualifiedSourceId()))
                            {
                                // The singleton list yields exactly one row, whose saved values
                                // are then applied.
                                SourceComponent cmp[] = addSource(Collections.singletonList(s), -1);
                                cmp[0].setValues(condition);
                                break search_sources_for_condition;
                            }

                        }

                    }
                }

                for (MsgScenarioList.ScenarioAction action : rule.actions)
                    addAction(new MsgScenarioList.ScenarioAction(action), -1);
            }
            // Error conditions are matched against the full data source list rather than the
            // pickers' list.
            if(type == ERROR_RULE)
            {
                for (MsgScenarioList.ScenarioCondition condition : rule.sources)
                {
                    assert (condition.source != null);
                    assert (condition.source.sourceID != null);

                    String conditionSourceId = MsgItsDataSources.ItsSource.makeQualifiedSourceId(condition.source.sourceID, condition.source.type, condition.source.lane);

                    // search all data sources for this condition's source; conditions without a match are skipped
                    search_sources_for_condition:
                    {
                        for (MsgItsDataSources.ItsSource s : dataSources.sources)
                        {
                            assert (s != null);
                            assert (s.id != null);

                            if (conditionSourceId.equals(s.getQualifiedSourceId()))
                            {
                                SourceComponent cmp[] = addSource(Collections.singletonList(s), -1);
                                cmp[0].setValues(condition);
                                break search_sources_for_condition;
                            }

                        }

                    }
                }

                for (MsgScenarioList.ScenarioAction action : rule.actions)
                    addAction(new MsgScenarioList.ScenarioAction(action), -1);
            }
        }

        /**
         * Index 0 is "All Conditions Met"; validateRules uses this to decide what counts as a
         * clash.
         */
        public boolean conditionsConjoined()
        {
            return operationDropdown.getSelectedIndex() == 0;
        }

        /**
         * Builds the saved form of a standard rule from its rows in display order. getCondition
         * returns a new object each time, so conditions get a fresh id on every save, while
         * actions keep any id already in their ScenarioAction.
         */
        public MsgScenarioList.ScenarioRule getScenarioRule()
        {
            MsgScenarioList.ScenarioRule sr = new MsgScenarioList.ScenarioRule();

            sr.and = operationDropdown.getSelectedIndex() == 0;

            sr.sources = new MsgScenarioList.ScenarioCondition[sources.size()];
            for (int i = 0; i < sr.sources.length; i++)
            {

                sr.sources[i] = sources.get(i).getCondition();
                if (sr.sources[i].id == null)
                {
                    // Long.toString falls back to radix 10 for 64, so the id is the decimal
                    // millisecond time followed by the decimal nanoTime.
                    String tmpId = Long.toString(System.currentTimeMillis(), 64) + Long.toString(System.nanoTime() & ~0L, 64);
                    sr.sources[i].id = tmpId;
                }
            }

            sr.actions = new MsgScenarioList.ScenarioAction[actionComponents.size()];
            for (int i = 0; i < sr.actions.length; i++)
            {
                sr.actions[i] = actionComponents.get(i).getAction();
                if (sr.actions[i].id == null)
                {
                    String tmpId = Long.toString(System.currentTimeMillis(), 64) + Long.toString(System.nanoTime() & ~0L, 64);
                    sr.actions[i].id = tmpId;
                }
            }
            return sr;

        }

        /**
         * Packs an error rule as one ScenarioError: its actions, with missing ids filled as for
         * standard rules, and the ScenarioSource of each error condition.
         */
        public MsgScenarioList.ScenarioError getErrorActions()
        {
            MsgScenarioList.ScenarioError err = new MsgScenarioList.ScenarioError();

            err.actions = new MsgScenarioList.ScenarioAction[errorActionComponents.size()];
            err.source = new MsgScenarioList.ScenarioSource[errorSources.size()];

            for (int i = 0; i < err.actions.length; i++)
            {
                err.actions[i] = errorActionComponents.get(i).getAction();
                if (err.actions[i].id == null)
                {
                    String tmpId = Long.toString(System.currentTimeMillis(), 64) + Long.toString(System.nanoTime() & ~0L, 64);
                    err.actions[i].id = tmpId;
                }
            }

            for(int i = 0; i < err.source.length; i++)
            {
                err.source[i] = errorSources.get(i).getCondition().source;
            }

            return err;
        }

        /**
         * Builds the frame of the row: a delete button line, then a two-column grid with
         * Conditions (operator dropdown and "+") and Actions ("+"). The renderers are created last
         * and used by the pickers the "+" buttons open.
         */
        public void createGUI()
        {
            JPanel line;

            BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS);


            // top line
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(5, 5, 5, 5),
                    BorderFactory.createLineBorder(SmartzoneGuiConstants.clean, 3)));

            setLayout(layout);

            // A minimum width of 1080 keeps the two columns readable when the window narrows.
            setMinimumSize(new Dimension(1080, 100));

            // The delete rule button
            line = new JPanel();
            line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
            line.add(Box.createHorizontalGlue());
            SmartzoneGuiConstants.JButtonNegativeAction deleteRuleButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("X"), SmartzoneGuiConstants.buttonSmall);
            deleteRuleButton.addActionListener(a -> deleteRule(this));
            deleteRuleButton.setToolTipText("Delete this rule");
            deleteRuleButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
            line.add(deleteRuleButton);
            add(line);


            // center
            JPanel panel = new JPanel();
            panel.setLayout(new GridLayout());
            panel.setAlignmentX(0.5f);
            add(panel);


            sourcesBox = Box.createVerticalBox();


            sourcesBox.setBorder(BorderFactory.createTitledBorder(TR.get("Conditions")));
            panel.add(sourcesBox);

            line = new JPanel();
            line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));

            sourcesBox.add(line);

            // The operation dropdown and the "Add Source" button.
            operationDropdown = new JComboBox<>(new String[]{"All Conditions Met", "Any Conditions Met"});
            // The operator combo is stretched to fill its line by giving it a huge maximum width.
            Dimension preferredSize = operationDropdown.getPreferredSize();
            preferredSize.width = 10000;
            operationDropdown.setMaximumSize(preferredSize);
            // Changing the operator reverses what counts as a clash, so the rules are rechecked.
            operationDropdown.addActionListener(ev -> conditionChanged());

            line.add(operationDropdown);
            line.add(Box.createHorizontalGlue());
            SmartzoneGuiConstants.JButtonNormal button = new SmartzoneGuiConstants.JButtonNormal("+", SmartzoneGuiConstants.buttonLarge);
            button.setToolTipText("Add a condition");
            line.add(button);
            // null opens the picker; -1 appends the new row.
            button.addActionListener(a -> addSource(null, -1));

            actionsBox = Box.createVerticalBox();

            actionsBox.setBorder(BorderFactory.createTitledBorder(TR.get("Actions")));
            panel.add(actionsBox);

            // The "Add Action" button.
            line = new JPanel();
            line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));

            actionsBox.add(line);
            line.add(Box.createHorizontalGlue());
            button = new SmartzoneGuiConstants.JButtonNormal("+", SmartzoneGuiConstants.buttonLarge);
            button.setToolTipText("Add an action");
            line.add(button);
            button.addActionListener(a -> addAction(null, -1));


            sourceCellRenderer = new SourceCellComponentRenderer<>();
            actionCellRenderer = new SourceCellComponentRenderer<>();
        }

        private void conditionChanged()
        {
            validateRules(false);
        }


        /**
         * Width can grow to 60000 but height stays at the preferred height, so a BoxLayout
         * stretches rules sideways only.
         */
        @Override
        public Dimension getMaximumSize()
        {
            Dimension d = getPreferredSize();
            d.width = 60000;
            return d;
        }

        /**
         * Adds one condition row per source, choosing the class by reading type: 0, 6, 7, 18, 20,
         * 21 radar; 1 temperature; 2 calendar; 8–14 and 128–130 averaged; 5, 17, 19 travel time;
         * 23 workzone active; anything else generic. With srcs null a picker opens and cancelling
         * returns null. pos -1 appends, otherwise the row goes to that index. Returns the rows in
         * order.
         */
        public SourceComponent[]  addSource(List<MsgItsDataSources.ItsSource> srcs, int pos)
        {
            // The real source list is refreshed before the picker opens.
            setAvailableSources(jobsitesDropdown!=null?jobsitesDropdown.getSelectedItem().toString():null);

            if (srcs == null)
            {

                if (type == STANDARD_RULE)
                {
                    ListDialog<MsgItsDataSources.ItsSource> dialog = new ListDialog<>();

                    srcs = dialog.getSelections("Please select a data source for the condition", "Select", getAvailableSources(), sourceCellRenderer);


                }
                else if (type == ERROR_RULE)
                {
                    ListDialog<MsgItsDataSources.ItsSource> dialog = new ListDialog<>();
                    // Error conditions can only use sources already used by standard rules.
                    srcs = dialog.getSelections("Please select a data source for the condition", "Select", availableErrorSources.toArray(new MsgItsDataSources.ItsSource[0]), sourceCellRenderer);


                }
            }

            if(srcs == null)
                return null;

            SourceComponent[] cmps = new SourceComponent[srcs.size()];

            if (type == STANDARD_RULE)
            {
                int i = 0;
                for (MsgItsDataSources.ItsSource src : srcs)
                {
                    System.out.println("Adding source " + src);
                    if (src.readingType == 0 || 
                        src.readingType == 6 ||
                        src.readingType == 7 ||
                        src.readingType == 18 ||
                        src.readingType == 20 ||
                        src.readingType == 21
                        )
                    {
                        cmps[i] = new RadarSourceComponent(src, this, sourcesBox);
                        
                    }
                    
                    if(src.readingType == 1)
                        cmps[i] = new TemperatureSourceComponent(src, this, sourcesBox);
                    
                    if(src.readingType == 2)
                        cmps[i] = new CalendarSourceComponent(src, this, sourcesBox);
                    
                    /* use AverageSourceComponent */
                    if(src.readingType == 128
                      ||src.readingType == 129
                      ||src.readingType == 130
                      ||src.readingType == 9
                      ||src.readingType == 8
                      ||src.readingType == 11
                      ||src.readingType == 12
                      ||src.readingType == 13
                      ||src.readingType == 14
                      ||src.readingType == 10
                    )
                        cmps[i] = new AverageSourceComponent(src, this, sourcesBox);
                    
                    if(src.readingType == 5||src.readingType == 19||src.readingType == 17)
                        cmps[i] = new BluetoothTravelTimeSourceComponent(src, this, sourcesBox);
                    
                    if(src.readingType == 23)
                        cmps[i] = new SwzActiveSourceComponent(src, this, sourcesBox);

                    // Any reading type not listed above falls back to the generic row, so every
                    // entry of cmps is set.
                    if(cmps[i] == null)
                        cmps[i] = new GenericSourceComponent(src, this, sourcesBox);
                    if(cmps[i] != null)
                    {
                        sources.add(cmps[i]);
                        // Every non-calendar source used by a standard rule becomes available to
                        // error conditions.
                        if(type == STANDARD_RULE && src.readingType != 2 && !availableErrorSources.contains(src))
                        {
                            availableErrorSources.add(src);
                        }
                        if (pos != -1)
                            sourcesBox.add(cmps[i], pos);
                        else
                            sourcesBox.add(cmps[i]);
    
                        sourcesBox.revalidate();
                    }
                    i++;
                }
                // Runs after all rows are added so new clashes show at once.
                validateRules(false);

            }
            if (type == ERROR_RULE)
            {
                int i = 0;
                for (MsgItsDataSources.ItsSource src : srcs)
                {
                    // Error conditions always use the same row class, whatever the reading type.
                    cmps[i] = new ErrorSourceComponent(src, this, sourcesBox);

                    if (cmps[i] != null) {
                        errorSources.add(cmps[i]);
                        if (pos != -1)
                            sourcesBox.add(cmps[i], pos);
                        else
                            sourcesBox.add(cmps[i]);

                        sourcesBox.revalidate();
                    }
                    i++;
                }
                validateRules(false);
            }
            return cmps;
        }

        /**
         * With act null, rebuilds the unit and email candidates for the current jobsite and opens
         * a single-selection picker grouped as roles, email, message boards, arrow boards, speed
         * limit trailers and partner feeds; partner feeds hold providers (type 4) and dynamic
         * alert rows (type 5). The chosen or given action then gets the row class for its type,
         * and an unknown type adds nothing.
         */
        public void addAction(MsgScenarioList.ScenarioAction act, int pos)
        {
            if (act == null)
            {
                setAvailableActions(jobsitesDropdown!=null?jobsitesDropdown.getSelectedItem().toString():"Select");
                ArrayList<MsgScenarioList.ScenarioAction> emails = new ArrayList<>();
                ArrayList<MsgScenarioList.ScenarioAction> message_boards = new ArrayList<>();
                ArrayList<MsgScenarioList.ScenarioAction> arrow_boards = new ArrayList<>();
                ArrayList<MsgScenarioList.ScenarioAction> speed_limit_trailers = new ArrayList<>();
                for (MsgScenarioList.ScenarioAction a : actions)
                {
                    if (a.type == 0)
                        emails.add(a);
                    if (a.type == 1)
                        message_boards.add(a);
                    if (a.type == 2)
                        arrow_boards.add(a);
                    if (a.type == 3)
                        speed_limit_trailers.add(a);
                }
                // Each category is sorted by ScenarioAction's natural order before display.
                Collections.sort(message_boards);
                Collections.sort(emails);
                Collections.sort(arrow_boards);
                Collections.sort(speed_limit_trailers);

                ArrayList<MsgScenarioList.ScenarioAction> roles = new ArrayList<>();
                // Target roles become pseudo-actions whose target is the role ID.
                for(UnitRoleLine l : unitTargetRoles)
                {
                    roles.add(l.toScenarioAction());
                }
                Collections.sort(roles);

                ArrayList<MultiListDialog.Choice<MsgScenarioList.ScenarioAction>> choices = new ArrayList<>();
                choices.add(new MultiListDialog.Choice<MsgScenarioList.ScenarioAction>("Roles",roles));
                choices.add(new MultiListDialog.Choice<MsgScenarioList.ScenarioAction>("Email", emails));
                choices.add(new MultiListDialog.Choice<MsgScenarioList.ScenarioAction>("Message Boards", message_boards));
                choices.add(new MultiListDialog.Choice<MsgScenarioList.ScenarioAction>("Arrow Boards", arrow_boards));
                choices.add(new MultiListDialog.Choice<MsgScenarioList.ScenarioAction>("Speed Limit Trailers", speed_limit_trailers));

                // add all the partner feeds
                ArrayList<MsgScenarioList.ScenarioAction> partnerFeeds = new ArrayList<>();
               
                for(PartnerFeedProvider pfp : CommandCenter.getSmartZoneMapPage().getPartnerFeedInstances())
                {
                    MsgScenarioList.ScenarioAction sa = new MsgScenarioList.ScenarioAction();
                    sa.type = 4;
                    sa.target = pfp.getSensorId();
                    sa.targetName = pfp.getName();
                    partnerFeeds.add(sa);
                }
                
                for(DynamicWazeAlertLine w : dynamicWazeAlertLines)
                {
                    MsgScenarioList.ScenarioAction sa = new MsgScenarioList.ScenarioAction();
                    sa.type = 5;
                    // The alert's instanceId becomes the target, so an alert never saved or loaded
                    // offers a null target.
                    sa.target = w.instanceId;
                    sa.targetName = w.alertNameTextField.getText();
                    partnerFeeds.add(sa);
                }
                
                choices.add(new MultiListDialog.Choice<MsgScenarioList.ScenarioAction>("Partner Feeds", partnerFeeds));
                
                // Owned by the editor's frame and placed over the main frame.
                MultiListDialog<MsgScenarioList.ScenarioAction> dialog = new MultiListDialog<MsgScenarioList.ScenarioAction>("Select an action", "Select", choices, actionCellRenderer, (JFrame) SwingUtilities.getRoot(this));
                dialog.setParentLocation(CommandCenter.frame);
                dialog.setListSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                act = dialog.getSelection();
            }

            if (act != null)
            {
                ActionComponent comp = null;

                if (act.type == 1)
                    comp = new MessageActionComponent(act, this, actionsBox);
                if (act.type == 2)
                    comp = new ArrowboardActionComponent(act, this, actionsBox);
                if (act.type == 3)
                    comp = new SpeedLimitActionComponent(act, this, actionsBox);
                if (act.type == 0)
                    comp = new EmailActionComponent(act, this, actionsBox);
                
                // The non-short-circuit | evaluates both comparisons and gives the same result as
                // ||.
                if(act.type == 4 | act.type == 5)
                    comp = new PartnerFeedActionComponent(act, this, actionsBox);

                if (comp != null)
                {
                    // Actions land in the list that matches the rule's type, so returnRule reads
                    // them from the right place.
                    if (type == STANDARD_RULE)
                        actionComponents.add(comp);
                    if(type == ERROR_RULE)
                        errorActionComponents.add(comp);
                    if (pos != -1)
                        actionsBox.add(comp, pos);
                    else
                        actionsBox.add(comp);

                    actionsBox.revalidate();
                }
            }
        }
    }
	
	
	// Prefix of the message label; getAction and MessageSelectionDialog strip exactly this many
	// characters to get the message, so it must match the text the dialog's OK button writes.
	String header = TR.get("Message:")+" ";

    // Collects action choices by type. Type 4 returns partner feed providers and every dynamic
    // alert row as type 5. Any other type returns target roles whose role type equals it, then the
    // unit and email actions of that type; since target roles have type 1, only getActions(1)
    // includes them.
    MsgScenarioList.ScenarioAction[] getActions(int type)
    {
        ArrayList<MsgScenarioList.ScenarioAction> ret = new ArrayList<>();

        if(type == 4)
        {
            for(PartnerFeedProvider pfp : CommandCenter.getSmartZoneMapPage().getPartnerFeedInstances())
            {
                MsgScenarioList.ScenarioAction sa = new MsgScenarioList.ScenarioAction();
                    sa.type = 4;
                    sa.target = pfp.getSensorId();
                    sa.targetName = pfp.getName();
                    ret.add(sa);
            }
            for(DynamicWazeAlertLine w : dynamicWazeAlertLines)
            {
                MsgScenarioList.ScenarioAction sa = new MsgScenarioList.ScenarioAction();
                    sa.type = 5;
                    sa.target = w.instanceId;
                    sa.targetName = w.alertName;
                    ret.add(sa);
            }
        }
        else
        {
            if(!unitTargetRoles.isEmpty())
            {
                for(UnitRoleLine t : unitTargetRoles)
                {
                    if(t.type == type)
                        ret.add(t.toScenarioAction());
                }
            }

            // Reads the actions list as last rebuilt by setAvailableActions.
            for(MsgScenarioList.ScenarioAction a: actions)
            {
                if(a.type == type)
                    ret.add(a);
            }
        }

        return ret.toArray(new MsgScenarioList.ScenarioAction[ret.size()]);
    }
	// Text pane for validation errors: setErrorText styles the given pane's text red and justified
	// before replacing it.
	public class ErrorTextPane extends JTextPane {
		private static final long serialVersionUID = 1L;


	    public void setErrorText(JTextPane tp, String msg) {
	        StyleContext sc = StyleContext.getDefaultStyleContext();
	        AttributeSet attr = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, Color.RED);

	        attr = sc.addAttribute(attr, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED);
	    
	        tp.setCharacterAttributes(attr, true);
	        tp.setText(msg);
	    }

	}
	
	// Row for a message board action: a combo of boards and target roles, and a label showing the
	// chosen message, set through MessageSelectionDialog. getAction reads the message back from
	// the label text, so the label is the only store of the choice.
	private class MessageActionComponent extends ActionComponent
	{
		private static final long serialVersionUID = 1L;
		private final JLabel messageLabel;
		JComboBox<MsgScenarioList.ScenarioAction> actionOptions;
		
		public MessageActionComponent(MsgScenarioList.ScenarioAction sa, Rule rule, Box box)
		{
			a = sa;
			setMaximumSize(new Dimension(10000,110));
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

			// The same layout and constraints are shared by all three lines
			JPanel line = new JPanel();
			add(line);
			// Insets are a quarter of the medium button size.
			int iSize = (int)(SmartzoneGuiConstants.buttonMedium*0.25);
			GridBagLayout gbl = new GridBagLayout();
			line.setLayout(gbl);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(iSize,iSize,iSize,iSize);
			gbc.weightx = 1;
			gbc.weighty = 1;
			gbc.anchor = GridBagConstraints.LINE_END;
			
			gbl.setConstraints(line, gbc);
			SmartzoneGuiConstants.JButtonNegativeAction deleteActionButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("X"), SmartzoneGuiConstants.buttonSmall);
			deleteActionButton.addActionListener((a) -> { deleteAction(MessageActionComponent.this, rule, box); });
			deleteActionButton.setToolTipText("Delete this action");
			line.add(Box.createHorizontalGlue());
			line.add(deleteActionButton,gbc);

			line = new JPanel();
			line.setLayout(gbl);
			add(line);
			JLabel icon = new JLabel(SmartZoneIcons.getActionIcon(a.type));
			line.add(Box.createHorizontalStrut(16));
			gbc.weightx = 0.1;
			gbc.anchor = GridBagConstraints.LINE_START;
			line.add(icon,gbc);
			// message actions
			MsgScenarioList.ScenarioAction[] actions = getActions(1);
			// The choices are message boards and target roles; target roles appear because
			// getActions(1) includes them.
			actionOptions = new JComboBox<>(actions);
			// Restores the saved target by equal target strings; with duplicates the last match is
			// selected.
			if ( a != null ) {
				for(int i = 0; i < actions.length; i++) {
					if ( actions[i].target != null && a.target != null && actions[i].target.equals(a.target) ) {
						actionOptions.setSelectedIndex(i);
					}
				}
			}
			// Changing the board to another type-1 entry swaps the action in place; another type
			// would rebuild the row.
			actionOptions.addItemListener(new ItemChangeListener(sa,this,rule,box));
			gbc.weightx = 0.9;
			gbc.anchor = GridBagConstraints.LAST_LINE_START;
			line.add(actionOptions,gbc);

			line = new JPanel();
			line.setLayout(gbl);
			line.add(Box.createHorizontalStrut(16));
			add(line);
			gbc.weightx = 0.1;
			gbc.anchor = GridBagConstraints.LINE_START;
			messageLabel = new JLabel(header);
			if ( a.message != null && !a.message.isEmpty() ) {
				messageLabel.setText(header + " " + a.message);
			}
			line.add(messageLabel,gbc);
			line.add(Box.createHorizontalGlue());
			SmartzoneGuiConstants.JButtonNormal b = new SmartzoneGuiConstants.JButtonNormal("Select Message to Activate",SmartzoneGuiConstants.buttonMedium);
			b.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e) {
					// The dialog receives the action's library and message as they were when the
					// row was built.
					new MessageSelectionDialog(rule,box, sa.library,sa.message,messageLabel,MessageActionComponent.this);
				}
			});
			line.add(b);
			line.add(Box.createHorizontalGlue());
		}
		
		/**
		 * Retargets when the selected entry's text no longer contains the stored targetName: each
		 * asset whose name appears in that text is assigned in turn, so the last such asset wins.
		 * Then the message is taken from the label.
		 */
		@Override
		public MsgScenarioList.ScenarioAction getAction()
		{


			if ( ! actionOptions.getSelectedItem().toString().contains(a.targetName) ) {
				Collection<PowerUnit> units = CommandCenter.getAssets().values();

				for ( PowerUnit mb : units ) {
					if ( actionOptions.getSelectedItem().toString().contains(mb.getUnitName()) ) {
						a.target = mb.solarnetID;
						a.targetName = mb.getUnitName();
					}
				}
			}



			if  ( a.message != null ) {
				a.message = a.message.trim();
			}
			// Strips the header and trims: with header "Message: ", a label "Message:  Detour"
			// gives "Detour", and a label showing only the header gives an empty string, which
			// returnRule rejects.
			String messageToActivate = messageLabel.getText().substring(header.length(),messageLabel.getText().length()).trim();
			if ( messageToActivate.equals(a.message) == false ) {
				a.message = messageToActivate;
			}
			
			return a;
		}

		/**
		 * Two message actions clash when they target the same board; only error rules are checked
		 * this way.
		 */
		@Override
		public boolean conflicts(ActionComponent other)
		{
			if (!(other instanceof MessageActionComponent)) return false;
			MessageActionComponent o = (MessageActionComponent)other;
			return a.target.equals(o.a.target);
		}
	}

	// Modal dialog for picking a library message with a live preview. It requests the library list
	// when built; titles arrive through the librarian listener, and choosing a title queues a
	// preview callback and requests that item. "Set Message to Activate" writes the title into the
	// action's label.
	public class MessageSelectionDialog extends JDialog
	{
		private static final long serialVersionUID = 1L;
		private ErrorTextPane errorText;
		JPanel p = new JPanel();
		Rule rule;
		Box box;
		String selectionLibrary;
		
		public MessageSelectionDialog(final Rule rule, Box box,String selectionLibrary, String selectionMessage, final JLabel messageLabel,final MessageActionComponent cmp) {
			super((Frame)null,true);
			setTitle("Choose a Message to Activate for this Rule");
			setMinimumSize(new Dimension(600,300));
			this.rule=rule;
			this.box=box;
			// Document modality blocks the editor while the dialog is open.
			setModalityType(ModalityType.DOCUMENT_MODAL);
			this.selectionLibrary=selectionLibrary;
			// Starts from the label's current message, so the list reselects it when it arrives.
			selectionTitle=messageLabel.getText().substring(header.length(),messageLabel.getText().length());
			createGUI(rule,box,messageLabel, cmp);
			pack();
			setLocationRelativeTo(CommandCenter.frame);
			// setVisible blocks until the modal dialog closes, so the renderer is paused only
			// after the dialog is gone.
			setVisible(true);
			previewRenderer.setRender(false);
		}

		private void createGUI(final Rule rule, Box box, final JLabel messageLabel, final MessageActionComponent cmp) {
			Container c = new JPanel();
			setContentPane(c);
			c.setLayout(new BorderLayout());
			
			p.setLayout(new BoxLayout(p,BoxLayout.PAGE_AXIS));
			c.add(p,BorderLayout.PAGE_START);

			{
				errorText = new ErrorTextPane();
				errorText.setEditable(false);
				errorText.setVisible(true);
				errorText.setMaximumSize(new Dimension(800, 128));
				p.add(errorText);
			}
			{
				String[] loading = {"Loading Library Messages..."};
				// A placeholder shown until the list packet replaces the model.
				model = new DefaultComboBoxModel<String>(loading);
			}

			// Preview
			{
				final JPanel previewPane = new JPanel();

				previewPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
				p.add(previewPane);

				previewPane.setLayout(new BoxLayout(previewPane,BoxLayout.LINE_AXIS));

				previewPane.add(Box.createHorizontalGlue());

				previewPanel = new BufferJPanel(48, 27);
				previewPanel.setLedColor(0x66, 0xBB, 0xFF);
				previewPanel.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
								BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK, 2)
						));

				// The editor's one renderer draws into this dialog's 48 by 27 preview panel; it is
				// paused when the dialog closes.
				if (previewRenderer == null) {
					// Created and started once for the whole editor; later dialogs point the same
					// renderer at their own panel and resume it.
					previewRenderer = new SequenceRenderer("ScenarioEditorMessageSelectorRenderer", previewPanel,CommandCenter.displayFontManager,20, cs.powerManagementPage.env,new SpecialEffects(),false);
					previewRenderer.start();
				} else {
					// Clears the previous dialog's sequence so the new preview starts blank.
					previewRenderer.setSequence(null);
					previewRenderer.setParameters(previewPanel, CommandCenter.displayFontManager, 20, 0, cs.powerManagementPage.env, new SpecialEffects());
					previewRenderer.setRender(true);
				}

				previewPane.add(previewPanel);
				previewPane.add(Box.createHorizontalGlue());
			}

			// Library
			{
				JPanel library_line = new JPanel();
				library_line.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
				library_line.setLayout(new BoxLayout(library_line,BoxLayout.X_AXIS));

				JLabel l = new JLabel();
				l.setText("Organization Library Messages: ");
				{				
					l.setMaximumSize(new Dimension(600, 128));
					l.setAlignmentX(JLabel.LEFT_ALIGNMENT);
				}
				// Each dialog creates a new combo and publishes it in the shared field so the list
				// handler fills this one.
				organizationLibraryList=new JComboBox<String>();
				organizationLibraryList.setModel(model);
				organizationLibraryList.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
				organizationLibraryList.addItemListener(new ItemListener()
				{
					public void itemStateChanged(ItemEvent e) {
						// Uses the combo's current selection rather than the event's item, and
						// ignores an empty selection.
						Object sel = organizationLibraryList.getSelectedItem();
						if ( sel != null )
						{
							try {
								selectionTitle = sel.toString().trim();
								// The callback is keyed by title and runs when
								// libraryItemInsertionPacket delivers the item with that title.
								insertionQueue.add(sel.toString().trim(), new AugmentedRunnable<Sequence>() {
										public void run(Sequence o) {
											previewRenderer.setSequence(o);
										}
									});
								solarnetLibrarianProtocol.requestLibraryItem("",sel.toString().trim());
							} catch (IOException ex) {
								Log.error("ScenarioEditorWindow", ex);
							}
						}
					}
				});
				library_line.add(l);
				library_line.add(organizationLibraryList);
				
				p.add(library_line);

				try {
					// The reply is handled by libraryItemListPacket, which installs the sorted
					// titles.
					solarnetLibrarianProtocol.requestLibraryItemList("");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Buttons
			{
				JPanel bar1 = new JPanel();
				{
					bar1.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
					bar1.setLayout(new BoxLayout(bar1,BoxLayout.LINE_AXIS));
					
					// Opens an empty composition frame; a saved message is uploaded and becomes
					// the selection once the refreshed list arrives.
					SmartzoneGuiConstants.JButtonNormal b = new SmartzoneGuiConstants.JButtonNormal("Add a New Message",SmartzoneGuiConstants.buttonMedium);					
					b.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e) {
							model.getSelectedItem();
							new MessageCompositionFrame(cs.powerManagementPage, 48, 27, cs.powerManagementPage.dataSourcesListModel, CommandCenter.displayFontManager, new SequenceRequester() {
								@Override
								public boolean handleRequestedSequence(Sequence s)
								{
									if ( s == null ) return true;
									try {
										solarnetLibrarianProtocol.sendLibraryItem("",s);
										selectionTitle = s.getTitle();
										solarnetLibrarianProtocol.requestLibraryItemList("");
									} catch (IOException e) {
										Log.error("ScenarioEditorWindow", e);
									}
									return true;
								} }, null, cs.powerManagementPage.env);
						}
					});					
					bar1.add(b);
					
					b = new SmartzoneGuiConstants.JButtonNormal("Edit Selected Message",SmartzoneGuiConstants.buttonMedium);					
					b.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								// Set before the request so the insertion handler routes this item
								// to the composition frame instead of the preview.
								editing = true;
								solarnetLibrarianProtocol.requestLibraryItem("",model.getSelectedItem().toString());
							}
							catch(Exception ex) {
								Log.error("ScenarioEditorWindow", ex);
							}
							
						}
					});
					bar1.add(b);
					bar1.add(Box.createHorizontalGlue());
				}
				p.add(bar1);
			}
			
			{
				Box bar = Box.createHorizontalBox();
				bar.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
				c.add(bar, BorderLayout.PAGE_END);
				{
					SmartzoneGuiConstants.JButtonNegativeAction button = new SmartzoneGuiConstants.JButtonNegativeAction("Cancel", SmartzoneGuiConstants.buttonLarge);
					bar.add(button);
					
					button.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent arg0) {
							dispose();
						}
						
					});
				}
				bar.add(Box.createHorizontalGlue());
				{
					SmartzoneGuiConstants.JButtonNormal okButton = new SmartzoneGuiConstants.JButtonNormal("Set Message to Activate", SmartzoneGuiConstants.buttonLarge);
					bar.add(okButton);
					okButton.addActionListener((a) ->
					{
						// The written text is the header followed by the trimmed title, which
						// getAction later strips back off.
						messageLabel.setText(TR.get("Message:")+" "+selectionTitle.trim());
						dispose();
					});
				}
			}
			
			
		}
		
	}
	
	
	// Preview panel of the dialog built most recently; the shared renderer draws into it.
	BufferJPanel previewPanel;
	// One renderer for the editor, started on first use and paused, not stopped, when each dialog
	// closes.
	SequenceRenderer previewRenderer;
	
	
	// Row for an arrow board action: a combo of arrow boards and a pattern picker. The chosen
	// pattern is written into the action at once, so getAction just returns it.
	private class ArrowboardActionComponent extends ActionComponent
	{
		private static final long serialVersionUID = 1L;
		ArrowBoardPanel panel;
		
		JLabel targetLabel;
		JComboBox<MsgScenarioList.ScenarioAction> actionOptions;
		
		public ArrowboardActionComponent(MsgScenarioList.ScenarioAction sa, Rule rule, Box box) {
			a = sa;
			setMaximumSize(new Dimension(10000,128));
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
			setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
			
			{
				Box line = Box.createHorizontalBox();
				add(line);
				SmartzoneGuiConstants.JButtonNegativeAction deleteActionButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("X"), SmartzoneGuiConstants.buttonSmall);
				deleteActionButton.addActionListener((a) -> { deleteAction(ArrowboardActionComponent.this, rule, box); });
				deleteActionButton.setToolTipText("Delete this action");
				line.add(Box.createHorizontalGlue());
				line.add(deleteActionButton);
			}
			{
				Box line = Box.createHorizontalBox();
				add(line);
				line.add(Box.createHorizontalStrut(16));
				line.add(new JLabel(SmartZoneIcons.getActionIcon(a.type)));
				line.add(Box.createHorizontalStrut(8));
				
				// arrowboard actions
				MsgScenarioList.ScenarioAction[] my_actions = getActions(2);
				// Target roles are not offered, because getActions(2) includes only unit actions
				// of type 2.
				actionOptions = new JComboBox<>(my_actions);
				actionOptions.setSelectedItem(a);
				line.add(actionOptions);
				actionOptions.addItemListener(new ItemChangeListener(sa,this,rule,box));
				line.add(Box.createHorizontalGlue());
			}
			{
				Box line = Box.createHorizontalBox();
				add(line);
				line.add(Box.createHorizontalStrut(16));
				line.add(new JLabel(TR.get("Pattern:")+" "));
				panel = new ArrowBoardPanel(true,0);
				// The preview starts at pattern 7 whatever the action holds; only changePattern
				// updates a.pattern.
				panel.setPattern(7);
				panel.setDraw(true);
				line.add(panel);
				JButton button = new JButton("Change");
				line.add(button);
				button.addActionListener((ev) -> { changePattern(); });
				line.add(Box.createHorizontalGlue());
			}
		}

		/**
		 * Opens a pattern selector; choosing a pattern stores it in the action, updates the
		 * preview and closes the selector.
		 */
		private void changePattern()
		{
			JDialog dialog = new JDialog();
			Container pane = dialog.getContentPane();
			pane.setLayout(new BoxLayout(pane,BoxLayout.LINE_AXIS));
			
			ArrowBoardPatternSelector selector = new ArrowBoardPatternSelector(true);
			selector.setConsumer((i) ->
			{
				System.out.println("Setting pattern to "+i);
				panel.setPattern(a.pattern=i);
				dialog.dispose();
			});
			pane.add(selector);
			dialog.setSize(new Dimension(1280,720));
			dialog.setVisible(true);
		}
		
		@Override
		public MsgScenarioList.ScenarioAction getAction()
		{
			return a;
		}

		@Override
		public boolean conflicts(ActionComponent other)
		{
			// Two arrow board actions clash when they target the same unit.
			if (!(other instanceof ArrowboardActionComponent)) return false;
			ArrowboardActionComponent o = (ArrowboardActionComponent)other;
			return a.target.equals(o.a.target);
		}
	}

    // Row for a speed limit trailer action: a trailer combo and a speed spinner.
    private class SpeedLimitActionComponent
        extends ActionComponent
    {
        private static final long serialVersionUID = 1L;
        SpinnerNumberModel spinnerModel;
        JSpinner spinner;
        JLabel targetLabel;
        JComboBox<ScenarioAction> actionOptions;

        public SpeedLimitActionComponent( final ScenarioAction sa, final Rule rule, final Box box )
        {
            this.a = sa;

            this.setMaximumSize(new Dimension(10000, 128));
            
            this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

            Box line = Box.createHorizontalBox();
            add(line);
            
            // Delete action button
            JButtonNegativeAction deleteActionButton = new JButtonNegativeAction(TR.get("X"),buttonSmall);
            deleteActionButton.addActionListener((e)->{deleteAction(SpeedLimitActionComponent.this,rule,box);});
            deleteActionButton.setToolTipText("Delete this action");
            line.add(Box.createHorizontalGlue());
            line.add(deleteActionButton);
            
            // Which action dropdown;
            line = Box.createHorizontalBox();
            add(line);
            line.add(Box.createHorizontalStrut(16));
            line.add(new JLabel(SmartZoneIcons.getActionIcon(a.type)));
            line.add(Box.createHorizontalStrut(8));
            ScenarioAction[] my_actions = getActions(3);
            actionOptions = new JComboBox<ScenarioAction>(my_actions);
            actionOptions.setSelectedItem(a);
            line.add(actionOptions);
            
            // Add listener for selections in dropdown box.
            actionOptions.addItemListener(new ItemChangeListener(sa,this,rule,box));
            
            line.add(Box.createHorizontalGlue());
            
            // Display sign's speed.
            line = Box.createHorizontalBox();
            add(line);
            line.add(Box.createHorizontalStrut(16));
            line.add(new JLabel(TR.get("Speed:") + " "));
            // A speed of -1 means none set and shows 35; range 5 to 100 in steps of 5.
            spinner = new JSpinner( spinnerModel = new SpinnerNumberModel((a.speed != -1) ? a.speed : 35, 5, 100, 5) );
            line.add(spinner);
        }

        /**
         * Takes the selected combo entry as the action and writes the spinner's speed into it.
         */
        @Override
        public ScenarioAction getAction()
        {
            a = actionOptions.getItemAt(actionOptions.getSelectedIndex());
            a.speed = spinnerModel.getNumber().intValue();
            return a;
        }

        @Override
        public boolean conflicts( ActionComponent other )
        {
            if (!(other instanceof SpeedLimitActionComponent))
                return false;
            SpeedLimitActionComponent o = (SpeedLimitActionComponent)other;
            return a.target.equals(o.a.target);
        }
    }

    /**
     * Action that sends an e-mail with a subject, message and de-duplication ID.
     */
    private class EmailActionComponent
    extends ActionComponent
    {
        private static final long
        serialVersionUID = 1L;
        private final JTextField messageInput;
        private final JTextField subjectInput;
        JComboBox<ScenarioAction> actionOptions;
        private JTextField messageIdInput;

        public
        EmailActionComponent( final ScenarioAction sa, final Rule rule, final Box box )
        {
            // Row with recipient combo, subject, message and de-duplication ID; getAction trims
            // all three text fields.
            a = sa;

            setMaximumSize(new Dimension(10000, 160));
            
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

            Box line = Box.createHorizontalBox();
            add(line);
                        
            // Delete action button
            JButtonNegativeAction deleteActionButton = new JButtonNegativeAction(TR.get("X"),buttonSmall);
            deleteActionButton.addActionListener((e)->{deleteAction(EmailActionComponent.this,rule,box);});
            deleteActionButton.setToolTipText("Delete this action");
            line.add(Box.createHorizontalGlue());
            line.add(deleteActionButton);

            line = Box.createHorizontalBox();
            add(line);
            
            JLabel icon = new JLabel(SmartZoneIcons.getActionIcon(a.type));
            line.add(Box.createHorizontalStrut(16));
            line.add(icon);
            
            
            
            // Every account with an email, as listed by setAvailableActions.
            ScenarioAction[] emailList = getActions(0);
            actionOptions = new JComboBox<ScenarioAction>(emailList);

            //Restore email selection if possible.
            try {
                // Restores the recipient by equal targetName; if that throws, for instance on a
                // null name, it falls back to selecting the action object itself.
                if(emailList != null) {
                    for( int i = 0 ; i < emailList.length ; i++ ) {
                        if (a.targetName.equals( emailList[i].targetName )) {
                            actionOptions.setSelectedIndex(i);
                        }
                    }
                }
            } catch( Error | Exception e) {
                actionOptions.setSelectedItem(a);
            }
            
            actionOptions.addItemListener(new ItemChangeListener(sa,this,rule,box));
            line.add(actionOptions);
            line.add(Box.createHorizontalGlue());
            
            // Message subject
            line = Box.createHorizontalBox();
            line.add(Box.createHorizontalStrut(16));
            add(line);
            line.add(new JLabel(TR.get("Subject:") + " "));
            subjectInput = new JTextField();
            fixHeight(subjectInput);
            if( sa != null && sa.subject != null )
            {
                subjectInput.setText(sa.subject);
            }

            line.add(subjectInput);

            // Message input
            line = Box.createHorizontalBox();
            add(line);
            line.add(Box.createHorizontalStrut(16));
            line.add(new JLabel(TR.get("Message:") + " "));
            messageInput = new JTextField();
            fixHeight(messageInput);
            if( sa != null && sa.message != null )
            {
                messageInput.setText(sa.message);
            }

            line.add(messageInput);

            // Message ID for de-dup
            line = Box.createHorizontalBox();
            add(line);
            line.add(Box.createHorizontalStrut(16));
            line.add(new JLabel(TR.get("De-duplication ID:") + " "));
            messageIdInput = new JTextField();
            messageIdInput.setToolTipText(TR.get("An ID used for de-duplicating messages; give every email message which is about the same thing the same ID. Can be any text."));
            fixHeight(messageIdInput);

            if( sa != null && sa.messageID != null )
            {
                messageIdInput.setText(sa.messageID);
            }

            line.add(messageIdInput);
        }


        /**
         * Trimmed text is stored directly in the action; returnRule then rejects an empty subject
         * or message.
         */
        @Override
        public ScenarioAction getAction()
        {
            a.subject = subjectInput.getText().trim();
            a.message = messageInput.getText().trim();
            a.messageID = messageIdInput.getText().trim();
            return a;
        }

        /**
         * Email actions never clash with other actions.
         */
        @Override
        public boolean
        conflicts( ActionComponent other )
        {
            if (!(other instanceof EmailActionComponent))
                return false;
            EmailActionComponent o = (EmailActionComponent)other;
            return false;
        }
    }

    /**
     * Action that posts an incident with a type and message to a partner feed.
     */
    private class PartnerFeedActionComponent
    extends ActionComponent
    {
        private static final long
        serialVersionUID = 1L;
        private final JTextField messageInput;
        JComboBox<ScenarioAction> actionOptions;
        JComboBox<String> incidentTypeOptions;

        public
        PartnerFeedActionComponent( final ScenarioAction sa, final Rule rule, final Box box )
        {
            a = sa;

            setMaximumSize(new Dimension(10000, 170));
            
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            
            // Insets are a quarter of the medium button size, as in the message action row.
            int iSize = (int)(buttonMedium*.25);
            JPanel line = new JPanel();
            add(line);
            
            GridBagLayout gbl = new GridBagLayout();
           
            line.setLayout(gbl);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(iSize,iSize,iSize,iSize);
            
           
            gbc.weightx = 1; gbc.weighty = 1;
            gbc.anchor = GridBagConstraints.LINE_END;
            gbl.setConstraints(line, gbc);
            
            // Delete action button
            JButtonNegativeAction deleteActionButton = new JButtonNegativeAction(TR.get("X"),buttonSmall);
            deleteActionButton.addActionListener((e)->{deleteAction(PartnerFeedActionComponent.this,rule,box);});
            deleteActionButton.setToolTipText("Delete this action");
            
            
            line.add(deleteActionButton,gbc);
           
          
            line = new JPanel();
            line.setLayout(gbl);
            
            add(line);
            
            JLabel icon = new JLabel(SmartZoneIcons.getActionIcon(a.type));
            
            line.add(Box.createHorizontalStrut(16));
            gbc.weightx = .1;
            gbc.anchor = GridBagConstraints.LINE_START;
            line.add(icon,gbc);
            
            // Partner feed providers and dynamic alert rows.
            ScenarioAction[] actions = getActions(4);
            actionOptions = new JComboBox<ScenarioAction>(actions);

            //Restore action selection if possible.
            if(a != null ) {
                for( int i = 0 ; i < actions.length ; i++ ) {
                    if (actions[i].target!= null && a.target!= null && actions[i].target.equals( a.target )) {
                        actionOptions.setSelectedIndex(i);
                        // The type is copied from the match, so the action keeps the kind, 4 or 5,
                        // of the entry it matched.
                        a.type = actions[i].type;
                    }
                }
            }
            
            actionOptions.addItemListener(new ItemChangeListener(sa,this,rule,box));
            gbc.weightx = .9;
            gbc.anchor = GridBagConstraints.LINE_START;
            line.add(actionOptions,gbc);
           
                        

            // Incident Type Dropdown
            Box bl = Box.createHorizontalBox();
            
            bl.add(Box.createHorizontalStrut(16));
            add(bl);


            JLabel messageLabel = new JLabel(TR.get("Incident Type:") + " ");
            bl.add(messageLabel);
            incidentTypeOptions = new JComboBox<String>(INCIDENT_TYPES);


            if(a != null ) {
                // A missing incident type becomes the first entry before matching, so the combo
                // shows it and the action saves it.
                if (a.incidentType==null) a.incidentType = INCIDENT_TYPES[0];
                for( int i = 0 ; i < INCIDENT_TYPES.length ; i++ ) {
                    if (INCIDENT_TYPES[i].equals( a.incidentType )) {
                        incidentTypeOptions.setSelectedIndex(i);
                    }
                }
            }
             //Records the incident type as soon as a new one is selected.

            incidentTypeOptions.addItemListener(new ItemListener() {

              @Override
              public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                  // Stored as the item's text, one of INCIDENT_TYPES.
                  a.incidentType = e.getItem()+"";
                }
              }

            });
            bl.add(incidentTypeOptions);
            
            // Message input
            bl = Box.createHorizontalBox();
            bl.add(Box.createHorizontalStrut(16));
            add(bl);


            messageLabel = new JLabel(TR.get("Message:") + " ");
            bl.add(messageLabel);


            messageInput = new JTextField();
            fixHeight(messageInput);
            if( sa != null && sa.message != null )
            {
                messageInput.setText(sa.message);
            }

            bl.add(messageInput);

        }


        @Override
        public ScenarioAction getAction()
        {
            // Only the message is read here; the target and incident type are already in the
            // action.
            a.message = messageInput.getText().trim();
            return a;
        }


        @Override
        public boolean conflicts( ActionComponent other )
        {
            // Partner feed actions never clash.
            if (!(other instanceof PartnerFeedActionComponent))
                return false;
            PartnerFeedActionComponent o = (PartnerFeedActionComponent)other;
            return false;
        }
        

    }
    

    // Shortens text longer than trimLength + 3 to its first trimLength characters plus "...":
    // trim("abcdefghij", 5) gives "abcde...", while an 8-character string is returned whole, since
    // the ellipsis would save nothing.
    private String trim(String original, int trimLength)
    {
        if (original.length() > trimLength + 3)
            return original.substring(0, trimLength) + "...";
        else
            return original;
    }


    // Travel time condition row with integer min and max from 0 to 9000; units read minutes, or
    // seconds for traffic service reading types. It never reports a clash, and it saves no filter
    // or lane.
    private class BluetoothTravelTimeSourceComponent
        extends SourceComponent
    {
        private static final long serialVersionUID = 1L;
        JSpinner minInput;
        JSpinner maxInput;
        public BluetoothTravelTimeSourceComponent( ItsSource ret, Rule rule, Box box  )
        {
            try
            {
                SpinnerModel min_travel_times  = new SpinnerNumberModel(0,0,9000,1);
                SpinnerModel max_travel_times  = new SpinnerNumberModel(0,0,9000,1);
                minInput = new JSpinner(min_travel_times);
                maxInput = new JSpinner(max_travel_times);
                
                // Both listeners keep max at least min: raising min to 12 while max is 10 moves
                // max to 12, and lowering max to 5 while min is 8 puts it back to 8.
                minInput.addChangeListener(new ChangeListener() {

                    @Override
                    public void stateChanged(ChangeEvent e) {
                        int current_min =Integer.parseInt(minInput.getValue().toString());
                        int current_max =Integer.parseInt(maxInput.getValue().toString());
                        if(current_min > current_max || current_max < current_min) {
                            maxInput.setValue(current_min);
                        }
                    }
                
                });
                
                maxInput.addChangeListener(new ChangeListener() {

                    @Override
                    public void stateChanged(ChangeEvent e) {
                        int current_min =Integer.parseInt(minInput.getValue().toString());
                        int current_max =Integer.parseInt(maxInput.getValue().toString());
                        if(current_min > current_max || current_max < current_min) {
                            maxInput.setValue(current_min);
                        }
                    }
                
                });


                s = ret;

                
                this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
                setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

                // Delete source button
                Box line = Box.createHorizontalBox();
                add(line);
                line.add(Box.createHorizontalGlue());
                JButtonNegativeAction deleteSourceButton = new JButtonNegativeAction(TR.get("X"),buttonSmall);
                deleteSourceButton.addActionListener((e)->{deleteSource(BluetoothTravelTimeSourceComponent.this,rule,box);});
                deleteSourceButton.setToolTipText("Delete this condition");
                line.add(deleteSourceButton);
                
                // Source menu
                line = Box.createHorizontalBox();
                add(line);

                JLabel icon = new JLabel(SmartZoneIcons.getSourceIcon(s.readingType));
                line.add(Box.createHorizontalStrut(16));
                line.add(icon);

                // Changing the source here replaces the whole row through ItemChangeListener.
                JComboBox<ItsSource> sources = new JComboBox<ItsSource>(getAvailableSources());
                
                sources.setSelectedItem(s);
                sources.addItemListener(new ItemChangeListener(this,rule,box));
                line.add(sources);

                // Min/max values
                line.add(Box.createHorizontalGlue());
                
                line = Box.createHorizontalBox();
                add(line);
                line.add(Box.createHorizontalStrut(16));

                String unitLabelText = TR.get("minutes");
                if(ItsSource.isTrafficServiceReadingType(ret.readingType)) {
                    unitLabelText = TR.get("seconds");
                }
                
                line.add(new JLabel(TR.get(" Min:") + " "));
                fixHeight(minInput);
                line.add(minInput);
                line.add(new JLabel(unitLabelText));

                line.add(Box.createHorizontalGlue());
                line.add(new JLabel(TR.get(" Max:") + " "));

                fixHeight(maxInput);
                line.add(maxInput);
                line.add(new JLabel(unitLabelText));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public ScenarioCondition getCondition()
        {
            ScenarioCondition c = new ScenarioCondition();
            c.source = new ScenarioSource();
            c.source.sourceID = s.id;
            c.source.type = s.readingType;
            c.source.name = s.name;
            c.min = Double.parseDouble(minInput.getValue().toString());
            c.max = Double.parseDouble(maxInput.getValue().toString());
            return c;
        }

        @Override
        public void setValues( ScenarioCondition values )
        {
            // max is set before min, so a saved min above the current max is not immediately
            // dragged back by the listener.
            maxInput.setValue((int)values.max);
            minInput.setValue((int)values.min);
        }

        @Override
        public boolean conflicts( SourceComponent other )
        {
            return false;
        }
        
    }

	// Condition row for radar speeds: min and max in 5 MPH steps plus an averaging window.
	private class RadarSourceComponent extends SourceComponent
	{
		private static final long    serialVersionUID = 1L;

		/**
		 * Min runs 0 to 115 and max 5 to 120, so a range can start at 0 and end at 120.
		 */
		private final JComboBox<Integer> minInput = new JComboBox<>(new Integer[] { 0, 5, 10,
		                                                                        15, 20, 25,
		                                                                        30, 35, 40,
		                                                                        45, 50, 55,
		                                                                        60, 65, 70,
		                                                                        75, 80, 85,
		                                                                        90, 95, 100,
		                                                                        105, 110, 115 });

		private final JComboBox<Integer> maxInput = new JComboBox<>(new Integer[] { 5, 10, 15,
		                                                                        20, 25, 30,
		                                                                        35, 40, 45,
		                                                                        50, 55, 60,
		                                                                        65, 70, 75,
		                                                                        80, 85, 90,
		                                                                        95, 100, 105,
		                                                                        110, 115, 120 });

		private final JComboBox<String> avgInput = new JComboBox<>(new String[] { "1 minute", "5 minutes", "10 minutes", "15 minutes",
		    "20 minutes", "25 minutes", "30 minutes", "45 minutes", "60 minutes" });

		/**
		 * Seconds for each averaging choice by index; index 0 ("1 minute") maps to 0 and is saved
		 * as filter type 0, with no param.
		 */
		private final double[]       averageTimes     = { 0, 300, 600, 900, 1200, 1500, 1800, 2700, 3600 };

		public RadarSourceComponent(final ItsSource src, Rule rule, Box box) {
			super();
			s = src;

			setBorder(BorderFactory.createCompoundBorder(
			    BorderFactory.createEmptyBorder(2,2,2,2),
			    BorderFactory.createLoweredBevelBorder()));
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

			Box line = Box.createHorizontalBox();
			add(line);
			line.add(Box.createHorizontalGlue());
			final JButtonNegativeAction deleteSourceButton = new JButtonNegativeAction(TR.get("X"), SmartzoneGuiConstants.buttonSmall);
			deleteSourceButton.addActionListener(e -> deleteSource(RadarSourceComponent.this, rule, box));
			deleteSourceButton.setToolTipText("Delete this condition");

			line.add(deleteSourceButton);

			line = Box.createHorizontalBox();
			add(line);

			JLabel i = new JLabel(SmartZoneIcons.getSourceIcon(s.readingType));
			line.add(Box.createHorizontalStrut(16));
			line.add(i);
			line.add(Box.createHorizontalStrut(8));

			// The combo lists every available source, so changing it can swap this row for a
			// different row class.
			final JComboBox<ItsSource> sources = new JComboBox<>(getAvailableSources());
			sources.setSelectedItem(src);
			sources.addItemListener(new ItemChangeListener(RadarSourceComponent.this, rule, box));
			line.add(sources);
			line.add(Box.createHorizontalStrut(8));
			line.add(Box.createHorizontalGlue());

			line = Box.createHorizontalBox();
			add(line);
			line.add(Box.createHorizontalStrut(16));
			line.add(new JLabel(TR.get(" Averaging:") + " "));
			fixHeight(avgInput);
			line.add(avgInput);

			line.add(Box.createHorizontalStrut(16));

			line.add(new JLabel(TR.get(" Min:") + " "));
			fixHeight(minInput);
			line.add(minInput);

			line.add(new JLabel(TR.get(" Max:") + " "));
			fixHeight(maxInput);
			line.add(maxInput);
			line.add(new JLabel("MPH"));
		}

		@Override
		public ScenarioCondition getCondition() {
			ScenarioCondition c = new ScenarioCondition();
			c.source = new ScenarioSource();
			c.source.sourceID = s.id;
			c.source.type = s.readingType;
			c.source.lane = s.lane;
			c.source.name = s.name;
			c.source.description = s.description;
			c.min = (double)minInput.getItemAt(minInput.getSelectedIndex());
			c.max = (double)maxInput.getItemAt(maxInput.getSelectedIndex());
			c.filter = new ScenarioFilter();
			// Index 2, "10 minutes", saves filter type 1 with param 600.
			if(avgInput.getSelectedIndex() > 0) {
				c.filter.type = 1;
				c.filter.param = averageTimes[avgInput.getSelectedIndex()];
			} else {
				c.filter.type = 0;
			}
			return c;
		}

		@Override
		public void setValues(ScenarioCondition values) {
			// Values missing from a combo's list leave that combo as it was; the averaging entry
			// is found by exact seconds, so a param of 600 selects "10 minutes".
			maxInput.setSelectedItem((int)values.max);
			minInput.setSelectedItem((int)values.min);
			if(values.filter != null) {
				for(int i = 0; i<averageTimes.length; ++i) {
					if(averageTimes[i] == (int)values.filter.param) {
						avgInput.setSelectedIndex(i);
					}
				}
			}
		}

		/**
		 * Only another radar row on the same qualified source is compared; the result is
		 * Utilities.overlaps on the two min–max pairs.
		 */
		@Override
		public boolean conflicts(SourceComponent other) {
			if(!(other instanceof RadarSourceComponent))
				return false;
			RadarSourceComponent o = (RadarSourceComponent)other;
			if(!s.getQualifiedSourceId().equals(o.s.getQualifiedSourceId()))
				return false;
			int min = minInput.getItemAt(minInput.getSelectedIndex());
			int max = maxInput.getItemAt(maxInput.getSelectedIndex());
			int o_min = o.minInput.getItemAt(o.minInput.getSelectedIndex());
			int o_max = o.maxInput.getItemAt(o.maxInput.getSelectedIndex());
			return Utilities.overlaps(min, max, o_min, o_max);
		}
	}

	/*
	 * Workzone source is a simple active or inactive choice.
	 */
	private class SwzActiveSourceComponent extends SourceComponent
	{
		private static final long    serialVersionUID = 1L;
		JComboBox<String>               choices;

		public SwzActiveSourceComponent(final ItsSource src, Rule rule, Box box) {
			super();
			s = src;

			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2),
			                                             BorderFactory.createLoweredBevelBorder()));
			// A single line: the choice, then the delete button.
			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

			add(new ThinHorizontalStrut(8));
			add(new JLabel("Workzone is "));
			choices = new JComboBox<>(new String[] { "Active", "Inactive" });
			rationalize(choices);
			add(choices);

			add(Box.createHorizontalGlue());

			final JButtonNegativeAction deleteSourceButton = new JButtonNegativeAction(TR.get("X"), SmartzoneGuiConstants.buttonSmall);
			deleteSourceButton.addActionListener(e -> deleteSource(SwzActiveSourceComponent.this,rule,box));
			deleteSourceButton.setToolTipText("Delete this condition");
			add(deleteSourceButton);
		}

		@Override
		public ScenarioCondition getCondition() {
			ScenarioCondition c = new ScenarioCondition();
			c.source = new ScenarioSource();
			c.source.sourceID = s.id;
			c.source.type = s.readingType;
			c.source.name = s.name;
			c.source.description = s.description;
			// Marks the condition as a workzone active test; workzoneActive is true for "Active".
			c.workzoneActiveCondition = true;
			c.workzoneActive = (choices.getSelectedIndex() == 0);
			return c;
		}

		@Override
		public void setValues(ScenarioCondition values) {
			choices.setSelectedIndex(values.workzoneActive?0:1);
		}

		@Override
		public boolean conflicts(SourceComponent other) {
			return false;
		}
	}

	/*
	 * Generic handles roughly any other source.
	 */
	private class GenericSourceComponent extends SourceComponent
	{
		private static final long    serialVersionUID = 1L;

		/**
		 * The min list begins with -1 before 1, 5, 10 and so on, while max runs 1 to 120.
		 */
		private final JComboBox<Integer> minInput = new JComboBox<>(new Integer[] { -1, 1,
		                                                                        5, 10, 15,
		                                                                        20, 25, 30,
		                                                                        35, 40, 45,
		                                                                        50, 55, 60,
		                                                                        65, 70, 75,
		                                                                        80, 85, 90,
		                                                                        95, 100, 105,
		                                                                        110, 115 });

		private final JComboBox<Integer> maxInput = new JComboBox<>(new Integer[] { 1,
		                                                                        5, 10, 15,
		                                                                        20, 25, 30,
		                                                                        35, 40, 45,
		                                                                        50, 55, 60,
		                                                                        65, 70, 75,
		                                                                        80, 85, 90,
		                                                                        95, 100, 105,
		                                                                        110, 115, 120 });


		public GenericSourceComponent(final ItsSource src, Rule rule, Box box) {
			super();
			s = src;

			setBorder(BorderFactory.createCompoundBorder(
			    BorderFactory.createEmptyBorder(2,2,2,2),
			    BorderFactory.createLoweredBevelBorder()));
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

			Box line = Box.createHorizontalBox();
			add(line);
			line.add(Box.createHorizontalGlue());
			final JButtonNegativeAction deleteSourceButton = new JButtonNegativeAction(TR.get("X"), SmartzoneGuiConstants.buttonSmall);
			deleteSourceButton.addActionListener(e -> deleteSource(GenericSourceComponent.this, rule, box));
			deleteSourceButton.setToolTipText("Delete this condition");

			line.add(deleteSourceButton);

			line = Box.createHorizontalBox();
			add(line);

			JLabel i = new JLabel(SmartZoneIcons.getSourceIcon(s.readingType));
			line.add(Box.createHorizontalStrut(16));
			line.add(i);
			line.add(Box.createHorizontalStrut(8));

			// Same source combo as the other rows, built from getAvailableSources.
			final JComboBox<ItsSource> sources = new JComboBox<>(getAvailableSources());
			sources.setSelectedItem(src);
			sources.addItemListener(new ItemChangeListener(GenericSourceComponent.this, rule,box));
			line.add(sources);
			line.add(Box.createHorizontalStrut(8));
			line.add(Box.createHorizontalGlue());

			line = Box.createHorizontalBox();
			add(line);
			line.add(Box.createHorizontalStrut(16));
			line.add(Box.createHorizontalStrut(16));

			line.add(new JLabel(TR.get(" Min:") + " "));
			fixHeight(minInput);
			line.add(minInput);

			line.add(new JLabel(TR.get(" Max:") + " "));
			fixHeight(maxInput);
			line.add(maxInput);
			line.add(new JLabel("MPH"));
		}

		@Override
		public ScenarioCondition getCondition() {
			ScenarioCondition c = new ScenarioCondition();
			c.source = new ScenarioSource();
			c.source.sourceID = s.id;
			c.source.type = s.readingType;
			c.source.lane = s.lane;
			c.source.name = s.name;
			c.source.description = s.description;
			// Saved with filter type 0, so generic conditions are never averaged.
			c.min = (double)minInput.getItemAt(minInput.getSelectedIndex());
			c.max = (double)maxInput.getItemAt(maxInput.getSelectedIndex());
			c.filter = new ScenarioFilter();
			c.filter.type = 0;
			return c;
		}

		@Override
		public void setValues(ScenarioCondition values) {
			maxInput.setSelectedItem((int)values.max);
			minInput.setSelectedItem((int)values.min);
		}

		@Override
		public boolean conflicts(SourceComponent other) {
			if(!(other instanceof GenericSourceComponent))
				return false;
			GenericSourceComponent o = (GenericSourceComponent)other;
			if(!s.getQualifiedSourceId().equals(o.s.getQualifiedSourceId()))
				return false;
			int min = minInput.getItemAt(minInput.getSelectedIndex());
			int max = maxInput.getItemAt(maxInput.getSelectedIndex());
			int o_min = o.minInput.getItemAt(o.minInput.getSelectedIndex());
			int o_max = o.maxInput.getItemAt(o.maxInput.getSelectedIndex());
			return Utilities.overlaps(min, max, o_min, o_max);
		}
	}

	// Condition row for temperatures in Fahrenheit with an averaging window of up to 4 hours.
	private class TemperatureSourceComponent extends SourceComponent
	{
		private static final long    serialVersionUID = 1L;

		/**
		 * Index 0, "None", saves filter type 0.
		 */
		private final JComboBox<String> avgInput         = new JComboBox<>(new String[] { "None", "5 minutes", "10 minutes", "15 minutes", "20 minutes", "25 minutes", "30 minutes", "45 minutes", "60 minutes", "2 hours", "3 hours", "4 hours" });

		private final JComboBox<Integer> minInput = new JComboBox<>(new Integer[] { -40, -35, -30, -25, -20, -15, -10, -5, 0, 5, 10, 15, 20, 25, 30, 32, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100, 105, 110, 115 });

		private final JComboBox<Integer> maxInput = new JComboBox<>(new Integer[] { -35, -30, -25, -20, -15, -10, -5, 0, 5, 10, 15, 20, 25, 30, 32, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100, 105, 110, 115, 120 });


		/**
		 * Seconds for each averaging entry: "2 hours" is 7200 and "4 hours" 14400.
		 */
		private final double[]       averageTimes     = { 0, 300, 600, 900, 1200, 1500, 1800, 2700, 3600, 7200, 3600 * 3, 3600 * 4 };

		public TemperatureSourceComponent(final ItsSource src, Rule rule, Box box) {
			super();
			s = src;

			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2),
			                                             BorderFactory.createLoweredBevelBorder()));
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

			Box line = Box.createHorizontalBox();
			add(line);
			line.add(Box.createHorizontalGlue());
			final JButtonNegativeAction deleteSourceButton = new JButtonNegativeAction(TR.get("X"), SmartzoneGuiConstants.buttonSmall);
			deleteSourceButton.addActionListener(e -> deleteSource(TemperatureSourceComponent.this, rule, box));
			deleteSourceButton.setToolTipText("Delete this condition");

			line.add(deleteSourceButton);

			line = Box.createHorizontalBox();
			add(line);
			JLabel i = new JLabel(SmartZoneIcons.getSourceIcon(s.readingType));
			line.add(Box.createHorizontalStrut(16));
			line.add(i);

			//add the source selection drop down list.
			final JComboBox<ItsSource> sources = new JComboBox<>(getAvailableSources());
			sources.setSelectedItem(src);
			sources.addItemListener(new ItemChangeListener(TemperatureSourceComponent.this, rule, box));
			line.add(sources);
			line.add(Box.createHorizontalGlue());

			line = Box.createHorizontalBox();
			add(line);
			line.add(Box.createHorizontalStrut(16));
			line.add(new JLabel(TR.get(" Averaging:") + " "));
			fixHeight(avgInput);
			line.add(avgInput);

			line.add(Box.createHorizontalStrut(16));
			line.add(new JLabel(TR.get(" Min:") + " "));
			fixHeight(minInput);
			line.add(minInput);
			line.add(new JLabel("F "));
			line.add(new JLabel(TR.get(" Max:") + " "));
			// default maximum is 32 F
			maxInput.setSelectedIndex(14);
			fixHeight(maxInput);
			line.add(maxInput);
			line.add(new JLabel("F "));
		}

		@Override
		public ScenarioCondition getCondition() {
			ScenarioCondition c = new ScenarioCondition();
			c.source = new ScenarioSource();
			c.source.sourceID = s.id;
			c.source.name = s.name;
			c.source.type = s.readingType;
			c.min = (double)minInput.getItemAt(minInput.getSelectedIndex());
			c.max = (double)maxInput.getItemAt(maxInput.getSelectedIndex());
			c.filter = new ScenarioFilter();
			if(avgInput.getSelectedIndex() > 0) {
				c.filter.type = 1;
				c.filter.param = averageTimes[avgInput.getSelectedIndex()];
			} else {
				c.filter.type = 0;
			}
			return c;
		}

		@Override
		public void setValues(ScenarioCondition values) {
			// Values missing from the lists, such as 33, leave the combos as they were.
			maxInput.setSelectedItem((int)values.max);
			minInput.setSelectedItem((int)values.min);
			if(values.filter != null) {
				for(int i = 0; i<averageTimes.length; ++i) {
					if(averageTimes[i] == (int)values.filter.param) {
						avgInput.setSelectedIndex(i);
					}
				}
			}
		}

		@Override
		public boolean conflicts(SourceComponent other) {
			if(!(other instanceof TemperatureSourceComponent))
				return false;
			TemperatureSourceComponent o = (TemperatureSourceComponent)other;
			if(!s.getQualifiedSourceId().equals(o.s.getQualifiedSourceId()))
				return false;
			int min = minInput.getItemAt(minInput.getSelectedIndex());
			int max = maxInput.getItemAt(maxInput.getSelectedIndex());
			int o_min = o.minInput.getItemAt(o.minInput.getSelectedIndex());
			int o_max = o.maxInput.getItemAt(o.maxInput.getSelectedIndex());
			return Utilities.overlaps(min, max, o_min, o_max);
		}
	}
	
	
// Schedule strings as chosen in CalendarDialog and saved in a CalendarEntry. dateValues and the
// time strings are colon-separated; a weekly schedule, for instance, holds seven true or false
// flags.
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

	// Condition row for a schedule. It starts with none; the Change button in its summary opens
	// CalendarDialog, which stores new selections here and redraws the summary. getCondition adds
	// cal only when a schedule exists, and conflicts always returns false.
	private class CalendarSourceComponent extends SourceComponent {

		private static final long serialVersionUID = 1L;
		CalendarSelections selections;
		Rule rule;
		Box box;
		JPanel p;

		public CalendarSourceComponent(ItsSource ret, Rule rule, Box box) {
			this.rule = rule;
			this.box = box;
			// 64 pixels plus 100 for the three-line schedule summary.
			setMaximumSize(new Dimension(10000, 64 + 100));
			s = ret;

			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

			Box line = Box.createHorizontalBox();
			add(line);

			line.add(Box.createHorizontalGlue());

			SmartzoneGuiConstants.JButtonNegativeAction deleteSourceButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("X"), SmartzoneGuiConstants.buttonSmall);
			deleteSourceButton.addActionListener(	event -> {
				deleteSource(this, rule, box);
			});
			deleteSourceButton.setToolTipText("Delete this condition");
			line.add(deleteSourceButton);

			line = Box.createHorizontalBox();
			add(line);

			JLabel icon = new JLabel(SmartZoneIcons.getSourceIcon(s.readingType));
			line.add(Box.createHorizontalStrut(16));
			line.add(icon);

			final JComboBox<ItsSource> sources = new JComboBox<ItsSource>(getAvailableSources());

			sources.setSelectedItem(s);
			sources.addItemListener(new ItemChangeListener(this, rule, box));

			line.add(sources);
			line.add(Box.createHorizontalGlue());

			p = new JPanel();
			add(p);
			// Drawn with no selections yet, so it reads "Current Schedule: none".
			updateSelectionsLabel(p, selections, rule, box, this);
			line.add(Box.createHorizontalGlue());
		}

		@Override
		public ScenarioCondition getCondition() {
			final ScenarioCondition c = new ScenarioCondition();
			c.source = new ScenarioSource();
			c.source.sourceID = s.id;
			c.source.name = s.name;
			c.source.type = s.readingType;

			if (selections != null) {
				c.cal = new CalendarEntry(selections.dateType, selections.dateValues, selections.timeType, selections.timeValues, selections.startTimeValues, selections.stopTimeValues);
			}
			return c;
		}

		@Override
		public void setValues(ScenarioCondition values) {
			// values.cal must be present; its time field becomes timeValues.
			CalendarEntry cal = values.cal;
			selections = new CalendarSelections(cal.dateType, cal.dateValues, cal.timeType, cal.time, cal.startTime, cal.stopTime);
			updateSelectionsLabel(p, selections, rule, box, this);
		}

		@Override
		public boolean conflicts(SourceComponent other) {
			if (!(other instanceof CalendarSourceComponent)) return false;
			return false;
		}
	}

	/** A condition row testing a source's (optionally averaged) reading against a min/max range. */
	private class AverageSourceComponent extends SourceComponent {

		private static final long serialVersionUID = 1L;

		/**
		 * Not final, because reading type 10 replaces both combos with a millisecond scale.
		 */
		private JComboBox<Integer> minInput = new JComboBox<Integer>(new Integer[] { 0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100, 105, 110, 115 });
		private JComboBox<Integer> maxInput = new JComboBox<Integer>(new Integer[] { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100, 105, 110, 115, 120 });
		private final JComboBox<String> avgInput = new JComboBox<String>(new String[] { "1 minute", "5 minutes", "10 minutes", "15 minutes", "20 minutes", "25 minutes", "30 minutes", "45 minutes", "60 minutes" });
		/**
		 * Seconds per averaging entry; index 0 saves filter type 0.
		 */
		private final double averageTimes[] = { 0, 5 * 60, 10 * 60, 15 * 60, 20 * 60, 25 * 60, 30 * 60, 45 * 60, 60 * 60 };

		public AverageSourceComponent(ItsSource ret, Rule rule, Box box) {
			s = ret;

			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

			Box line = Box.createHorizontalBox();
			add(line);

			line.add(Box.createHorizontalGlue());

			SmartzoneGuiConstants.JButtonNegativeAction deleteSourceButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("X"), SmartzoneGuiConstants.buttonSmall);
			deleteSourceButton.addActionListener(	event -> {
				deleteSource(this, rule, box);
			});
			deleteSourceButton.setToolTipText("Delete this condition");
			line.add(deleteSourceButton);

			line = Box.createHorizontalBox();
			add(line);

			JLabel icon = new JLabel(SmartZoneIcons.getSourceIcon(s.readingType));
			line.add(Box.createHorizontalStrut(16));
			line.add(icon);

			final JComboBox<ItsSource> sources = new JComboBox<ItsSource>(getAvailableSources());

			sources.setSelectedItem(s);
			sources.addItemListener(new ItemChangeListener(this, rule, box));

			line.add(sources);

			line.add(Box.createHorizontalGlue());

			line = Box.createHorizontalBox();
			add(line);

			line.add(Box.createHorizontalStrut(16));
			line.add(new JLabel(TR.get(" Averaging:") + " "));

			JLabel units = new JLabel();
			// The units label depends on the reading type; types without a branch show no units.
			if (	s.readingType == 0 ||
				s.readingType == 6 ||
				s.readingType == 7) {
				units.setText("MPH");
			}
			else if (	s.readingType == 8 ||
					s.readingType == 11 ||
					s.readingType == 12 ||
					s.readingType == 13 ||
					s.readingType == 14 ||
					s.readingType == 9) {
				units.setText("vehicles");
			}
			else if (	s.readingType == 5) {
				units.setText("minutes");
			}
			else if (	s.readingType == 10) {
				// For reading type 10 the combos are replaced by a millisecond scale up to 100000
				// before they are added, so the row shows the replacements.
				minInput = new JComboBox<Integer>(new Integer[] { 0	, 500, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000, 6500, 7000, 7500, 8000, 8500, 9000, 9500, 10000, 15000, 20000, 25000, 30000, 40000, 50000, 75000 });
				maxInput = new JComboBox<Integer>(new Integer[] { 500, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000, 6500, 7000, 7500, 8000, 8500, 9000, 9500, 10000, 15000, 20000, 25000, 30000, 40000, 50000, 75000, 100000 });
				units.setText("ms");
				units.setToolTipText("milliseconds");
			}

			fixHeight(avgInput);
			line.add(avgInput);
			line.add(Box.createHorizontalStrut(16));
			line.add(new JLabel(TR.get(" Min:") + " "));
			fixHeight(minInput);
			line.add(minInput);
			line.add(new JLabel(TR.get(" Max:") + " "));
			fixHeight(maxInput);
			line.add(maxInput);
			line.add(units);
		}

		@Override
		public ScenarioCondition getCondition() {
			final ScenarioCondition c = new ScenarioCondition();
			c.source = new ScenarioSource();
			c.source.sourceID = s.id;
			c.source.type = s.readingType;
			c.source.lane = s.lane;
			c.source.name = s.name;

			// The Integer values are unboxed and widened to double for the condition.
			c.min = minInput.getItemAt(minInput.getSelectedIndex());
			c.max = maxInput.getItemAt(maxInput.getSelectedIndex());

			c.filter = new ScenarioFilter();
			if (avgInput.getSelectedIndex() > 0) {
				c.filter.type = 1;
				c.filter.param = averageTimes[avgInput.getSelectedIndex()];
			} else {
				c.filter.type = 0;
			}

			return c;
		}

		@Override
		public void setValues(ScenarioCondition values) {
			maxInput.setSelectedItem((int) values.max);
			minInput.setSelectedItem((int) values.min);

			if (values.filter != null) {
				for (int i = 0; i < averageTimes.length; i++) {
					if (averageTimes[i] == (int) values.filter.param) {
						avgInput.setSelectedIndex(i);
					}
				}
			}
		}

		@Override
		public boolean conflicts(SourceComponent other) {
			if (!(other instanceof RadarSourceComponent)) return false;

			RadarSourceComponent o = (RadarSourceComponent)other;
			if (!s.getQualifiedSourceId().equals(o.s.getQualifiedSourceId())) return false;

			int min = minInput.getItemAt(minInput.getSelectedIndex());
			int max = maxInput.getItemAt(maxInput.getSelectedIndex());
			int o_min = (Integer) o.minInput.getItemAt(o.minInput.getSelectedIndex());
			int o_max = (Integer) o.maxInput.getItemAt(o.maxInput.getSelectedIndex());

			return Utilities.overlaps(min, max, o_min, o_max);
		}
	}

	/** A condition row that refers to an error source. */
	private class ErrorSourceComponent extends SourceComponent {

		private static final long serialVersionUID = 1L;

		/**
		 * Row naming the source whose errors trigger the rule; it has no min, max or filter.
		 */
		public ErrorSourceComponent(ItsSource ret, final Rule rule, final Box box) {
			s = ret;

			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

			Box line = Box.createHorizontalBox();
			add(line);

			line.add(Box.createHorizontalGlue());

			SmartzoneGuiConstants.JButtonNegativeAction deleteSourceButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("X"), SmartzoneGuiConstants.buttonSmall);
			deleteSourceButton.addActionListener(	event -> {
				deleteSource(this, rule, box);
			});
			deleteSourceButton.setToolTipText("Delete this condition");
			line.add(deleteSourceButton);

			line = Box.createHorizontalBox();
			add(line);

			JLabel errSource = new JLabel(TR.get(" Source of Error:") + " ");
			errSource.setForeground(Color.red);
			line.add(errSource);

			JLabel icon = new JLabel(SmartZoneIcons.getSourceIcon(s.readingType));
			line.add(Box.createHorizontalStrut(16));
			line.add(icon);

			// Offers only sources in use by standard rules, as recorded in availableErrorSources.
			JComboBox<ItsSource> sources = new JComboBox<ItsSource>(availableErrorSources.toArray(new ItsSource[0]));
			fixHeight(sources);

			sources.setSelectedItem(s);
			sources.addItemListener(	new ItemChangeListener(this, rule, box));
			line.add(sources);
		}

		@Override
		public ScenarioCondition getCondition() {
			final ScenarioCondition c = new ScenarioCondition();
			c.source = new ScenarioSource();
			c.source.sourceID = s.id;
			c.source.type = s.readingType;
			c.source.lane = s.lane;
			c.source.name = s.name;

			return c;
		}

		@Override
		public void setValues(ScenarioCondition values) {
		}

		@Override
		public boolean conflicts(SourceComponent other) {
			if (!(other instanceof ErrorSourceComponent)) return false;

			ErrorSourceComponent o = (ErrorSourceComponent)other;

			// Error condition rows never clash.
			return false;
		}
	}

	// Rebuilds the calendar row's summary panel from scratch: a schedule type line, a readable
	// date line and a time line, or "none", followed by a Change button that opens CalendarDialog
	// with the selections drawn here. Each call replaces every child of p.
	private void updateSelectionsLabel(JPanel p, CalendarSelections selections, final Rule rule, final Box box, CalendarSourceComponent cmp) {
		p.removeAll();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		Box line = Box.createHorizontalBox();
		p.add(line);
		line.add(Box.createHorizontalStrut(16));
		p.add(Box.createVerticalStrut(8));
		if (selections != null) {
			JLabel typeLabel = new JLabel(TR.get("Current Schedule: " +  selections.dateType));
			fixHeight(typeLabel);
			line.add(typeLabel);
			line = Box.createHorizontalBox();
			line.add(Box.createHorizontalStrut(16));
			p.add(Box.createVerticalStrut(8));
			p.add(line);

			String formattedDateValues = "";
			if (selections.dateType.equals("Weekly")){
				// "true:false:true:false:false:false:false" picks the first and third entries of
				// CalendarEntry.DAYS, shown after "On " joined by ", " once the trailing comma and
				// space are cut.
				String[] days = selections.dateValues.split(":");
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < days.length; i++){
					if (Boolean.parseBoolean(days[i])){
						sb.append(MsgScenarioList.CalendarEntry.DAYS[i] + ", ");
					}
				}
				formattedDateValues = "On " + sb.toString().substring(0, sb.toString().length() - 2);
			} else if (selections.dateType.equals("Single Date")){
				// "M:D:Y" becomes "On M D, Y".
				formattedDateValues = "On " + selections.dateValues.replaceFirst(":", " ").replaceFirst(":", ", ");
			}
			else if (selections.dateType.equals("Range of Dates")){
				// "M1:D1:Y1:M2:D2:Y2" becomes "From M1 D1, Y1 to M2 D2, Y2", each colon replaced
				// in turn.
				formattedDateValues = "From " + selections.dateValues.replaceFirst(":", " ").replaceFirst(":", ", ").replaceFirst(":", " to ").replaceFirst(":", " ").replaceFirst(":", ", ");
			}
			else if (selections.dateType.equals("Monthly, Specific Dates")){
				// Saved values end with a colon, so "1:15:" becomes "1, 15, " and then "On the 1,
				// 15" after the last two characters are cut.
				String replaced = selections.dateValues.replaceAll(":", ", ");
				formattedDateValues = "On the " + replaced.substring(0, replaced.length() - 2);
			}
			else if (selections.dateType.equals("Monthly, Specific Days")){
				StringBuilder sb = new StringBuilder();
				// Each entry is "week-day" as named by the dialog's checkboxes, so "2-3" reads
				// "2nd Wednesday".
				String[] choices = selections.dateValues.split(":");
				for (String choice : choices){
					String p1 = "";
					String p2 = "";
					String[] parts = choice.split("-");
					switch(parts[0]){
						case "1": p1 = "1st";
							break;
						case "2": p1 = "2nd";
							break;
						case "3": p1 = "3rd";
							break;
						case "4": p1 = "4th";
							break;
						case "5": p1 = "5th";
							break;
					}
					switch (parts[1]){
						case "1": p2 = "Monday";
							break;
						case "2": p2 = "Tuesday";
							break;
						case "3": p2 = "Wednesday";
							break;
						case "4": p2 = "Thursday";
							break;
						case "5": p2 = "Friday";
							break;
						case "6": p2 = "Saturday";
							break;
						case "7": p2 = "Sunday";
							break;
					}
					sb.append(p1 + " " + p2 + ", ");
				}
				String replaced = sb.toString();
				formattedDateValues = "On the " + replaced.substring(0, replaced.length() - 2);
			}

			else {
				// "Daily" and any other type show the raw value string, empty for daily.
				formattedDateValues = selections.dateValues;
			}
			JLabel dateValuesLabel = new JLabel(TR.get(formattedDateValues));
			fixHeight(dateValuesLabel);
			line.add(dateValuesLabel);
			line = Box.createHorizontalBox();
			line.add(Box.createHorizontalStrut(16));
			p.add(Box.createVerticalStrut(8));
			p.add(line);

			// Format time for At or Range, no formatting needed for All Day
			if (selections.timeType.equals("At")){
				// "3:30:PM:Z" passes through "3@30:PM:Z", "3@30 PM:Z" and "3@30 PM (Z" to "3:30 PM
				// (Z)"; the @ keeps the first colon from being replaced again.
				String formattedTime = selections.timeValues.replaceFirst(":", "@").replaceFirst(":", " ").replaceFirst(":", " (").replaceFirst("@", ":") + ")";
				JLabel timeValuesLabel = new JLabel(TR.get("At " + formattedTime));
				fixHeight(timeValuesLabel);
				line.add(timeValuesLabel);
			}
			else if (selections.timeType.equals("All Day")) {
				JLabel timeValueLabel = new JLabel(TR.get("All day"));
				fixHeight(timeValueLabel);
				line.add(timeValueLabel);
			}
			else {
				// Ranges format start and stop the same way as a single time.
				String formattedStartTime = selections.startTimeValues.replaceFirst(":", "@").replaceFirst(":", " ").replaceFirst(":", " (").replaceFirst("@", ":") + ")";
				String formattedStopTime = selections.stopTimeValues.replaceFirst(":", "@").replaceFirst(":", " ").replaceFirst(":", " (").replaceFirst("@", ":") + ")";
				JLabel timeRangeValuesLabel = new JLabel(TR.get("From " + formattedStartTime + " to " + formattedStopTime));
				fixHeight(timeRangeValuesLabel);
				line.add(timeRangeValuesLabel);
			}
		}
		else {
			JLabel typeLabel = new JLabel(TR.get("Current Schedule: none"));
			fixHeight(typeLabel);
			line.add(typeLabel);
		}

		SmartzoneGuiConstants.JButtonNormal b = new SmartzoneGuiConstants.JButtonNormal("Change", SmartzoneGuiConstants.buttonMedium);
		b.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog receives the selections this summary was built from, so it opens on
				// the current schedule.
				new CalendarDialog(rule, box, selections, p, cmp);
			}
		});
		line.add(b);
		line.add(Box.createHorizontalGlue());
		p.revalidate();
		p.repaint();
	}
			// Modal editor for a calendar condition: one date type from single date, date range,
			// daily, weekly, monthly dates or monthly weekdays, and one time type from a single
			// time, a range or all day. OK validates and on success stores new CalendarSelections
			// in the owning row and redraws its summary; otherwise the error shows in red at the
			// top and the dialog stays open.
			public class CalendarDialog extends JDialog{
				private static final long serialVersionUID = 1L;
				
				private	ErrorTextPane errorText;
				JPanel p;
				Rule rule;
				Box box;
				CalendarSelections selections;
				
				private final JComboBox<String> monthInput = new JComboBox<>(MsgScenarioList.CalendarEntry.MONTHS);
				/**
				 * Starts with the day list for the first month; the month listeners rebuild it on
				 * every change.
				 */
				private final JComboBox<Integer> dateInput = new JComboBox<>(MsgScenarioList.CalendarEntry.getDates(monthInput.getSelectedItem().toString()));
				private final JComboBox<Integer> yearInput = new JComboBox<>(MsgScenarioList.CalendarEntry.YEARS);
				
				private final JComboBox<String> monthInputStart = new JComboBox<>(MsgScenarioList.CalendarEntry.MONTHS);
				private final JComboBox<String> monthInputEnd = new JComboBox<>(MsgScenarioList.CalendarEntry.MONTHS);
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
				/**
				 * Explains that an end time earlier than the start crosses midnight, which
				 * setSelections accepts.
				 */
				private final JLabel rolloverNotice = new JLabel(TR.get("Earlier end times roll over midnight to the next day."));

				ButtonGroup dateTypeOptions;
				ButtonGroup timeTypeOptions;
				
				/**
				 * The constructor blocks in setVisible until the dialog closes.
				 */
				public CalendarDialog(Rule rule, Box box, CalendarSelections selections,JPanel selectionsLabel , CalendarSourceComponent cmp){
				
					super((Frame)null, true);
					setMinimumSize(new Dimension(600,600));
					this.rule = rule;
					this.box  = box;
					this.selections = selections;
					p = new JPanel();
					
					createGUI(rule, box,selectionsLabel,cmp);
		
		
					pack();
					setLocationRelativeTo(null);
					setVisible(true);
				}
				
				/**
				 * JDialog.add forwards to the content pane, so errorText, the option panel p and
				 * the button bar stack in the vertical box c. Month listeners are attached before
				 * setCurrentSelections, so restoring a month loads its day list before the day is
				 * selected.
				 */
				private void createGUI(Rule rule, Box box,JPanel selectionsLabel, CalendarSourceComponent cmp) {
					{
						Box c = Box.createVerticalBox();
						setContentPane(c);
				
					errorText = new ErrorTextPane();

					errorText.setEditable(false);
					errorText.setVisible(true);
					errorText.setMaximumSize(new Dimension(800,128));
					
					add(errorText);
					// Data entry area
		
					p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
					add(p);


					// Each month change swaps in the day list getDates gives for that month, which
					// resets the selected day.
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
	
					// Builds the radio groups and inputs before restoring, since restoring selects
					// among them.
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
							dispose();
						}
						
					});
					bar.add(Box.createHorizontalGlue());
					SmartzoneGuiConstants.JButtonNormal okButton = new SmartzoneGuiConstants.JButtonNormal("OK", SmartzoneGuiConstants.buttonLarge);
					bar.add(okButton);
					// OK does not close the dialog directly; setSelections disposes it only when
					// every check passes.
					okButton.addActionListener(a -> {

						setSelections(selectionsLabel, cmp, rule, box);
					});

				}



				}
				
				/**
				 * Clears p and rebuilds both button groups and every input line; the checkbox
				 * lists are recreated so setSelections reads only the current boxes.
				 */
				private void setDateComponents(Rule rule, Box box) {
					p.removeAll();
		
					Box line;
					
					// Date/Time Type button group.
					dateTypeOptions = new ButtonGroup();
					JRadioButton b;
					timeTypeOptions = new ButtonGroup();
		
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
					// Five rows of seven hold one checkbox per entry of DATES31.
					panel.setLayout(new GridLayout(5, 7));
					panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
					
					cell.add(Box.createHorizontalGlue());
					cell.add(panel);
					cell.add(Box.createHorizontalStrut(4));
					
					for (int i = 0; i < MsgScenarioList.CalendarEntry.DATES31.length; i++) {
						JCheckBox cb = new JCheckBox(MsgScenarioList.CalendarEntry.DATES31[i] + "");
						// The "d-" prefix in the name is stripped when restoring; the visible text
						// is what setSelections saves.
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
					// Six rows of eight: a header row, then five week rows each starting with a
					// label.
					panel.setLayout(new GridLayout(6, 8));
					panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
					
					cell.add(Box.createHorizontalGlue());
					cell.add(panel);
					cell.add(Box.createHorizontalStrut(4));
					

					// day counts columns within a week row and num the week; both reset at each
					// row label.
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
							// For example, position 9 gets "1-1" and position 17 gets "2-1".
							JCheckBox cb = new JCheckBox();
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
					// The time zone combo is placed here first and moved below, so only its second
					// placement stays.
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

					fixHeight(timeZoneInput);
					// Adding timeZoneInput again moves it out of the "At" line, since a Swing
					// component has a single parent; one zone combo serves both time types.
					line.add(timeZoneInput);
					timeZoneInput.setSelectedItem("US/Eastern");
					
					// All day.
					cell = new JPanel();
					cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS));
					timePanel.add(cell);
		
					b = new JRadioButton("All Day");
					timeTypeOptions.add(b);
					cell.add(b);
					
					
		
					p.revalidate();
		
					p.repaint();
				}

		/**
		 * Reads the chosen date and time types and encodes the matching inputs as colon-separated
		 * strings; "Daily" and "All Day" carry no values. Each failed check overwrites error, so
		 * only the last failure found is shown.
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
							// The month index, day and year are set on calendars that otherwise
							// hold the current time; the range is accepted only when the start
							// comes before the end.
							startDate.set(Calendar.MONTH, monthInputStart.getSelectedIndex());
							startDate.set(Calendar.DATE, Integer.parseInt(dateInputStart.getSelectedItem().toString()));
							startDate.set(Calendar.YEAR, Integer.parseInt(yearInputStart.getSelectedItem().toString()));
							Calendar endDate = Calendar.getInstance();
							endDate.set(Calendar.MONTH, monthInputEnd.getSelectedIndex());
							endDate.set(Calendar.DATE, Integer.parseInt(dateInputEnd.getSelectedItem().toString()));
							endDate.set(Calendar.YEAR, Integer.parseInt(yearInputEnd.getSelectedItem().toString()));
							if (!startDate.before(endDate)) {
								error = "The start date must be sooner than the end date.";
								checksPass = false;
							}
						
					break;
					case "Weekly":
						newDateValues = cb1.isSelected() + ":" + cb2.isSelected() + ":" + cb3.isSelected() + ":"
									 + cb4.isSelected() + ":" + cb5.isSelected() + ":" + cb6.isSelected() + ":" + cb7.isSelected();
						// At least one weekday must be ticked.
						if (cb1.isSelected() != true && cb2.isSelected() != true && cb3.isSelected() != true && cb4.isSelected() != true && cb5.isSelected() != true && cb6.isSelected() != true && cb7.isSelected() != true) {
							error = "Select at least one day in the weekly category.";
							checksPass = false;
						}
					break;
					case "Monthly, Specific Dates":
						// Values are the checkbox texts followed by a colon each, for example
						// "1:15:".
						boolean selectionMade = false;
						StringBuilder sb = new StringBuilder();
						for (JCheckBox cb : monthlyCbGroup1) {
							if (cb.isSelected()) {
								selectionMade = true;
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
						// Values are the checkbox names, such as "2-3:", in grid order.
						for (JCheckBox cb : monthlyCbGroup2) {
							if (cb.isSelected()) {
								selectionMade = true;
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
					case "Daily":
						
					break;
					default:
						
					
				}
			} else {
				// A missing date type is an error; the time check still runs and may replace this
				// message.
				error = "Please select a schedule date.";
				checksPass = false;
			}
			
			if (newTimeType != null) {
			
				switch (newTimeType) {
					case "At":
						// Stored as hour, minute, AM or PM, and zone, for example "3:30:PM:Z".
						newTimeValues = hourInput.getSelectedItem() + ":" + minuteInput.getSelectedItem() + ":" + markerInput.getSelectedItem() + ":" + timeZoneInput.getSelectedItem();
					break;
					case "From":
						newStartTimeValues = hourStartInput.getSelectedItem() + ":" + minuteStartInput.getSelectedItem() + ":" + markerStartInput.getSelectedItem() + ":" + timeZoneInput.getSelectedItem();
						newStopTimeValues = hourEndInput.getSelectedItem() + ":" + minuteEndInput.getSelectedItem() + ":" + markerEndInput.getSelectedItem() + ":" + timeZoneInput.getSelectedItem();
						
						// Convert the 12-hour selections to 24-hour times for comparison
						String startHour24 = hourStartInput.getSelectedItem().toString();
						// "3" PM gives 3 % 12 + 12 = 15, "12" PM stays 12, "9" AM is padded to
						// "09" and "12" AM becomes "00"; the result, such as "15:30", is parsed by
						// LocalTime, which needs a two-digit hour.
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
						
						// An end not after the start is allowed and only logged, matching the
						// rollover notice.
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
				
				// The row keeps one CalendarSelections object and the summary is drawn from an
				// equal second one.
				cmp.selections = new CalendarSelections(newDateType, newDateValues, newTimeType, newTimeValues, newStartTimeValues, newStopTimeValues);
				updateSelectionsLabel(selectionsLabelPanel, new CalendarSelections(newDateType, newDateValues, newTimeType, newTimeValues, newStartTimeValues, newStopTimeValues), rule, box, cmp);
				
			} else {
				// The dialog stays open with the red error text so the user can correct it.
				errorText.setErrorText(errorText, error);
				errorText.revalidate();
				errorText.repaint();
			}
			
		}
		
		/**
		 * Returns the text of the selected radio button, which doubles as the saved type, or null
		 * when none is selected.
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
		 * Selects the date radio whose text equals the saved type; an unknown type selects
		 * nothing.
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
		 * Splits dateValues on ":"; without a colon the whole string is one entry. Each date type
		 * restores its own inputs, then the time fields are restored. Monthly dates are matched
		 * against checkbox names after the "d-" prefix.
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
					yearInput.setSelectedItem(Integer.parseInt(dv[2]));
				break;
				case "Range of Dates":
					monthInputStart.setSelectedItem(dv[0]);
					dateInputStart.setSelectedItem(Integer.parseInt(dv[1]));
					yearInputStart.setSelectedItem(Integer.parseInt(dv[2]));
					monthInputEnd.setSelectedItem(dv[3]);
					dateInputEnd.setSelectedItem(Integer.parseInt(dv[4]));
					yearInputEnd.setSelectedItem(Integer.parseInt(dv[5]));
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
			
			// The single time zone combo is restored from whichever time string is saved.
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
		 * Restores the inputs from a condition's calendar entry, if it has one.
		 */
		public void setValues( MsgScenarioList.ScenarioCondition values) {
			if (values.cal != null) {
				setCurrentSelections(new CalendarSelections(values.cal.dateType, values.cal.dateValues, values.cal.timeType, values.cal.time, values.cal.startTime, values.cal.stopTime));
			}
		}
								
			}
	
	
	
	// Listens on a row's source or target combo. For a condition row it deletes the row and adds
	// one for the new source at the same index, so the row class follows the new reading type and
	// earlier min and max are not carried over. For an action row a different type rebuilds the
	// row the same way, while the same type only swaps the action and rechecks.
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
			// Only SELECTED events act, so each change rebuilds the row once.
			if (event.getStateChange() == ItemEvent.SELECTED) {
				Object item = event.getItem();
				// The index is read before the row is deleted, so the replacement goes back to the
				// same place.
				int pos = getIndexOfComponent(cmp, box);

				if (act == null) {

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


	// Identity search among the box's children; returns 0 when the component is not there.
	private int getIndexOfComponent(JComponent cmp, Box box) {
		Component cmps[] = box.getComponents();
		for (int i = 0; i < cmps.length; i++) {
			if ((JComponent) cmps[i] == cmp) return i;
		}
		return 0;
	}

	// Maximum height is the preferred height and width 10000, so box layouts stretch the component
	// sideways but never taller.
	private void fixHeight(JComponent c) {
		Dimension d = c.getPreferredSize();
		d.width = 10000;
		c.setMaximumSize(d);
	}

	// Sends a snapshot list query for the loaded scenario's ID; the reply comes through
	// acceptSnapshots. With no loaded scenario the exception is caught and logged.
	private void loadSnapshots() {

		try {

			MsgScenarioSnapshot myQuery = new MsgScenarioSnapshot();
			myQuery.queryScenarioID = activeScenario.scenarioID;
			
			CommandCenter.sendControlMessage( myQuery );
			
		} catch( Error | Exception e ) {
			Log.error("ScenarioEditorWindow", "Failed to request scenario snapshots");
		}

	}

	// A reply carrying queryScenarioID opens a new snapshot dialog seeded with the loaded scenario
	// and the list; a reply carrying querySnapshotId passes that snapshot's scenario to the
	// existing dialog.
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

	// Replaces the title and both rule panes with a snapshot's scenario and makes it the active
	// scenario; other tabs keep their current contents. Rule rows are rebuilt from scratch against
	// the current available sources.
	public void loadScenarioSnapshot( MsgScenarioList.ScenarioMsg scenario ) {

		activeScenario = scenario;

		titleInput.setText( scenario.title );

		errorRulesPane.removeAll();
		rulesPane.removeAll();

		rules.clear();
		errorRules.clear();


		// Split the same way as in scenario(): rules with errorActions become error rules.
		for ( MsgScenarioList.ScenarioRule rule : scenario.rules ) {

			if ( rule.errorActions != null ) {
				errorScenario( rule );
			} else {
				Rule r = new Rule( rule );
				rules.add( r );
				rulesPane.add( r );
			}

		}

		rulesPane.revalidate();
		errorRulesPane.revalidate();
		
		rulesPane.repaint();
		errorRulesPane.repaint();

	}

	private void saveSnapshot() {

		try {

			// The prompt explains that the server snapshots the stored scenario, not the unsaved
			// edits in this window.
			JLabel label = new JLabel("<html>Please enter a snapshot name/description. <br/><br/>Please note: Local changes made in this window<br/>will not be saved, only the original state of <br/>the scenario. Please save your local edits to <br/>take a snapshot of the latest stored scenario.<br/><br/></html>");

			JTextField name = new JTextField();
			JTextField description = new JTextField();
			Object[] message = { label, "Name:", name, "Description:", description };

			// Only OK sends the request; Cancel or closing the prompt sends nothing.
			int option = JOptionPane.showConfirmDialog(window, message, "Enter all your values", JOptionPane.OK_CANCEL_OPTION);
			if (option == JOptionPane.OK_OPTION) {

				MsgScenarioSnapshot myQuery = new MsgScenarioSnapshot();
				myQuery.takeSnapshotOfScenarioId = activeScenario.scenarioID;
				myQuery.takeSnapshotName = name.getText();
				myQuery.takeSnaptshotDescription = description.getText();
				
				CommandCenter.sendControlMessage(myQuery);

			}

		} catch( Error | Exception e ) {
			Log.error("ScenarioEditorWindow", "Failed to request scenario snapshots");
		}

	}

	// Modal error dialog over the editor frame, used by validation.
	private void alert(String text) {
		JOptionPane.showMessageDialog(window, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
	}

	// Lets the component stretch to at least 10000 pixels wide while keeping its preferred height.
	private static void rationalize(JComponent c) {
		setWidth(c, 10000);
	}

	// Maximum width is at least w and never below the preferred width; height is the preferred
	// height.
	private static void setWidth(JComponent c, int w) {
		Dimension d = c.getPreferredSize();
		d.width = Math.max(d.width, w);
		c.setMaximumSize(d);
	}
	
	// Column for one report class: a name, header override, units or suffix text, GPS ordering
	// flag, and either a list of sensor sources or of message board targets. Its position in
	// reportSensorClasses, changed by the arrow buttons, is the order saved.
	private class ReportSensorClassUI extends JComponent
	{
		private static final long serialVersionUID = 1L;

		JTextField name;
		MultiSourceList list;
		MultiTargetList targetList;
		private JCheckBox orderByGps;
		private JTextField units;
		private boolean targetClass;
		private JTextField headerOverride;

		ReportSensorClassUI(boolean targetClass)
		{
			this.targetClass = targetClass;
			this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			this.setBorder(BorderFactory.createRaisedBevelBorder());
			this.setPreferredSize(new Dimension(300, 400));
			this.setMaximumSize(new Dimension(400, 1000));
			
			name = new JTextField();
			rationalize(name);
			add(name);
			name.setToolTipText("The name of the report class");
			
			this.add(new JLabel(TR.get("Header Override:")));
			this.headerOverride = new JTextField();
			rationalize(headerOverride);
			this.add(this.headerOverride);
			headerOverride.setToolTipText("Leave blank for auto-generated column headers. Otherwise, a comma-separated list of headers for the report");
			
			Box line = Box.createHorizontalBox();
			this.add(line);
			JButton button = new JButton("<");
			line.add(button);
			button.addActionListener(ev -> {
				// Moves the class left one place, updating the list and the pane at the same
				// index. When the class is not found the index stays 0 and nothing moves.
				int index = 0;
				for ( int i = 0; i < reportSensorClasses.size(); ++i )
				{
					if ( reportSensorClasses.get(i) == this )
					{
						index = i;
						break;
					}
					
				}
				if ( index > 0 )
				{
					reportSensorClasses.remove(index);
					reportSensorClasses.add(index-1, this);
					reportClassesPane.remove(index);
					reportClassesPane.add(this, index-1);
				}
				
			});
			line.add(new ThinHorizontalStrut(8));
			button = new JButton("Delete");
			button.addActionListener(ev -> {
				reportSensorClasses.remove(this);
				reportClassesPane.remove(this);
				reportClassesPane.revalidate();
				});
			line.add(button);
			line.add(new ThinHorizontalStrut(8));
			button = new JButton(">");
			button.addActionListener(ev -> {
				// When the class is not found the index is the list size, which fails the bound
				// check, so nothing moves.
				int index = reportSensorClasses.size();
				for ( int i = 0; i < reportSensorClasses.size(); ++i )
				{
					if ( reportSensorClasses.get(i) == this )
					{
						index = i;
						break;
					}
					
				}
				if ( index < (reportSensorClasses.size() - 1) )
				{
					reportSensorClasses.remove(index);
					reportSensorClasses.add(index+1, this);
					reportClassesPane.remove(index);
					reportClassesPane.add(this, index+1);
				}
			});
			line.add(button);

			line = Box.createHorizontalBox();
			this.add(line);
			// Target classes label the text a suffix, sensor classes units; both save it as units.
			if ( targetClass )
				line.add(new JLabel(TR.get("Suffix:")+" "));
			else
				line.add(new JLabel(TR.get("Units:")+" "));
			line.add(units = new JTextField(8));
			rationalize(units);
			line.add(units);
			units.setToolTipText("Text which gets appended to the name of the sensor which should indicate to the reader the units for the column");
			
			line = Box.createHorizontalBox();
			this.add(line);
			orderByGps = new JCheckBox(TR.get("Order by GPS"));
			orderByGps.setSelected(true);
			line.add(orderByGps);
			
			if ( targetClass )
			{
				targetList = new MultiTargetList();
				add(targetList);
			}
			else
			{
				list = new MultiSourceList();
				add(list);
			}
		}
		
		/**
		 * Empty lists leave targets or sensors null. Targets are saved by action target, sensors
		 * by source id.
		 */
		public MsgScenarioList.ReportSensorClass toSensorClass()
		{
			MsgScenarioList.ReportSensorClass c = new MsgScenarioList.ReportSensorClass();
			c.baseName = name.getText();
			c.units = units.getText();
			c.orderByGps = orderByGps.isSelected();
			c.headerOverride = headerOverride.getText();
			if ( targetClass )
			{
				ArrayList<ScenarioAction> a = targetList.getTargets();
				if ( a.size() > 0 )
				{
					String[] l = new String[a.size()];
					for ( int i = 0; i < a.size(); ++i )
						l[i] = a.get(i).target;
					c.targets = l;
				}
			}
			else
			{
				ArrayList<ItsSource> a = list.getSources();
				if ( a.size() > 0 )
				{
					String[] l = new String[a.size()];
					for ( int i = 0; i < a.size(); ++i )
						l[i] = a.get(i).id;
					c.sensors = l;
				}
			}
			return c;
		}
	}

	// Rebuilds a sensor class column from a saved class and appends it to both the list and the
	// pane.
	void addReportSensorClass(ReportSensorClass c)
	{
		ReportSensorClassUI r = new ReportSensorClassUI(false);
		if ( c != null )
		{
			r.name.setText(c.baseName);
			r.units.setText(c.units);
			r.list.setSourcesFromIDs(c.sensors);
			r.orderByGps.setSelected(c.orderByGps);
			r.headerOverride.setText(c.headerOverride);
		}
		reportSensorClasses.add(r);
		reportClassesPane.add(r);
	}
	
	// Rebuilds a target class column, resolving its targets through getActions(1).
	void addReportTargetClass(ReportSensorClass c)
	{
		ReportSensorClassUI r = new ReportSensorClassUI(true);
		if ( c != null )
		{
			r.name.setText(c.baseName);
			r.units.setText(c.units);
			r.targetList.setTargetsFromIDs(c.targets);
			r.orderByGps.setSelected(c.orderByGps);
			r.headerOverride.setText(c.headerOverride);
		}
		reportSensorClasses.add(r);
		reportClassesPane.add(r);
	}

	// Scrollable list of chosen sources with a "+" row at the top; getSources returns the live
	// list in the order sources were added.
	private class MultiSourceList extends JComponent
	{
		private static final long serialVersionUID = 1L;
		
		private JPanel sourcesPanel;
		private JScrollPane scrollPane;
		
		/**
		 * The live list; callers such as returnRule read it directly.
		 */
		protected ArrayList<ItsSource> selectedDataSources = new ArrayList<ItsSource>();
        protected ListCellRenderer<ItsSource> sourceCellRenderer = new SourceCellComponentRenderer<ItsSource>();

		public MultiSourceList()
		{
			BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS);
			this.setLayout(layout);
			this.setMinimumSize(new Dimension(1080,100));
			this.setMaximumSize(new Dimension(1080,5000));
			
			// We have a scrolling list of sources (initially empty)
			Box line =  Box.createHorizontalBox();
			sourcesPanel = new JPanel();
			sourcesPanel.setLayout(new BoxLayout(sourcesPanel, BoxLayout.PAGE_AXIS));
			sourcesPanel.setBorder(BorderFactory.createTitledBorder("Sensor Sources"));
			
			scrollPane = new JScrollPane();
			scrollPane.setPreferredSize(new Dimension(600,200));
			scrollPane.setMaximumSize(new Dimension(600,300));
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(0,0,0,0));
			scrollPane.setViewportView(sourcesPanel);
			
			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			add(line);
			
			line = Box.createHorizontalBox();
			line.add(scrollPane);
			line.add(Box.createHorizontalGlue());
			add(line);
			
			// The first row is the "+" row, so chosen sources are listed below it.
			DataSourceComponent addBtn = new DataSourceComponent(null, this, true, sourcesPanel);
			sourcesPanel.add(addBtn);
		}
		
		/**
		 * Order follows getAvailableSources, not the ID array. A source matching on sensorID is
		 * added and the loop moves to the next source, so no source is added twice; otherwise the
		 * plain id is tried.
		 */
		public void setSourcesFromIDs(String[] sources)
		{
			if ( sources == null )
				return;
			
			selectedDataSources.clear();
			
			l1: for ( ItsSource src : getAvailableSources() )
			{
				// Linear search: match by sensor ID first, then fall back to the source ID.
				if ( src.sensorID != null )
				{
					for ( String id : sources )
					{
						if ( id != null && id.equals(src.sensorID) )
						{
							addSource(src);
							continue l1;
						}
					}
				}
				if ( src.id != null )
				{
					for ( String id : sources )
					{
						if ( id != null && id.equals(src.id) )
						{
							addSource(src);
							break;
						}
					}
				}
			}

			sourcesPanel.revalidate();
		}
		
		public ArrayList<ItsSource> getSources()
		{
			return selectedDataSources;
		}
		
        /**
         * With filter set, offers only sources whose readingType lies in the inclusive range
         * filterBottom to filterTop. Returns null on cancel or on any failure.
         */
        public ItsSource selectSources(boolean filter, int filterBottom, int filterTop)
		{
		    try
		    {
    			if (filter)
    			{
    				ArrayList<ItsSource> tempSources = new ArrayList<ItsSource>();
    				for (ItsSource its: getAvailableSources())
    				{
    					if ((its.readingType >= filterBottom) && (its.readingType <= filterTop))
    					{
    						tempSources.add(its);
    					}
    				}
    				ListDialog<ItsSource> dialog = new ListDialog<ItsSource>();
    				ItsSource src = dialog.getSelection("Please select a data source for the condition", "Select", tempSources.toArray(new ItsSource[0]), sourceCellRenderer);
    				return src;
    			}
    			else
    			{
    				ListDialog<ItsSource> dialog = new ListDialog<ItsSource>();
    				ItsSource src = dialog.getSelection("Please select a data source for the condition", "Select", getAvailableSources(), sourceCellRenderer);
    				return src;
    			}
		    }
		    catch ( Error e ) { Log.error("ScenarioEditorWindow", "Something went wrong with data source selections ", e); return null; }
            catch ( Exception ep ) { Log.error("ScenarioEditorWindow", "Something went wrong with data source selections ", ep); return null; }
		}
		
		/**
		 * Matches rows by reference to the source object and removes it from both the panel and
		 * the list.
		 */
		public void removeSource(ItsSource s, JPanel which)
		{
			for(Component c : sourcesPanel.getComponents()) {
			    if(c instanceof DataSourceComponent) {
			        DataSourceComponent dp = (DataSourceComponent) c;
			        if(s == dp.source) {
			            sourcesPanel.remove(c);
			            selectedDataSources.remove(s);
			        }
			    }
			}
			sourcesPanel.revalidate();
			sourcesPanel.repaint();
		}
		
		/**
		 * A null source opens the unfiltered picker; cancelling adds nothing.
		 */
		public void addSource(ItsSource s)
		{
				if (s == null)
				{
					s = selectSources(false, 0, 0);
					if ( s == null )
						return;
				}
				
				DataSourceComponent newSource = new DataSourceComponent(s, this, false, sourcesPanel);
				
				newSource.setAlignmentX(JComponent.LEFT_ALIGNMENT);
				sourcesPanel.add(newSource);
				sourcesPanel.revalidate();
				sourcesPanel.repaint();
				this.repaint();
				selectedDataSources.add(s);
		}
		
		// Used in the multi-source component
		private class DataSourceComponent extends JComponent
		{
			private static final long serialVersionUID = 1L;
			
		    public ItsSource source;
            MultiSourceList parent;
            public JPanel sourcePanel;
		    
            @SuppressWarnings("serial")
            public DataSourceComponent(ItsSource s, MultiSourceList parent, boolean addButton, JPanel which)
            {
                // This constructor is used for existing sources
                if (!addButton)
                {
                    source = s;
                    this.parent = parent;
                    sourcePanel = which;
                    this.setMaximumSize(new Dimension(10000, 35));
                    this.setMinimumSize(new Dimension(10000, 35));
                    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
                    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
                    
                    Box line = Box.createHorizontalBox();
                    line.setAlignmentX(JComponent.LEFT_ALIGNMENT);

                    JLabel icon = new JLabel(SmartZoneIcons.getSourceIcon(s.readingType));
                    icon.setAlignmentX(JComponent.LEFT_ALIGNMENT);                  
                    line.add(icon);
                    line.add(Box.createHorizontalStrut(8));

                    JLabel name = new JLabel(s.name);
                    name.setAlignmentX(JComponent.LEFT_ALIGNMENT);
                    line.add(name);
                    
                    JButtonNegativeAction deleteActionButton = new JButtonNegativeAction(TR.get("X"), buttonSmall);
                    deleteActionButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent a)
                        {
                            removeSource();
                        }
                    });
                    deleteActionButton.setToolTipText("Delete this source");
                    deleteActionButton.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
                    
                    line.add(Box.createHorizontalGlue());
                    line.add(deleteActionButton);
                    add(line);
                }
                // Otherwise this is the row with the button for adding another data source.
                else
                {
                    this.parent = parent;
                    sourcePanel = which;
                    this.setMaximumSize(new Dimension(10000, 35));
                    this.setMinimumSize(new Dimension(10000, 35));
                    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
                    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
                    
                    Box line = Box.createHorizontalBox();
                    line.setAlignmentX(JComponent.LEFT_ALIGNMENT);

                    JLabel icon = new JLabel("Add a data source");
                    icon.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
                    line.add(icon);
                    
                    JButtonNormal addSourceBtn = new JButtonNormal(TR.get("+"), buttonSmall);
                    addSourceBtn.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent a)
                        {
                            addSource();
                        }
                    });
                    addSourceBtn.setToolTipText("Add Data Source");
                    addSourceBtn.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
                    
                    line.add(Box.createHorizontalGlue());
                    line.add(addSourceBtn);
                    add(line);
                }
            }

			public void removeSource() {
			    parent.removeSource(source, sourcePanel);
			}
			
			public void addSource() {
			    parent.addSource(null);
			}
		}
	}
	
// Same layout as MultiSourceList, for message boards and target roles taken from getActions(1).
private class MultiTargetList extends JComponent
{
	private static final long serialVersionUID = 1L;

	protected ArrayList<ScenarioAction> selectedTargets = new ArrayList<ScenarioAction>();
	protected ListCellRenderer<ScenarioAction> targetCellRenderer = new SourceCellComponentRenderer<ScenarioAction>();

	private JPanel targetsPanel;
	private JScrollPane scrollPane;

	public MultiTargetList()
	{
		BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS);
		this.setLayout(layout);
		this.setMinimumSize(new Dimension(1080,100));
		this.setMaximumSize(new Dimension(1080,5000));
		
		// We have a scrolling list of sources (initially empty)
		Box line =  Box.createHorizontalBox();
		targetsPanel = new JPanel();
		targetsPanel.setLayout(new BoxLayout(targetsPanel, BoxLayout.PAGE_AXIS));
		targetsPanel.setBorder(BorderFactory.createTitledBorder("Sensor Sources"));
		
		scrollPane = new JScrollPane();
		scrollPane.setPreferredSize(new Dimension(600,200));
		scrollPane.setMaximumSize(new Dimension(600,300));
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(0,0,0,0));
		scrollPane.setViewportView(targetsPanel);
		
		line = Box.createHorizontalBox();
		line.add(Box.createVerticalStrut(12));
		add(line);
		
		line = Box.createHorizontalBox();
		line.add(scrollPane);
		line.add(Box.createHorizontalGlue());
		add(line);
		
		TargetComponent addBtn = new TargetComponent(null, this, true, targetsPanel);
		targetsPanel.add(addBtn);
	}
	
	/**
	 * Order follows getActions(1), not the ID array; each action is added at most once.
	 */
	public void setTargetsFromIDs(String[] targets)
	{
		if ( targets == null )
			return;
		
		selectedTargets.clear();
		
		for ( ScenarioAction act : getActions(1) )
		{
			// Linear search over the available targets
			if ( act.target != null )
				for ( String id : targets )
				{
					if ( id != null && id.equals(act.target) )
					{
						addTarget(act);
						break;
					}
				}
		}

		targetsPanel.revalidate();
	}
	
	public ArrayList<ScenarioAction> getTargets()
	{
		return selectedTargets;
	}
	
	public void removeTarget(ScenarioAction s)
	{
		for(Component c : targetsPanel.getComponents()) {
		    if(c instanceof TargetComponent) {
		    	TargetComponent dp = (TargetComponent) c;
		        if(s == dp.source) {
		            targetsPanel.remove(c);
		            selectedTargets.remove(s);
		        }
		    }
		}
		targetsPanel.revalidate();
		targetsPanel.repaint();
	}
	
	/**
	 * A null action opens the sorted target picker; cancelling adds nothing.
	 */
	public void addTarget(ScenarioAction a)
	{
		if (a == null)
		{
			ScenarioAction[] actions = getActions(1);
			Arrays.sort(actions);
			ListDialog<ScenarioAction> dialog = new ListDialog<ScenarioAction>();
			ScenarioAction trgt = dialog.getSelection("Please select a target", "Select", actions, actionCellRenderer);
			if ( trgt == null )
				return;
			a = trgt;
		}
		
		TargetComponent newSource = new TargetComponent(a, this, false, targetsPanel);
		
		newSource.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		targetsPanel.add(newSource);
		targetsPanel.revalidate();
		targetsPanel.repaint();
		this.repaint();
		selectedTargets.add(a);
	}
	
	// Used in the multi-target component
	private class TargetComponent extends JComponent
	{
		private static final long serialVersionUID = 1L;

	    public ScenarioAction source;
        MultiTargetList parent;
        public JPanel sourcePanel;
	    
        @SuppressWarnings("serial")
        public TargetComponent(ScenarioAction s, MultiTargetList parent, boolean addButton, JPanel which)
        {
            // This constructor is used for existing targets
            if (!addButton)
            {
                source = s;
                this.parent = parent;
                sourcePanel = which;
                this.setMaximumSize(new Dimension(10000, 35));
                this.setMinimumSize(new Dimension(10000, 35));
                setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
                setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
                
                Box line = Box.createHorizontalBox();
                line.setAlignmentX(JComponent.LEFT_ALIGNMENT);

                JLabel icon = new JLabel(SmartZoneIcons.getActionIcon(s.type));
                icon.setAlignmentX(JComponent.LEFT_ALIGNMENT);                  
                line.add(icon);
                line.add(Box.createHorizontalStrut(8));

                JLabel name = new JLabel(s.targetName);
                name.setAlignmentX(JComponent.LEFT_ALIGNMENT);
                line.add(name);
                
                JButtonNegativeAction deleteActionButton = new JButtonNegativeAction(TR.get("X"), buttonSmall);
                deleteActionButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent a)
                    {
                        removeSource();
                    }
                });
                deleteActionButton.setToolTipText("Delete this source");
                deleteActionButton.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
                
                line.add(Box.createHorizontalGlue());
                line.add(deleteActionButton);
                add(line);
            }
            // Otherwise this is the row with the button for adding another target.
            else
            {
                this.parent = parent;
                sourcePanel = which;
                this.setMaximumSize(new Dimension(10000, 35));
                this.setMinimumSize(new Dimension(10000, 35));
                setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
                setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
                
                Box line = Box.createHorizontalBox();
                line.setAlignmentX(JComponent.LEFT_ALIGNMENT);

                JLabel icon = new JLabel("Add a data source");
                icon.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
                line.add(icon);
                
                JButtonNormal addSourceBtn = new JButtonNormal(TR.get("+"), buttonSmall);
                addSourceBtn.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent a)
                    {
                        addSource();
                    }
                });
                addSourceBtn.setToolTipText("Add Data Source");
                addSourceBtn.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
                
                line.add(Box.createHorizontalGlue());
                line.add(addSourceBtn);
                add(line);
            }
        }

		public void removeSource() {
		    parent.removeTarget(source);
		}
		
		public void addSource() {
		    parent.addTarget(null);
		}
	}
}

}
