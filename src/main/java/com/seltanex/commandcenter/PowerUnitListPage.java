package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.ExtensionFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The asset pages other than the RST page, which they follow: one row per unit of the page's kind
 * in a scrolling list, the unit functions for the selected units (a new unit is made as
 * assetType), and actions queued for the selected units on Command Center's execution pool. A page
 * builds its side bar from its own controls and the action queue (createSideBar(showQueue, ...)).
 */
public abstract class PowerUnitListPage<T extends PowerUnit> extends PowerUnitPage<T>
{
	private static final long serialVersionUID = 1L;

	protected final String logId;
	private final int assetType;
	protected final ArrayList<T> selectedUnits = new ArrayList<>();
	protected JPanel unitList;

	protected PowerUnitListPage(CommandCenter cs, boolean messageView, OperatingEnvironment env, int assetType, String logId)
	{
		super(cs, messageView, env);
		this.assetType = assetType;
		this.logId = logId;
		selectionChanged();
	}

	@Override
	protected void createMainComponent()
	{
		unitList = new JPanel();
		unitList.setLayout(new BoxLayout(unitList, BoxLayout.PAGE_AXIS));
		unitList.setBackground(new Color(32, 32, 32));
		JScrollPane scroll = new JScrollPane(unitList);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.setPreferredSize(new Dimension(8000, 8000));
		scroll.getVerticalScrollBar().setUnitIncrement(48);
		mainComponent = scroll;
	}

	/**
	 * The side bar: the page's buttons, then the action queue when showQueue. Runs from
	 * PowerUnitPage's constructor, before this class's fields are set.
	 */
	protected JComponent createSideBar(boolean showQueue, JComponent... buttons)
	{
		Box bar = Box.createVerticalBox();
		for (JComponent b : buttons)
		{
			b.setAlignmentX(Component.CENTER_ALIGNMENT);
			b.setMaximumSize(new Dimension(1000, b.getPreferredSize().height));
			bar.add(b);
			bar.add(Box.createVerticalStrut(16));
		}
		if (showQueue)
		{
			bar.add(Box.createVerticalGlue());
			JLabel label = new JLabel(TR.get("Action Queue"));
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			bar.add(label);
			bar.add(new ActionQueueViewer(this, unitList));
		}
		return bar;
	}

	protected static JButton button(String text, Runnable action)
	{
		JButton b = new JButton(TR.get(text));
		b.addActionListener(e -> action.run());
		return b;
	}

	/** The selection changed: the page enables what needs selected units. */
	protected void selectionChanged() {}

	@Override
	public void selectUnit(T unit)
	{
		if (!selectedUnits.contains(unit)) selectedUnits.add(unit);
		CommandCenter.selectedUnits = new ArrayList<>(selectedUnits);
		selectionChanged();
	}

	@Override
	public void unselectUnit(T unit)
	{
		selectedUnits.remove(unit);
		CommandCenter.selectedUnits = new ArrayList<>(selectedUnits);
		selectionChanged();
	}

	@Override
	public PowerUnit[] getSelectedUnits()
	{
		return selectedUnits.toArray(PowerUnit.NULL_ARRAY);
	}

	@Override
	protected void selectAllUnits()
	{
		for (T unit : new ArrayList<>(visibleEntries)) unit.setSelected(true);
	}

	@Override
	protected void deselectAllUnits()
	{
		for (T unit : new ArrayList<>(selectedUnits)) unit.setSelected(false);
	}

	@Override
	protected void clearLastSelectedEntry() {}

	@Override
	protected void setInterfaceForUnitView(boolean unitView) {}

	@Override
	protected void setVisibleUnits()
	{
		Collections.sort(visibleEntries);
		unitList.removeAll();
		for (T unit : visibleEntries) unitList.add(unit.getListComponent());
		unitList.revalidate();
		unitList.repaint();
		CommandCenter.newlyViewedUnits = new ArrayList<>(visibleEntries);
	}

	@Override
	public void switchToCompactView()
	{
		for (T unit : entries) unit.setDisplayMode(PowerUnit.COMPACT_MODE);
	}

	@Override
	public void switchToNormalView()
	{
		for (T unit : entries) unit.setDisplayMode(PowerUnit.NORMAL_MODE);
	}

	@Override
	public void switchToMessageView()
	{
		switchToNormalView();
	}

	public void addUnitToInterface(T unit)
	{
		if (!entries.contains(unit)) entries.add(unit);
		updateVisibleUnits();
	}

	public void setUnits(ArrayList<T> units)
	{
		Log.info(logId, "Setting units to %s", units);
		settingUnits();
		try
		{
			deselectAllUnits();
			entries.clear();
			visibleEntries.clear();
			selectedUnits.clear();
			entries.addAll(units);
		}
		finally
		{
			settingUnitsCompleted();
		}
	}

	@Override
	public void deleteUnit(PowerUnit unit)
	{
		if (unit != null) selectedUnits.remove(unit);
		super.deleteUnit(unit);
		selectionChanged();
	}

	// ---- UnitManagerUI ----

