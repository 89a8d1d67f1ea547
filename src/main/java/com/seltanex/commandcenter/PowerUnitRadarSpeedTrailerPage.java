/*
 * A Swing tab that lists radar speed trailer units, tracks which of them the user has selected,
 * and sends user commands to those units. Commands include blanking, upgrades, diagnostics,
 * notifications, position history and smart-zone sensor registration. The private selectedUnits
 * list is the source of truth for the selection. After each change a fresh copy is published to
 * CommandCenter.selectedUnits, and setButtonStateForUnitsWhichDependUponSelection enables the
 * buttons and hands the units to the control interface. setUnits rebuilds the whole list between
 * settingUnits and settingUnitsCompleted, adding units one at a time through addUnitToInterface.
 * Display and diagnostic work is queued on CommandCenter.executionUnit rather than run directly.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.util.ExtensionFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

public class PowerUnitRadarSpeedTrailerPage extends PowerUnitPage<PowerUnitRadarSpeedTrailer> implements UnitManagerUI, UnitManager
{
    private static final long serialVersionUID = 1L;
    private final static String LOG_ID = "RST";
    /**
     * Units in the order they were selected; add does not check for duplicates, and remove drops
     * the first match only.
     */
    private final ArrayList<PowerUnitRadarSpeedTrailer> selectedUnits = new ArrayList<>();
    /**
     * Set by selectUnit and cleared by clearLastSelectedEntry, or by deleteUnit when that unit is
     * removed.
     */
    private PowerUnitRadarSpeedTrailer lastSelectedUnit;

    private RadarSpeedTrailerControlInterface controlInterface;
    private JToggleButton libraryButton;
    private JButton notificationButton;
    private JPanel unitList;
    private JToggleButton blankButton;
    /**
     * Passed to controlInterface.setUnits so the interface knows whether this page is the visible
     * tab; kept current by activeTab and inactiveTab.
     */
    private boolean pageIsActiveTab = false;
    private JButton sensorLogButton;

    public PowerUnitRadarSpeedTrailerPage(CommandCenter cs)
    {
        super(cs,false,null);
        // The button fields and controlInterface are only assigned in createSideBar, so that must
        // have run before this call; this first call disables the selection-dependent buttons
        // because nothing is selected yet.
        setButtonStateForUnitsWhichDependUponSelection();
    }

    /**
     * Creates the scrollable panel which will have the list of units added to it
     */
    @Override
    protected void createMainComponent()
    {
        // used to display and organize all of the units in this tab
        unitList = new JPanel();
        // PAGE_AXIS stacks each unit's list component vertically, one row per unit, in the order
        // setVisibleUnits adds them.
        unitList.setLayout(new BoxLayout(unitList, BoxLayout.PAGE_AXIS));
        unitList.setForeground(Color.WHITE);
        unitList.setBackground(new Color(32, 32, 32));
        unitList.setOpaque(true);

        // scrolls the unitList panel containing all of the units
        JScrollPane unitListScrollPane = new JScrollPane(unitList);
        unitListScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        unitListScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // The very large preferred size lets the scroll pane grow to fill whatever space the
        // surrounding layout offers.
        unitListScrollPane.setPreferredSize(new Dimension(8000, 8000));
        // Each scroll-arrow or wheel step moves 48 pixels instead of Swing's default of one pixel.
        unitListScrollPane.getVerticalScrollBar().setUnitIncrement(48);

        mainComponent = unitListScrollPane;
    }

    @Override
    public void showUnitPositionHistory()
    {
        // Sends one query message per selected unit. A failed send is logged and the loop
        // continues, and the dialog opens after all sends even when nothing is selected.
        PowerUnit[] entries = getSelectedUnits();
        for (PowerUnit entry : entries)
        {
            MsgPositionHistory msg = new MsgPositionHistory();
            msg.query = true;
            msg.unitID = entry.unitData.solarnetID;
            try
            {
                controlCenter.solarnetControlProtocol.sendMessage(msg);
            }
            catch (Exception ex)
            {
                Log.error(LOG_ID, ex);
            }
        }
        CommandCenter.showUnitPositionHistoryDialog();
    }

    @Override
    public void goConnectionless()
    {
        // Only active, server-connected units not already using the connectionless protocol reach
        // the handler; goNotConnectionless uses the same handler with the opposite flag test.
        Arrays.stream(getSelectedUnits())
                .filter(PowerUnit::isActive)
                .filter(PowerUnit::isServerConnectedToUnit)
                .filter(entry -> !entry.unitData.useConnectionlessProtocol)
                .forEach(CommandCenter::handleConnectionlessProtocol);
    }

    @Override
    public void goNotConnectionless()
    {
        Arrays.stream(getSelectedUnits())
                .filter(PowerUnit::isActive)
                .filter(PowerUnit::isServerConnectedToUnit)
                .filter(entry -> entry.unitData.useConnectionlessProtocol)
                .forEach(CommandCenter::handleConnectionlessProtocol);
    }

    @Override
    public void upgradeToInhouseRelease()
    {
        // Same eligibility filter as applyUpgrade, but no file is passed, so the upgrader is
        // called with null and the first flag true.
        Arrays.stream(getSelectedUnits())
                .filter(PowerUnit::isActive)
                .filter(PowerUnit::isServerConnectedToUnit)
                .forEach(entry -> MessageBoardUpgrader.upgradeUnit(controlCenter, entry, null, true, true));
    }

    @Override
    public void applyUpgrade()
    {
        JFileChooser chooser = new JFileChooser();
        // Restricts the chooser to files with the stu extension.
        chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), new String[]{"stu"}));
        // Opens in the directory remembered under "Upgrade Directory", or the working directory
        // "." the first time.
        chooser.setCurrentDirectory(new File(CommandCenter.preferences.get("Upgrade Directory", ".")));
        int ret = chooser.showOpenDialog(controlCenter.mainFrame);
        if (ret == JFileChooser.APPROVE_OPTION)
        {
            // The directory is saved only when the user approves, so cancelling keeps the previous
            // remembered location.
            CommandCenter.preferences.put("Upgrade Directory", chooser.getCurrentDirectory()
                    .getAbsolutePath());
            File upgradeFile = chooser.getSelectedFile();
            // The one chosen file is applied to every selected unit that is both active and
            // connected; other selected units are skipped silently.
            Arrays.stream(getSelectedUnits())
                    .filter(PowerUnit::isActive)
                    .filter(PowerUnit::isServerConnectedToUnit)
                    .forEach(entry -> MessageBoardUpgrader.upgradeUnit(controlCenter, entry, upgradeFile, false, true));
        }
    }

    @Override
    protected void createSideBar()
    {
        // set up the side bar with the control interface, the action buttons and the action queue viewer
        sideBar = Box.createHorizontalBox();
        controlInterface = new RadarSpeedTrailerControlInterface();
        sideBar.add(controlInterface);
        // Starts hidden unless the "Command Center Show RST Interface" preference is set; the
        // Display Settings toggle reads and writes the same key so the two stay in step across
        // sessions.
        controlInterface.setVisible(CommandCenter.preferences.getBoolean("Command Center Show RST Interface", false));
        controlInterface.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), BorderFactory
                .createLineBorder(Color.BLACK, 2)));

        AbstractButton current;

        Container bar = Box.createVerticalBox();
        sideBar.add(bar);

        // button for blanking the selected units
        current = blankButton = new JToggleButton(TR.get("Turn Off Radar & Display"));
        bar.add(current);
        current.setAlignmentX(Component.CENTER_ALIGNMENT);
        current.setMaximumSize(new Dimension(1000, 100));
        // Enabled later only when at least one unit is selected.
        current.setEnabled(false);
        current.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Every click queues a blank sequence to all selected units, whether the toggle
                // ends up pressed or released.
                queueDisplayAction(new BlankSequence());
            }
        });

        // button for showing or hiding the control interface
        bar.add(Box.createVerticalStrut(16));
        current = libraryButton = new JToggleButton(TR.get("Display Settings"));
        bar.add(current);
        current.setSelected(CommandCenter.preferences.getBoolean("Command Center Show RST Interface", false));
        current.setAlignmentX(Component.CENTER_ALIGNMENT);
        current.setMaximumSize(new Dimension(1000, 100));
        current.addActionListener(new ActionListener() {
            @Override  
            public void actionPerformed(ActionEvent arg0)
            {
            // Writes the preference before changing visibility, so the choice persists even if
            // showing the interface fails.
            if (libraryButton.isSelected())
                {
                CommandCenter.preferences.putBoolean("Command Center Show RST Interface", true);
                controlInterface.setVisible(true);
                          }
            else
                {
                CommandCenter.preferences.putBoolean("Command Center Show RST Interface", false);
                controlInterface.setVisible(false);           
                }
            }

        });

        bar.add(Box.createVerticalStrut(16));
        current = notificationButton = new JButton(TR.get("Notifications"));
        bar.add(current);
        current.setAlignmentX(Component.CENTER_ALIGNMENT);
        current.setMaximumSize(new Dimension(1000, 100));
        current.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent arg0)
                    {
                        
                        // The dialog is built before the selection check, so an empty selection
                        // produces only an alert.
                        NotificationsDialog d = new NotificationsDialog(CommandCenter.frame, controlCenter);
                        PowerUnit[] selected_units = getSelectedUnits();
                        if (selected_units.length > 0)
                            d.show(selected_units);
                        else
                            CommandCenter.alert(TR.get("You must select units to manage their notifications"));
                    }
                });

        bar.add(Box.createVerticalStrut(16));
        current = sensorLogButton = new JButton(TR.get("Diagnostics"));
        bar.add(current);
        current.addActionListener(ev -> fetchUnitDiagnostics());
        current.setAlignmentX(Component.CENTER_ALIGNMENT);
        current.setMaximumSize(new Dimension(1000, 100));
        // Starts disabled and follows the same selection rule as the blank and notification
        // buttons.
        current.setEnabled(false);

        // this is used to create the action queue
        bar.add(Box.createVerticalGlue());
        JLabel label = new JLabel(TR.get("Action Queue"));
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        bar.add(label);
        // unitList is assigned only in createMainComponent, so that method must run before this
        // one for the viewer to receive a non-null panel.
        bar.add(new ActionQueueViewer(this, unitList));
    }

    /**
     * If any selected unit is an NTCIP unit, the whole request is refused with an alert and
     * nothing is queued, even for the other units. With an empty selection nothing happens at all.
     */
    private void fetchUnitDiagnostics() {
        PowerUnit[] selected_units = getSelectedUnits();
        for (PowerUnit u : selected_units) {
            if (u.isNtcipUnit()) {
                alert("Diagnostic logs are not supported on NTCIP units.");
                return;
            }
        }

        if (selected_units.length > 0)
            queueAction(new FetchDiagnosticLogsAction(selected_units));
    }

    @Override 
    public void activeTab() {
        pageIsActiveTab = true;
        // Passing this page back to the shared control interface makes its commands target this
        // tab's units again.
        controlInterface.setUI(this);       // we need to re-capture controlinterface as the current target
    }

    @Override 
    public void inactiveTab() {
        pageIsActiveTab = false;
    }


    @Override
    public void debugUnit()
    {
        PowerUnit[] entries = getSelectedUnits();
        for (PowerUnit entry : entries)
        {
            if (entry.isActive()) CommandCenter.debugUnit(entry);
        }
    }

    @Override
    public void createUnit()
    {
        // The organization list is offered only to accounts that may create organizations and only
        // when the organizations page exists; otherwise the dialog gets null.
        MsgOrganizationList.Organization[] org_list = null;
        if (controlCenter.solarnetAccount.canCreateOrganizations
                && controlCenter.organizationsPage != null)
        {
            org_list = controlCenter.organizationsPage.getOrganizationList();
        }
        NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame, true, true, 0, org_list,
                CommandCenter.currentSolarNetOrganizationID);
        UnitData unit = d.getNewUnit();
        // A null result from the dialog means no unit is created.
        if (unit != null)
        {
            CommandCenter.createNewUnit(unit);
        }
    }

    @Override
    public void editUnit()
    {
        // Opens one modal edit dialog per selected unit in turn, so editing three units shows
        // three dialogs one after another.
        PowerUnit[] entries = getSelectedUnits();
        for (PowerUnit entry : entries)
        {
            MsgOrganizationList.Organization[] org_list = null;
            if (controlCenter.solarnetAccount.canCreateOrganizations
                    && controlCenter.organizationsPage != null)
            {
                org_list = controlCenter.organizationsPage.getOrganizationList();
            }
            NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame, entry.unitData,
                    true, true, true, false, org_list, CommandCenter.currentSolarNetOrganizationID);
            UnitData ud = d.getNewUnit();
            if (ud != null)
            {
                // The dialog's result is given the existing unit's solarnetID so the update
                // targets the same unit; assetType is always set to 0 before updating.
                ud.solarnetID = entry.unitData.solarnetID;
                ud.assetType = 0;
                controlCenter.updateUnit(ud);
            }
        }
    }

    @Override
    public void manageUnit()
    {
        // Each selected unit is checked on its own, so a mixed selection can show several alerts
        // while still managing the eligible units.
        PowerUnit[] entries = getSelectedUnits();
        for (PowerUnit entry : entries)
        {
            if (entry.isActive())
            {
                if (entry.isServerConnectedToUnit())
                {
                    controlCenter.manageCmsUnit(entry.unitData, true);
                }
                else
                {
                    CommandCenter.alert(TR.get("The server is not currently connected to the unit."));
                }
            }
            else
            {
                CommandCenter.alert(TR.get("You may not manage deactivated units."));
            }
        }
    }

    @Override
    public void adaptToAccount(MsgUserAccount solarnetAccount)
    {   
        // Accounts that cannot configure units are limited to viewing active units, and the
        // unit-function and view controls are hidden from them.
        if(!solarnetAccount.canConfigureUnit) {
            viewActiveUnits = true;
            viewInactiveUnits = false;
            viewDeletedUnits = false;
        }
        this.topBar.unitFunctionsButton.setVisible(solarnetAccount.canConfigureUnit);
        this.topBar.viewDropdown.setVisible(solarnetAccount.canConfigureUnit);
    }

    @Override protected void setInterfaceForUnitView(boolean u) { }
    
    /**
     * Appends the unit, publishes a copy so later changes here do not alter CommandCenter's list,
     * and refreshes the buttons.
     */
    public void selectUnit(PowerUnitRadarSpeedTrailer unit)
    {
        selectedUnits.add(unit);
        CommandCenter.selectedUnits = new ArrayList<>(selectedUnits);
        lastSelectedUnit = unit;
        setButtonStateForUnitsWhichDependUponSelection();
    }

    private void setButtonStateForUnitsWhichDependUponSelection()
    {
        PowerUnit[] units = getSelectedUnits();
        // Each selection-dependent button is enabled only when at least one unit is selected.
        blankButton.setEnabled(units.length > 0);
        notificationButton.setEnabled(units.length > 0);
        controlInterface.setUnits(selectedUnits.toArray(PowerUnitRadarSpeedTrailer.NULL_ARRAY), pageIsActiveTab);
        sensorLogButton.setEnabled(units.length > 0);
    }

    public void unselectUnit(PowerUnitRadarSpeedTrailer unit)
    {
        selectedUnits.remove(unit);
        CommandCenter.selectedUnits = new ArrayList<>(selectedUnits);
        setButtonStateForUnitsWhichDependUponSelection();
    }

    /**
     * Loops through all selected units, setting them as unselected
     */
    private void clearSelection()
    {
        // Iterating a copy keeps the loop valid if setSelected removes entries from selectedUnits
        // while it runs.
        for (PowerUnit unit : new ArrayList<PowerUnit>(selectedUnits))
        {
            unit.setSelected(false);
        }
        // Publishes whatever remains in selectedUnits after every unit has been told to deselect.
        CommandCenter.selectedUnits = new ArrayList<>(selectedUnits);
    }

    @Override
    public PowerUnit[] getSelectedUnits()
    {
        // Returns a new array in selection order; callers may keep or change it without touching
        // the internal list.
        return selectedUnits.toArray(PowerUnit.NULL_ARRAY);
    }

    @Override
    protected void setVisibleUnits()
    {
        
        // Sorts visibleEntries in place by the units' natural ordering, then rebuilds the panel
        // from scratch so row order matches.
        Collections.sort(visibleEntries);

        unitList.removeAll();
        for (PowerUnit unit : visibleEntries)
        {
            unitList.add(unit.getListComponent());
        }
        // After removeAll and add, revalidate is needed for the BoxLayout to lay out the new rows.
        unitList.revalidate();
        repaint();
        CommandCenter.newlyViewedUnits = new ArrayList<>(visibleEntries);
    }

    @Override
    public void switchToCompactView()
    {
        // Applies to every entry, including units hidden by the current view filter, so they show
        // the same mode when they reappear.
        for (PowerUnit entry : entries)
        {
            entry.setDisplayMode(0);
        }
    }

    @Override
    public void switchToMessageView()
    {
    }

    @Override
    public void switchToNormalView()
    {
        for (PowerUnit entry : entries)
        {
            entry.setDisplayMode(1);
        }
    }

    @Override
    protected void selectAllUnits() {
        // Only currently visible units are selected; filtered-out units keep their previous
        // selection state.
        for(PowerUnit u : visibleEntries)
            u.setSelected(true);
    }

    @Override
    protected void deselectAllUnits() {
        clearSelection();
    }

    @Override
    protected void clearLastSelectedEntry() {
        lastSelectedUnit = null;
    }

    /**
     * Queues displaying the given sequence on all selected units
     */
    @Override
    public void queueDisplayAction(Sequence s)
    {
        //TODO: currently all RSTs are shown the same sequence.
        CommandCenter.executionUnit.queueAction(new SetDisplayingMessageAction(0, s, getSelectedUnits()));
    }

    /**
     * Arrow patterns are not supported here; only logs a warning
     */
    @Override
    public void queueDisplayAction(int arrowPattern)
    {
        // Arrow patterns do not apply to these units, so the call is only logged.
        Log.warn(LOG_ID,"something has called queueDisplayAction(%d)", arrowPattern);
    }

    @Override
    public void queueAction(MessageBoardAction action)
    {
        CommandCenter.executionUnit.queueAction(action);
    }

    public void addUnitToInterface(PowerUnitRadarSpeedTrailer unit) {
        entries.add(unit);
        updateVisibleUnits(); // a unit created later shows at once (waits while setUnits adds)
    }

    public void setUnits(ArrayList<PowerUnitRadarSpeedTrailer> rsts) {
        Log.info(LOG_ID, "Setting RST units to %s", rsts);

        // settingUnitsCompleted runs in finally, so the page always leaves the setting state even
        // if adding a unit throws.
        settingUnits();
        try {
            entries.clear();
            visibleEntries.clear();
            unitList.removeAll();
            selectedUnits.clear();
            // Sorts the caller's list in place, so units are added in their natural order.
            Collections.sort(rsts);

            for (PowerUnitRadarSpeedTrailer rst : rsts) {
                addUnitToInterface(rst);
            }
        } finally {
            settingUnitsCompleted();
        }
    }

    @Override
    public boolean canEditUnits() {
        return true;
    }

    @Override
    public boolean canUserCreateUnits() {
        return true;
    }

    @Override
    public void setSmartZoneSensor()
    {
        MsgItsDataSources msg = new MsgItsDataSources();
        // Only active, server-connected selected units are included; their solarnetIDs go into
        // addList in selection order.
        Stream<PowerUnit> powerUnits = Arrays.stream(getSelectedUnits())
                .filter(PowerUnit::isActive)
                .filter(PowerUnit::isServerConnectedToUnit);

        @SuppressWarnings("UnnecessaryLocalVariable")
        final Object[] units = powerUnits.toArray();
        final int numUnits = units.length;

        // When no unit qualifies, no message is sent.
        if (numUnits > 0)
        {
            msg.addList = new String[numUnits];
            for (int i = 0; i < numUnits; i++)
            {
                PowerUnit u = (PowerUnit) units[i];
                msg.addList[i] = u.solarnetID;
            }

            try
            {
                CommandCenter.sendControlMessage(msg);
            }
            catch (Exception | Error ex)
            {
                Log.error(LOG_ID, ex);
            }
        }
    }

    @Override
    public void deactivateSmartZoneSensor()
    {
        MsgItsDataSources msg = new MsgItsDataSources();
        // Mirrors setSmartZoneSensor but fills nativeSensorRemoveList instead of addList.
        Stream<PowerUnit> powerUnits = Arrays.stream(getSelectedUnits())
                .filter(PowerUnit::isActive)
                .filter(PowerUnit::isServerConnectedToUnit);

        @SuppressWarnings("UnnecessaryLocalVariable")
        final Object[] units = powerUnits.toArray();
        final int numUnits = units.length;
        if (numUnits > 0)
        {
            msg.nativeSensorRemoveList = new String[numUnits];
            for (int i = 0; i < numUnits; i++)
            {
                PowerUnit u = (PowerUnit) units[i];
                msg.nativeSensorRemoveList[i] = u.solarnetID;
            }

            try
            {
                CommandCenter.sendControlMessage(msg);
            }
            catch (Exception | Error ex)
            {
                Log.error(LOG_ID, ex);
            }
        }
    }

    @Override
    public void deleteUnit(PowerUnit pu) {
        // A null unit, such as an unknown id from the string overload, is ignored.
        if (pu != null) {
            if (entries != null)
                entries.remove(pu);
            visibleEntries.remove(pu);
            if (lastSelectedUnit == pu)
                lastSelectedUnit = null;
            // The published selection and button states are refreshed only when the deleted unit
            // was actually selected.
            if (selectedUnits.remove(pu)) {
                CommandCenter.selectedUnits = new ArrayList<>(selectedUnits);
                setButtonStateForUnitsWhichDependUponSelection();
            }
            if (unitList != null) {
                // Removes the unit's row directly instead of rebuilding the list, then revalidates
                // and repaints so the gap closes.
                unitList.remove(pu.getListComponent());
                unitList.revalidate();
                unitList.repaint();
                repaint();
            }
        }
    }

    @Override
    public void deleteUnit(String unitId) {
        // getUnitById's result goes straight to the overload above, which does nothing when no
        // unit matches.
        deleteUnit(getUnitById(unitId));
    }

    /**
     * These helpers prefix the log text with the component name so entries can be traced to this
     * page.
     */
    private void error(IOException ex) { Log.error(LOG_ID, getName() + ": ", ex); }
    private void warn(IOException ex) { Log.warn(LOG_ID, getName() + ": ", ex); }

    @Override
    public boolean hasUncommittedChanges() {
        // The page holds no editable state, so there is never anything to save.
        return false; // no edits to save.
    }
    
    @Override
    public void debugDopplerRadarRecords() {
        // Opens one radar-records dialog per selected unit, each with no parent component and
        // keyed by the unit's solarnetID.
        PowerUnit[] entries = getSelectedUnits();

        for(PowerUnit entry: entries) {
            DebugDopplerRadarRecordsDialog.show(null, entry.unitData.solarnetID);
        }
    }
}
