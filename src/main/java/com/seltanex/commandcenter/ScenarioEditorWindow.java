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

@SuppressWarnings({ "serial", "unused" })
public class ScenarioEditorWindow {
	
	ArrayList<ScenarioAction> actions = new ArrayList<ScenarioAction>();
	ArrayList<ItsSource> availableSources = new ArrayList<ItsSource>();
	JComboBox<String> organizationLibraryList;   // used to load messages from library
	DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(); // same as above
	String selectionTitle;                                                   // same as above
	
	public MappedActionQueue<Sequence> insertionQueue = new MappedActionQueue<Sequence>();

	private final String LOG_ID = "ScenarioEditorWindow";
	
	private MsgItsDataSources dataSources;
	private MsgJobsiteList jobsiteSources;
	private MsgScenarioList.ScenarioMsg activeScenario;
	
	private final ArrayList<Rule> rules = new ArrayList<Rule>();
	private final ArrayList<Rule> errorRules = new ArrayList<Rule>();
	
	private Container rulesPane;
	private Container errorRulesPane;
	private Container commlossRulesPane;
	private Container workzonePane;
	
	private JScrollPane rulesScrollPane;
	private JScrollPane errorRulesScrollPane;
	private JScrollPane commlossRulesScrollPane;
	
	private JSpinner workzoneSpeedSpinner;
	private SpinnerNumberModel workzoneSpeedSpinnerModel;
	
  private JFrame window;
  
  Consumer<ScenarioMsg>  handler;
  ScenarioPage               scenarioPage;
  ScenarioBox           scenarioBox;
  String                currentPrecedence;

  private JTextArea titleInput;

  LibrarianProtocol solarnetLibrarianProtocol;
  
  public CommandCenter cs;
  
  private ScenarioSnapshotDialog snapshotDialog;


	private ListCellRenderer<ScenarioAction> actionCellRenderer = new SourceCellComponentRenderer<ScenarioAction>();

	// The entries are ordered from no traffic to standstill.
	public static final String[] INCIDENT_TYPES = {"No Traffic Information", "Light Traffic", "Moderate Traffic",
			"Heavy Traffic", "Stand Still Traffic"};
	