	@Override
	public void queueDisplayAction(Sequence s)
	{
		PowerUnit[] units = getSelectedUnits();
		if (units.length == 0) alert("You must select units to act on.");
		else queueAction(new SetDisplayingMessageAction(0, s, units));
	}

	@Override
	public void queueDisplayAction(int arrowPattern)
	{
		Log.warn(logId, "something has called queueDisplayAction(%d)", arrowPattern);
	}

	@Override
	public void queueAction(MessageBoardAction action)
	{
		CommandCenter.executionUnit.queueAction(action);
	}

	// ---- UnitManager ----

	@Override
	public boolean canEditUnits()
	{
		return true;
	}

	@Override
	public boolean canUserCreateUnits()
	{
		return true;
	}

	private MsgOrganizationList.Organization[] organizations()
	{
		if (controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null)
			return controlCenter.organizationsPage.getOrganizationList();
		return null;
	}

	@Override
	public void createUnit()
	{
		NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame, true, true, assetType, organizations(),
				CommandCenter.currentSolarNetOrganizationID);
		UnitData unit = d.getNewUnit();
		if (unit != null)
		{
			unit.assetType = assetType;
			CommandCenter.createNewUnit(unit);
		}
	}

	@Override
	public void editUnit()
	{
		for (PowerUnit entry : getSelectedUnits())
		{
			NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame, entry.unitData, true, true, assetType == 0, assetType == 2,
					organizations(), CommandCenter.currentSolarNetOrganizationID);
			UnitData ud = d.getNewUnit();
			if (ud != null)
			{
				ud.solarnetID = entry.unitData.solarnetID;
				ud.assetType = assetType;
				controlCenter.updateUnit(ud);
			}
		}
	}

	@Override
	public void manageUnit()
	{
		for (PowerUnit entry : getSelectedUnits())
		{
			if (!entry.isActive()) CommandCenter.alert(TR.get("You may not manage deactivated units."));
			else if (!entry.isServerConnectedToUnit()) CommandCenter.alert(TR.get("The server is not currently connected to the unit."));
			else controlCenter.manageCmsUnit(entry.unitData, true);
		}
	}

	@Override
	public void showUnitPositionHistory()
	{
		for (PowerUnit entry : getSelectedUnits())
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
				Log.error(logId, ex);
			}
		}
		CommandCenter.showUnitPositionHistoryDialog();
	}

	@Override
	public void debugUnit()
	{
		for (PowerUnit entry : getSelectedUnits())
			if (entry.isActive()) CommandCenter.debugUnit(entry);
	}

	/** The selected units that are active and that the server reaches. */
	private PowerUnit[] reachableUnits()
	{
		return Arrays.stream(getSelectedUnits()).filter(PowerUnit::isActive).filter(PowerUnit::isServerConnectedToUnit)
				.toArray(PowerUnit[]::new);
	}

	@Override
	public void goConnectionless()
	{
		for (PowerUnit entry : reachableUnits())
			if (!entry.unitData.useConnectionlessProtocol) CommandCenter.handleConnectionlessProtocol(entry);
	}

	@Override
	public void goNotConnectionless()
	{
		for (PowerUnit entry : reachableUnits())
			if (entry.unitData.useConnectionlessProtocol) CommandCenter.handleConnectionlessProtocol(entry);
	}

	@Override
	public void upgradeToInhouseRelease()
	{
		for (PowerUnit entry : reachableUnits()) MessageBoardUpgrader.upgradeUnit(controlCenter, entry, null, true, true);
	}

	@Override
	public void applyUpgrade()
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), new String[] { "stu" }));
		chooser.setCurrentDirectory(new File(CommandCenter.preferences.get("Upgrade Directory", ".")));
		if (chooser.showOpenDialog(controlCenter.mainFrame) != JFileChooser.APPROVE_OPTION) return;
		CommandCenter.preferences.put("Upgrade Directory", chooser.getCurrentDirectory().getAbsolutePath());
		for (PowerUnit entry : reachableUnits())
			MessageBoardUpgrader.upgradeUnit(controlCenter, entry, chooser.getSelectedFile(), false, true);
	}

	private void sendDataSources(boolean add)
	{
		PowerUnit[] units = reachableUnits();
		if (units.length == 0) return;
		String[] ids = Arrays.stream(units).map(u -> u.solarnetID).toArray(String[]::new);
		MsgItsDataSources msg = new MsgItsDataSources();
		if (add) msg.addList = ids;
		else msg.nativeSensorRemoveList = ids;
		try
		{
			CommandCenter.sendControlMessage(msg);
		}
		catch (Exception | Error ex)
		{
			Log.error(logId, ex);
		}
	}

	@Override
	public void setSmartZoneSensor()
	{
		sendDataSources(true);
	}

	@Override
	public void deactivateSmartZoneSensor()
	{
		sendDataSources(false);
	}

	@Override
	public void debugDopplerRadarRecords()
	{
		for (PowerUnit entry : getSelectedUnits()) DebugDopplerRadarRecordsDialog.show(null, entry.unitData.solarnetID);
	}
}
