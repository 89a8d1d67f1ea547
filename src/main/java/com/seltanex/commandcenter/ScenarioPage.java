/*
 * Shows a tab of scenario cards and tracks edits until the user commits them as one control
 * message. Incoming scenario lists, sensor renames and clears update a sorted set, then
 * processScenarios rebuilds the cards on the Swing event thread. New, copied, edited and deleted
 * scenarios are staged in changed and deleted lists, and the Commit and Discard buttons stay
 * enabled while anything is pending. Execution records are routed to the matching card by scenario
 * ID. Alerts go through a shared popup runner, and a popup that finds another one already open
 * shows nothing.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.ListSelectionDialog;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNegativeAction;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNormal;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonPositiveAction;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioCondition;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioMsg;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioRule;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioSnapshot;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public final class ScenarioPage
		extends JPanel
		implements ControlCenterTab
{

	private static final long serialVersionUID = 1L;

	private static final String LOG_ID = "ScenarioPage";

	JPanel listPanel;
	JScrollPane listScrollPane;

	/**
	 * Orders by title ignoring case, then by ID, so "Pump" and "pump" stay distinct unless their
	 * IDs also match. Because the TreeSet uses this ordering, a second message with the same title
	 * and ID counts as a duplicate and is not added.
	 */
	private final Comparator<ScenarioMsg> scenarioComparator = (a, b) -> {
		int value = a.title.compareToIgnoreCase(b.title);
		if(value==0) {
			value = a.scenarioID.compareTo(b.scenarioID);
		}
		return value;
	};

	/**
	 * Sorts cards by the name they display, ignoring case; unlike the set ordering, it has no ID
	 * tie-break.
	 */
	private final Comparator<ScenarioBox> scenarioBoxComparator = (a, b) -> a.scenarioName.getText().compareToIgnoreCase(b.scenarioName.getText());

	/**
	 * Master copy of the scenarios shown on the page; each rebuild in processScenarios creates its
	 * cards from this set.
	 */
	private final TreeSet<ScenarioMsg> scenarios = new TreeSet<>(scenarioComparator);

	private JButtonNormal newScenarioButton;	
	private JButtonNormal copyScenarioButton;	

	private MsgItsDataSources itsDataSources;
	private MsgExecutionRecord executionRecords;
	private MsgJobsiteList jobsiteSources;

	CommandCenter cs;

	public boolean isBaseDemo = false;

	/**
	 * Edits and deletions waiting for Commit; saveScenarios sends both together, and
	 * dischardScenariosChanges empties both.
	 */
	private final ArrayList<ScenarioMsg> changedScenarios = new ArrayList<>();
	private final ArrayList<ScenarioMsg> deletedScenarios = new ArrayList<>();

	/**
	 * Every card from the last rebuild; the page-wide live-status button walks this list.
	 */
	private final ArrayList<ScenarioBox> scenarioBoxes = new ArrayList<>();
	/**
	 * Cards actually placed in listPanel, re-sorted on each display.
	 */
	private final ArrayList<ScenarioBox> visibleScenarios = new ArrayList<>();
	/**
	 * Lets execution records and commit results find a card by scenario ID. processScenarios
	 * overwrites entries without clearing the map first.
	 */
	public final HashMap<String, ScenarioBox> scenarioIdToBox = new HashMap<>();
	
	private JButtonPositiveAction saveButton;
	private JButtonPositiveAction liveStatusControl;
	private JButtonNegativeAction discardChangesButton;

	/**
	 * Most recent editor window opened from this page; incoming snapshots are forwarded to it.
	 */
	public ScenarioEditorWindow editor;

	public ScenarioPage(EmbededLibrarianProtocol solarnetLibrarianProtocol, CommandCenter cs) {
		this.cs = cs;

		createGUI();
	}

	private void createGUI() {
		setLayout(new BorderLayout());

		add(createTopBar(), BorderLayout.NORTH);

		listPanel = new JPanel();
		listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.PAGE_AXIS));
		listPanel.setOpaque(true);

		listScrollPane = new JScrollPane(listPanel);
		listScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		listScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// A larger step per wheel or arrow click, so the tall card list scrolls faster.
		listScrollPane.getVerticalScrollBar().setUnitIncrement(32);

		add(listScrollPane);
	}

	private JComponent createTopBar() {
		Box panel = Box.createHorizontalBox();

		newScenarioButton = new JButtonNormal(TR.get("New Scenario"), SmartzoneGuiConstants.buttonMedium);
		newScenarioButton.addActionListener((a)->createNewScenario());
		panel.add(newScenarioButton);

		panel.add(Box.createHorizontalStrut(32));

		copyScenarioButton = new JButtonNormal(TR.get("Copy Scenario"), SmartzoneGuiConstants.buttonMedium);
		copyScenarioButton.addActionListener((a)->copyScenario());
		panel.add(copyScenarioButton);

		panel.add(Box.createHorizontalStrut(32));

		saveButton = new JButtonPositiveAction(TR.get("Commit"), SmartzoneGuiConstants.buttonMedium);
		saveButton.addActionListener((a)->saveScenarios());
		saveButton.setEnabled(false);
		panel.add(saveButton);

		panel.add(Box.createHorizontalStrut(32));

		discardChangesButton = new JButtonNegativeAction(TR.get("Discard Changes"), SmartzoneGuiConstants.buttonMedium);
		discardChangesButton.addActionListener((a)->dischardScenariosChanges());
		discardChangesButton.setEnabled(false);
		panel.add(discardChangesButton);

		panel.add(Box.createHorizontalGlue());

		liveStatusControl = new JButtonPositiveAction(TR.get("Disable Live Status"), SmartzoneGuiConstants.buttonMedium);
		// The button's selected flag records whether live status is on; the handler below flips it
		// itself.
		liveStatusControl.setSelected(true);
		liveStatusControl.addActionListener((a)->{
			// Turning off touches only cards whose live status is on and redraws each from its
			// last execution record. Turning on touches only active cards and redraws them with no
			// record.
			if(liveStatusControl.isSelected()) {
				liveStatusControl.setText("Enable Live Status");
				for(ScenarioBox box : scenarioBoxes) {
					if(box.liveStatus.isSelected()) {
						box.liveStatusOn = false;
						box.liveStatus.setSelected(false);
						box.updateGui(box.lastExecutionRecord);
					}
				}
				liveStatusControl.setSelected(false);
			}
			else {
				liveStatusControl.setText("Disable Live Status");
				for(ScenarioBox box : scenarioBoxes) {
					if(box.active.isSelected()) {
						box.liveStatusOn = true;
						box.liveStatus.setSelected(true);
						box.updateGui(null);
					}
				}
				liveStatusControl.setSelected(true);
			}
			panel.revalidate();
			panel.repaint();
		});
		panel.add(liveStatusControl);

		panel.add(Box.createHorizontalGlue());

		return panel;
	}

	/**
	 * Sends a report request with the given ID, prefix and time range; a send failure is logged,
	 * not thrown.
	 */
	public void sendReportRequest(String id, String prefix, long start, long stop) {
		MsgScenarioList msg = new MsgScenarioList();
		msg.generateReportID = id;
		msg.generateReportPrefix = prefix;
		msg.generateReportStartTime = start;
		msg.generateReportStopTime = stop;
		try {
			CommandCenter.sendControlMessage(msg);
		} catch(Exception | Error ex) {
			Log.error(LOG_ID, ex);
		}
	}

	private void saveScenarios() {

		// Send scenario msg with the changed and deleted scenarios to the smartzone.
		MsgScenarioList message = new MsgScenarioList();
		// Arrays are sized to the pending lists so that each staged item fills exactly one slot.
		message.updates = new ScenarioMsg[changedScenarios.size()];
		message.deletes = new String[deletedScenarios.size()];

		int i = 0;
		for(MsgScenarioList.ScenarioMsg s : changedScenarios) {
			message.updates[i++] = s;
			ScenarioBox box = scenarioIdToBox.get(s.scenarioID);
			// The card may be gone already, so a missing ID is skipped.
			if(box != null) {
				box.setChanged(false);
			}
		}

		i = 0;
		for(MsgScenarioList.ScenarioMsg s : deletedScenarios) {
			message.deletes[i++] = s.scenarioID;
			ScenarioBox box = scenarioIdToBox.get(s.scenarioID);
			if(box != null) {
				// Deleted cards are detached from their parent before the send result is known.
				box.getParent().remove(box);
			}
		}

		// The pending lists are emptied and the buttons are disabled only when the send succeeds.
		try {
			CommandCenter.sendControlMessage(message);
			changedScenarios.clear();
			deletedScenarios.clear();
			saveButton.setEnabled(false);
			discardChangesButton.setEnabled(false);
			showInfo("SmartZone scenarios updated.");
		} catch (Exception | Error ex) {
			// On failure the pending lists are kept, so their cards are marked changed again and
			// Commit stays enabled for a retry.
			for(MsgScenarioList.ScenarioMsg s : changedScenarios) {
				ScenarioBox box = scenarioIdToBox.get(s.scenarioID);
				if(box != null) {
					box.setChanged(true);
				}
			}
			Log.error(LOG_ID,"Trying to save SmartZone scenarios: ", ex);
			showError("Error saving the SmartZone scenarios. Please contact support: "+ex.getMessage());
		}
	}

	private void dischardScenariosChanges() {

		for(MsgScenarioList.ScenarioMsg s : changedScenarios) {
			ScenarioBox box = scenarioIdToBox.get(s.scenarioID);
			if(box != null) {
				box.setChanged(false);
			}
		}
		
		for(MsgScenarioList.ScenarioMsg s : deletedScenarios) {
			// Deleted scenarios get fresh cards again. These cards are not put back in listPanel
			// here; the query sent below asks for the list again.
			ScenarioBox box = new ScenarioBox(this, s);
			if(box != null) {
				scenarioBoxes.add(box);
				scenarioIdToBox.put(s.scenarioID, box);
				visibleScenarios.add(box);
				box.setChanged(false);
			}
		}

		changedScenarios.clear();
		deletedScenarios.clear();

		try {
			MsgScenarioList msg = new MsgScenarioList();
			// A query-only message asks for the current scenario list in place of the discarded
			// local edits.
			msg.query = true;
			CommandCenter.sendControlMessage(msg);
			saveButton.setEnabled(false);
			discardChangesButton.setEnabled(false);
			showInfo("SmartZone scenarios' changes have been discarded.");
		} catch (Exception | Error ex) {
			Log.error(LOG_ID,"Trying to save SmartZone scenarios: ", ex);
			showError("Error saving the SmartZone scenarios. Please contact support: "+ex.getMessage());
		}
	}

	@Override
	public void activeTab() {
		// Reapplies the latest known execution record whenever the tab is shown, so the cards
		// reflect current status.
		if(CommandCenter.mostRecentSmartZoneExecutionRecord!=null) executionRecords(CommandCenter.mostRecentSmartZoneExecutionRecord);
	}

	@Override
	public void inactiveTab() {
	}

	private void createNewScenario() {
		// A null scenario opens an empty editor; the result comes back through handleNewScenario.
		editor = new ScenarioEditorWindow(itsDataSources, null, this::handleNewScenario, this, jobsiteSources, CommandCenter.getSolarnetLibrarianProtocol(), cs);
	}

	private void copyScenario() {

		ListSelectionDialog d = new ListSelectionDialog();
		ArrayList<String> names = new ArrayList<>();
		for(MsgScenarioList.ScenarioMsg s : scenarios) {
			names.add(s.title);
		}
		String[] source_name = d.getSelection("Select a scenario to copy.", "Copy", names.toArray(new String[0]) );
		// A cancelled or empty selection ends the copy without opening an editor.
		if(source_name == null || source_name.length == 0) return;

		for(MsgScenarioList.ScenarioMsg s : scenarios) {
			// Matches by title alone, so each scenario sharing the chosen title opens its own
			// editor.
			if(source_name[0].equals(s.title)) {
				MsgScenarioList.ScenarioMsg new_scenario = new ScenarioMsg(s);
				editor = new ScenarioEditorWindow(itsDataSources, new_scenario, this::handleNewScenario, this, jobsiteSources,
						                          CommandCenter.getSolarnetLibrarianProtocol(), cs);
			}
		}
	}

	void handleNewScenario(MsgScenarioList.ScenarioMsg msg) {
		// A missing or empty ID is replaced by the account username, a colon and the current
		// milliseconds, for example "user:1234".
		if(msg.scenarioID == null || msg.scenarioID.isEmpty()) {
			msg.scenarioID = CommandCenter.getSolarNetAccount().username+":"+Long.toString(System.currentTimeMillis());
		}

		scenarios.add(msg);
		ScenarioBox box = new ScenarioBox(this, msg);
		box.setChanged(true);
		scenarioBoxes.add(box);
		scenarioIdToBox.put(msg.scenarioID, box);
		visibleScenarios.add(box);
		// New scenarios are staged as changes, so nothing reaches the remote side until Commit.
		changedScenarios.add(msg);
		displayVisibleScenarios(box);

		saveButton.setEnabled(true);
		discardChangesButton.setEnabled(true);

		showInfo("Don't forget to commit to save your changes.");
	}

	public void scenarioUpdated(MsgScenarioList.ScenarioMsg msg, ScenarioBox prevBox) {
		// Runs only when the edited message differs from the card's previous one, or the card had
		// none. The old entries are dropped and the edit is re-added as new under the previous ID,
		// so the remote side sees an update, not a new scenario.
		ScenarioMsg prevMsg = prevBox.getPrevMsg();
		if(prevMsg == null || !prevMsg.equals(msg)) {
			if(prevMsg != null) {
				scenarios.remove(prevMsg);
			}
			scenarioBoxes.remove(prevBox);
			if(prevMsg != null) {
				scenarioIdToBox.remove(prevMsg.scenarioID);
			}
			visibleScenarios.remove(prevBox);
			changedScenarios.remove(prevMsg);
			if(prevMsg != null) {
				msg.scenarioID = prevMsg.scenarioID;
			}
			handleNewScenario(msg);
		}
	}

	/**
	 * Stages a deletion and drops the card from every collection, so the list redraws without it
	 * before anything is committed.
	 */
	public void scenarioDeleted(ScenarioBox box, MsgScenarioList.ScenarioMsg msg) {
		deletedScenarios.add(msg);
		scenarios.remove(msg);
		scenarioBoxes.remove(box);
		scenarioIdToBox.remove(msg.scenarioID);
		visibleScenarios.remove(box);
		displayVisibleScenarios(null);
		saveButton.setEnabled(true);
		discardChangesButton.setEnabled(true);
	}

	private void displayVisibleScenarios(ScenarioBox scrollTo) {
		listPanel.removeAll();
		// Sorting every time keeps new or renamed cards in name order.
		visibleScenarios.sort(scenarioBoxComparator);
		for(ScenarioBox c: visibleScenarios) {
			listPanel.add(c);
		}
		listPanel.revalidate();
		// Scrolling is deferred because the card's bounds are valid only after the revalidate
		// layout has run.
		if(scrollTo!=null) SwingUtilities.invokeLater(()->scrollTo.scrollRectToVisible(scrollTo.getBounds()));
		listPanel.repaint();
	}

	public void clearScenarios() {
		Log.info(LOG_ID, "ScenarioPage.clearScenarios");
		scenarios.clear();
		// Rebuilding is posted to the event thread because Swing components must be changed there.
		SwingUtilities.invokeLater(this::processScenarios);
		Log.info(LOG_ID, "ScenarioPage.clearScenarios return");
	}

	/**
	 * Renames condition sources in place from the ID-to-name map. IDs missing from the map keep
	 * their old name, and the cards are rebuilt only when at least one name actually changed.
	 */
	public void sensorNamesPossiblyChanged(Map<String,String> sensorNamesById) {
		boolean foundChanges = false;

		if(scenarios != null) {
			for(ScenarioMsg sm : scenarios) {
				if(sm.rules != null) {
					for(ScenarioRule rule : sm.rules) {
						if(rule.sources != null) {
							for(ScenarioCondition sc : rule.sources) {
								if(sc.source != null && sc.source.sourceID != null) {
									String newName = sensorNamesById.get(sc.source.sourceID);

									if(newName != null && !newName.equals(sc.source.name)) {
										foundChanges = true;
										sc.source.name = newName;
									}
								}
							}
						}
					}
				}
			}
		}

		if(foundChanges) {
			SwingUtilities.invokeLater(this::processScenarios);
		}
	}

	public void scenarios(MsgScenarioList msg) {
		Log.info(LOG_ID, "JPS ScenarioPage.scenarios");
		String currentOrg = CommandCenter.currentSolarNetOrganizationID;
		// Compares against one fixed organization ID to decide whether the page runs in the
		// read-only demo mode.
		if (currentOrg.equals("5c12d452e3274056f3ce16df")){
			Log.info(LOG_ID, "Registered that the current organization is the base demo organization.");
			isBaseDemo = true;
		} else {
			isBaseDemo = false;
		}

		if(isBaseDemo) {
			newScenarioButton.setEnabled(false);
			newScenarioButton.setToolTipText("The original SmartZone Demo cannot be modified. Please create a new SmartZone Demo from the Organization menu for an editable SmartZone Demo");
			liveStatusControl.setEnabled(false);
			liveStatusControl.setToolTipText("The SmartZone Demo active status cannot be changed.");
		} else {
			newScenarioButton.setEnabled(true);
			newScenarioButton.setToolTipText(null);
			copyScenarioButton.setEnabled(true);
			liveStatusControl.setEnabled(true);
			liveStatusControl.setToolTipText(null);
		}

		// The incoming list replaces the set completely, while the pending changed and deleted
		// lists are left untouched.
		scenarios.clear();
		for(MsgScenarioList.ScenarioMsg s : msg.scenarios) {
			scenarios.add(s);
		}
		
		SwingUtilities.invokeLater(this::processScenarios);
		Log.info(LOG_ID, "JPS ScenarioPage.scenarios return");
	}

	public void executionRecords(MsgExecutionRecord msg) {
		SwingUtilities.invokeLater(()->{
			// Looked up on the event thread, after any pending rebuild has filled the map; records
			// for unknown IDs are ignored.
			ScenarioBox box = scenarioIdToBox.get(msg.executionRecord.scenarioID);
			if(box!=null) {
				box.updateGui(msg.executionRecord);
			}
		});
	}

	public void sources(MsgItsDataSources msg) {
		itsDataSources = msg;
	}

	public void jobsites(MsgJobsiteList msg) {
		jobsiteSources = msg;
	}
	
	public void snapshots(MsgScenarioSnapshot msg) {
		if(editor != null) {
			editor.acceptSnapshots(msg);
		}
	}

	/**
	 * Builds a fresh card for each scenario in set order. A card whose ID is still in
	 * changedScenarios keeps its changed mark across the rebuild.
	 */
	private void processScenarios() {
		listPanel.removeAll();
		visibleScenarios.clear();
		scenarioBoxes.clear();

		// IDs are gathered into a set so each card's check costs one lookup.
		Set<String> changedScenarioIdSet = changedScenarios.stream().map((e)->e.scenarioID).collect(Collectors.toSet());

		for(MsgScenarioList.ScenarioMsg s : scenarios) {

			ScenarioBox scenarioBox = new ScenarioBox(this, s);
			if(changedScenarioIdSet.contains(s.scenarioID)) {
				scenarioBox.setChanged(true);
			}
			scenarioBoxes.add(scenarioBox);
			scenarioIdToBox.put(s.scenarioID, scenarioBox);
			visibleScenarios.add(scenarioBox);
		}

		displayVisibleScenarios(null);
		// New cards start with no status, so the latest execution record is applied again.
		if(CommandCenter.mostRecentSmartZoneExecutionRecord!=null) executionRecords(CommandCenter.mostRecentSmartZoneExecutionRecord);
	}

	public MsgItsDataSources getSources() {
		return itsDataSources;
	}

	public MsgExecutionRecord getStatuses() {
		return executionRecords;
	}

	public MsgJobsiteList getJobsites(){
		return jobsiteSources;
	}


	public void showInfo(String s) {
		SwingUtilities.invokeLater(new AlertPopup(s, JOptionPane.INFORMATION_MESSAGE));
	}

	public void showError(String s) {
		SwingUtilities.invokeLater(new AlertPopup(s, JOptionPane.ERROR_MESSAGE));
	}

	/**
	 * Shared by every page through the static field. It is set while a popup is open so that
	 * others arriving meanwhile are skipped.
	 */
	private static volatile boolean alertInProgress = false;
	private static final Object ALERT_LOCK = new Object();

	static class AlertPopup implements Runnable {
		final String text;
		final int type;
		final String title;

		/**
		 * Any type other than error or warning falls to the default branch and gets the "Info"
		 * title.
		 */
		public AlertPopup(String text, int type) {
			this.text = text;
			this.type = type;
			switch(type) {
			case JOptionPane.ERROR_MESSAGE: title = "Error"; break;
			case JOptionPane.WARNING_MESSAGE: title = "Warning"; break;
			default:
			case JOptionPane.INFORMATION_MESSAGE: title = "Info"; break;
			}
		}
		@Override
		public void run() {
			boolean ours = false;
			// The check and set happen under one lock, so only one runner can claim the flag.
			synchronized(ALERT_LOCK) {
				if(!alertInProgress) {
					ours = true;
					alertInProgress = true;
				}
			}
			if(ours) {
				// Messages over 60 characters go into a wrapped, read-only text area in a 400 by
				// 100 scroll pane, so long errors stay readable.
				if(text.length()>60) {
					JTextArea a = new JTextArea(text);
					a.setEditable(false);
					a.setLineWrap(true);
					a.setWrapStyleWord(true);
					JScrollPane s = new JScrollPane(a);
					s.setPreferredSize(new Dimension(400, 100));
					JOptionPane.showMessageDialog(CommandCenter.frame, s, TR.get(title), type);
				} else {
					JOptionPane.showMessageDialog(CommandCenter.frame, text, TR.get(title), type);
				}
			}
			// The flag is cleared once this runner is done.
			synchronized(ALERT_LOCK) {
				alertInProgress = false;
			}
		}

	}

	@Override
	public boolean hasUncommittedChanges() {
		// Pending work is read from the Commit button, which is enabled exactly when edits are
		// staged and disabled after a successful commit or discard.
		return saveButton.isEnabled();
	}

}