  public ScenarioEditorWindow(MsgItsDataSources itsDataSources, ScenarioMsg scenario, Consumer<ScenarioMsg> handler, ScenarioPage scenarioPage, MsgJobsiteList jobsites, LibrarianProtocol solarnetLibrarianProtocol, CommandCenter cs)
  {
	  this.cs                        = cs;
	  this.handler                   = handler;
	  this.scenarioPage              = scenarioPage;
	  this.solarnetLibrarianProtocol = solarnetLibrarianProtocol;
	  
		// These run before setAvailableActions and setAvailableSources, which read the
		// jobsiteSources and dataSources fields.
		sources(itsDataSources);
		jobsites(jobsites);
		
		setupLibrarian(solarnetLibrarianProtocol);
		String jobsiteTitle = null;

	  if (scenario != null) {
		  if (scenario.jobsiteTitle != null ) {
			  jobsiteTitle = scenario.jobsiteTitle;
		  }
		  try {
			  // A precedence of 1 means Min. Any other value, or an exception, falls back to Max.
			  // With no scenario, currentPrecedence stays null.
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
	  // The scenario is applied only after the GUI has been built.
	  if (scenario != null) {
		  scenario(scenario);
	  }

  }
  
  // Set to true when a message is to be configured. The next library insertion packet then opens
  // the composer instead of the queue.
  boolean editing = false;  // we are configuring a message...
  JComboBox<String> jobsitesDropdown;
  JComboBox<String> precedencesDropdown;
  
  private void setupLibrarian(LibrarianProtocol librarian)
  {
	librarian.addListener( new LibrarianPacketHandler() {
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
		{
			try {
				Sequence item = p.getItem();
				// The editing flag is single-use. Only the first insertion packet after it is set
				// opens the composer; it is cleared first so that later packets go to the
				// insertion queue.
				if (editing) {
					editing = false;
					new MessageCompositionFrame(cs.powerManagementPage, 48, 27, cs.powerManagementPage.dataSourcesListModel, CommandCenter.displayFontManager, new SequenceRequester() {
						@Override
						public boolean handleRequestedSequence(Sequence s) {
							// A null sequence ends the composition without sending anything.
							// Returning true in every case reports the request as handled.
							if (s == null) return true;
							try {
								// The edited item is stored in the library, and its title is kept
								// so that the list reply can reselect it.
								solarnetLibrarianProtocol.sendLibraryItem("", s);
								selectionTitle = s.getTitle();
								// The resulting list packet rebuilds the combo box and selects
								// selectionTitle.
								solarnetLibrarianProtocol.requestLibraryItemList("");
							} catch (IOException e) {
								Log.error(LOG_ID, e);
							}
							return true;
						}
					}, item, cs.powerManagementPage.env);
				} else {
					// Runs the actions queued under this item's title, passing them the received
					// sequence.
					insertionQueue.runQueue(item.getTitle(), item);
				}
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}

		public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {}

		public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {
			String[] items = p.getItems();
			try {
				JComboBox<String> box = null;
				// Packets that arrive before the combo box exists are ignored.
				box = organizationLibraryList;
				if (box != null) {
					// Sorts the packet's own array in place, without regard to case.
					Arrays.sort( items, (a, b) -> a.compareToIgnoreCase(b) );
					System.out.println("ScenarioEditorWindow.libraryItemListPacket:");
					for (String i : items)
						System.out.println(i);
					System.out.println("");
	
					// The field is replaced on every list packet, so any reference to the old
					// model goes stale.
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
  
	public void setAvailableSources(String jobsiteTitle) {
		// A new list is built rather than clearing the old one, so earlier references keep their
		// contents.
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
			// Copying into an ArrayList gives a resizable list that is separate from the message's
			// array.
			availableSources = new ArrayList<>(Arrays.asList(dataSources.sources));
		}
		
	}
	
	// Rebuilds the action targets. Active units of type 1 are message boards, type 2 arrow boards
	// and type 3 speed limit trailers. A unit that matches more than one type gets one action for
	// each. With a null or unknown jobsite title, every active unit is offered.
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

		
		// Users are added whatever the jobsite is, as type 0. Accounts with a null or empty email
		// are skipped.
		for (MsgUserAccount u : CommandCenter.getAccountPage().getUserList().users) {
			if (u.email != null && !u.email.isEmpty()) {
				ScenarioAction sa = new ScenarioAction();
				sa.type = 0;
				sa.target = u.email;
				// The display name has the form fullName<email>.
				sa.targetName = u.fullName+"<"+u.email+">";
				actions.add(sa);
			}
		}
	}
  
	private ArrayList<TextSubstitionRule> textSubstitutionRules = new ArrayList<>();
	private Box virtualSensorPanel;
	private JList<ItsSource> virtualSourceList;
	private final DefaultListModel<ItsSource> virtualSourceListModel = new DefaultListModel<>();
	private JScrollPane virtualSensorScrollPane;
	private Box unitSensorRolePanel;
	private Box unitTargetRolePanel;
	private JScrollPane unitRoleScrollPane;
	private ArrayList<UnitRoleLine> unitRoles = new ArrayList<>();
	private ArrayList<UnitRoleLine> unitSensorRoles = new ArrayList<>();
	private ArrayList<UnitRoleLine> unitTargetRoles = new ArrayList<>();
	private ArrayList<MonitorLine> monitorLines = new ArrayList<>();
	private ArrayList<DynamicWazeAlertLine> dynamicWazeAlertLines = new ArrayList<>();
	private JButton virtualSourceConfigureButton;
	private JButton virtualSourceDeactivateButton;
	private SmartzoneVirtualSensorCreationDialog manager; 
	private JLabel       workzoneActiveSwitchLabel;
	private ScenarioAction     workzoneActiveControlUnit;
	private Box monitorPanel;
	private Box dynamicWazeAlertPanel;
	private JScrollPane monitorScrollPane;
	private JScrollPane dynamicWazeAlertScrollPane;
 	
	private MsgItsDataSources.ItsSource permanentSensorUnit;
	private JLabel       startOfWorkzoneLabel;
	private MsgItsDataSources.ItsSource startOfWorkzoneUnit;
	private JLabel       endOfWorkzoneLabel;
	private MsgItsDataSources.ItsSource endOfWorkzoneUnit;
	private MultiSourceList nonRuleExtraActiveWorkzoneSensorUnits;
	
	private Box reportClassesPane;
	
	private ArrayList<ReportSensorClassUI> reportSensorClasses = new ArrayList<>();
	
	private JTextField endOfWorkzoneReportLabel;


	private JTextField summaryCsvHeaderOverride;


	private JTextField detailCsvHeaderOverride;


	private JCheckBox useActiveWorkzoneControl;
	
	
	private Box textReplacePanel;
	

	private JScrollPane textReplaceScrollPane;

}
