package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.render.OperatingEnvironment;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A tab listing the organization's units of one kind. The top bar holds the unit functions (a
 * UnitFunctionsDialog for the selected units), the view (active, inactive, deleted or all units),
 * the quick filter and the display modes; the subclass builds the list (mainComponent) and the
 * side bar, and lays out visibleEntries in setVisibleUnits.
 */
public abstract class PowerUnitPage<T extends PowerUnit> extends JPanel implements ControlCenterTab, UnitManager, UnitManagerUI
{
	private static final long serialVersionUID = 1L;

	private static final String[] VIEWS = { "Active Units", "Inactive Units", "Deleted Units", "All Units" };

	protected final CommandCenter controlCenter;
	/** Where the page's messages are rendered for previews (null where there are none). */
	public final OperatingEnvironment env;

	/** Every unit of the page, and those the view and the quick filter let through. */
	protected final ArrayList<T> entries = new ArrayList<>();
	protected final ArrayList<T> visibleEntries = new ArrayList<>();

	protected boolean viewActiveUnits = true;
	protected boolean viewInactiveUnits = false;
	protected boolean viewDeletedUnits = false;

	protected JComponent mainComponent;
	protected JComponent sideBar;
	protected final TopBar topBar;
	/** Shows only the units whose name or description contains its text. */
	public final JTextField searchField = new JTextField(12);

	private int settingUnits = 0;

	/**
	 * @param messageView whether the page offers a message view beside the compact and normal views
	 * @param env where the page's messages are rendered for previews, or null
	 */
	public PowerUnitPage(CommandCenter cs, boolean messageView, OperatingEnvironment env)
	{
		this.controlCenter = cs;
		this.env = env;
		setLayout(new BorderLayout());
		createMainComponent();
		createSideBar();
		topBar = new TopBar(messageView);
		add(topBar, BorderLayout.NORTH);
		if (mainComponent != null) add(mainComponent, BorderLayout.CENTER);
		if (sideBar != null) add(sideBar, BorderLayout.EAST);
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) { updateVisibleUnits(); }
			@Override public void removeUpdate(DocumentEvent e) { updateVisibleUnits(); }
			@Override public void changedUpdate(DocumentEvent e) { updateVisibleUnits(); }
		});
	}

	/** The top bar: unit functions, view, quick filter and display modes. */
	public class TopBar extends JPanel
	{
		private static final long serialVersionUID = 1L;

		public final JButton unitFunctionsButton = new JButton(TR.get("Unit Functions"));
		public final JComboBox<String> viewDropdown = new JComboBox<>();

		TopBar(boolean messageView)
		{
			setLayout(new FlowLayout(FlowLayout.LEFT));
			add(unitFunctionsButton);
			unitFunctionsButton.addActionListener(e -> new UnitFunctionsDialog(PowerUnitPage.this, unitFunctionsButton).setVisible(true));
			for (String v : VIEWS) viewDropdown.addItem(TR.get(v));
			add(viewDropdown);
			viewDropdown.addActionListener(e -> {
				int v = viewDropdown.getSelectedIndex();
				viewActiveUnits = v == 0 || v == 3;
				viewInactiveUnits = v == 1 || v == 3;
				viewDeletedUnits = v == 2 || v == 3;
				updateVisibleUnits();
			});
			add(new JLabel(TR.get("Filter:")));
			add(searchField);
			button(TR.get("Select All"), () -> selectAllUnits());
			button(TR.get("Select None"), () -> { deselectAllUnits(); mainComponent.repaint(); });
			button(TR.get("Compact"), () -> { setInterfaceForUnitView(true); switchToCompactView(); });
			button(TR.get("Normal"), () -> { setInterfaceForUnitView(true); switchToNormalView(); });
			if (messageView) button(TR.get("Messages"), () -> { setInterfaceForUnitView(false); switchToMessageView(); });
		}

		private void button(String label, Runnable r)
		{
			JButton b = new JButton(label);
			b.addActionListener(e -> r.run());
			add(b);
		}
	}

	protected abstract void createMainComponent();

	protected abstract void createSideBar();

	/** Lays out visibleEntries in the main component. */
	protected abstract void setVisibleUnits();

	protected abstract void selectAllUnits();

	protected abstract void deselectAllUnits();

	protected abstract void clearLastSelectedEntry();

	/** The page shows units (true) or messages (false). */
	protected abstract void setInterfaceForUnitView(boolean unitView);

	public abstract void selectUnit(T unit);

	public abstract void unselectUnit(T unit);

	public abstract void switchToCompactView();

	public abstract void switchToNormalView();

	public abstract void switchToMessageView();

	/** Starts a batch of changes to entries; the list is laid out once the batch completes. */
	protected synchronized void settingUnits()
	{
		settingUnits++;
	}

	protected void settingUnitsCompleted()
	{
		synchronized (this)
		{
			settingUnits--;
		}
		updateVisibleUnits();
	}

	/** A unit of the page changed: the view is worked out and laid out again. */
	public void unitDataChanged()
	{
		updateVisibleUnits();
	}

	/** Works out visibleEntries (on the Swing thread) and has the subclass lay them out. */
	protected void updateVisibleUnits()
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(this::updateVisibleUnits);
			return;
		}
		synchronized (this)
		{
			if (settingUnits > 0) return;
		}
		String filter = searchField.getText().trim().toLowerCase(Locale.ROOT);
		visibleEntries.clear();
		for (T unit : new ArrayList<>(entries))
		{
			UnitData d = unit.unitData;
			boolean shown = d.deleted ? viewDeletedUnits : d.active ? viewActiveUnits : viewInactiveUnits;
			String text = (d.id + " " + (d.description == null ? "" : d.description)).toLowerCase(Locale.ROOT);
			if (shown && text.contains(filter)) visibleEntries.add(unit);
			else if (unit.isSelected()) unit.setSelected(false);
		}
		clearLastSelectedEntry();
		setVisibleUnits();
	}

	/** The page's unit with this SolarNet id, or null. */
	public T getUnitById(String solarnetID)
	{
		for (T unit : new ArrayList<>(entries))
			if (solarnetID != null && solarnetID.equals(unit.unitData.solarnetID)) return unit;
		return null;
	}

	public void deleteUnit(PowerUnit unit)
	{
		if (unit == null) return;
		unit.setSelected(false);
		entries.remove(unit);
		updateVisibleUnits();
	}

	public void deleteUnit(String solarnetID)
	{
		deleteUnit(getUnitById(solarnetID));
	}

	public void clearAssets()
	{
		deselectAllUnits();
		entries.clear();
		updateVisibleUnits();
	}

	/** A click on a unit's row: it toggles the unit; without Ctrl the other units are unselected. */
	public void unitClicked(T unit, MouseEvent e)
	{
		boolean wasSelected = unit.isSelected();
		if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0) deselectAllUnits();
		unit.setSelected(!wasSelected);
		mainComponent.repaint();
	}

	/** Users who may not configure units see only active units and get no unit functions. */
	public void adaptToAccount(MsgUserAccount account)
	{
		if (!account.canConfigureUnit)
		{
			viewActiveUnits = true;
			viewInactiveUnits = false;
			viewDeletedUnits = false;
		}
		topBar.unitFunctionsButton.setVisible(account.canConfigureUnit);
		topBar.viewDropdown.setVisible(account.canConfigureUnit);
	}

	public void alert(String text)
	{
		CommandCenter.alert(TR.get(text));
	}

	@Override
	public void activeTab() {}

	@Override
	public void inactiveTab() {}

	@Override
	public boolean hasUncommittedChanges()
	{
		return false;
	}

	/** Sends each selected unit's data, changed by change, to the server. */
	private void updateSelectedUnits(java.util.function.Consumer<UnitData> change)
	{
		for (PowerUnit unit : getSelectedUnits())
		{
			UnitData d = new UnitData(unit.unitData);
			change.accept(d);
			controlCenter.updateUnit(d);
		}
	}

	@Override
	public void deleteUnit()
	{
		if (getSelectedUnits().length > 0 && JOptionPane.showConfirmDialog(this, TR.get("Deactivate (delete) the selected units?"),
				TR.get("Delete"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			updateSelectedUnits(d -> d.deleted = true);
	}

	@Override
	public void undeleteUnit()
	{
		updateSelectedUnits(d -> d.deleted = false);
	}

	@Override
	public void deactivateUnit()
	{
		updateSelectedUnits(d -> d.active = false);
	}

	@Override
	public void activateUnit()
	{
		updateSelectedUnits(d -> d.active = true);
	}

	@Override
	public void bulkMoveToNewOrg()
	{
		if (controlCenter.organizationsPage == null || getSelectedUnits().length == 0) return;
		MsgOrganizationList.Organization[] orgs = controlCenter.organizationsPage.getOrganizationList();
		String[] names = new String[orgs.length];
		for (int i = 0; i < orgs.length; i++) names[i] = orgs[i].name;
		Object choice = JOptionPane.showInputDialog(this, TR.get("Move the selected units to:"), TR.get("Bulk Move to New Org"),
				JOptionPane.QUESTION_MESSAGE, null, names, null);
		for (MsgOrganizationList.Organization org : orgs)
			if (org.name.equals(choice)) updateSelectedUnits(d -> d.solarnetOrganization = org.id);
	}

	@Override
	public void manageSmartzoneRadarSensor()
	{
		for (PowerUnit unit : getSelectedUnits()) unit.manageSmartzoneRadarSensor();
	}

	@Override
	public void setSmartzoneSensorType()
	{
		for (PowerUnit unit : getSelectedUnits()) unit.setSmartzoneSensorType();
	}

	/**
	 * A unit's row in a page's list: its name and description, whether the server reaches it, its
	 * battery voltage and, in normal view, the detail its unit supplies. A click selects it.
	 */
	public static class UnitRow<U extends PowerUnit> extends JComponent
	{
		private static final long serialVersionUID = 1L;

		private final U unit;
		private final Supplier<String> detail;

		public UnitRow(U unit, PowerUnitPage<U> page, Supplier<String> detail)
		{
			this.unit = unit;
			this.detail = detail;
			setOpaque(true);
			setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e)
				{
					if (page != null) page.unitClicked(unit, e);
				}
			});
		}

		private boolean compact()
		{
			return unit.listDisplayMode == PowerUnit.COMPACT_MODE;
		}

		@Override
		public Dimension getPreferredSize()
		{
			return new Dimension(300, compact() ? 24 : 44);
		}

		@Override
		public Dimension getMaximumSize()
		{
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			g.setColor(unit.isSelected() ? PowerUnit.SELECTED_BACKGROUND : PowerUnit.UNSELECTED_BACKGROUND);
			g.fillRect(0, 0, getWidth(), getHeight());
			int y = g.getFontMetrics().getAscent() + 4;
			g.setColor(Color.WHITE);
			String title = unit.unitData.id + (unit.unitData.description == null ? "" : "  " + unit.unitData.description);
			g.drawString(title, 6, y);
			String state = unit.lostPowerState ? TR.get("Lost power")
					: unit.isServerConnectedToUnit() ? String.format("%.1f V", unit.batteryVoltage) : TR.get("Not connected");
			g.setColor(unit.isServerConnectedToUnit() && !unit.lostPowerState ? Color.GREEN : PowerUnit.ORANGE);
			g.drawString(state, getWidth() - g.getFontMetrics().stringWidth(state) - 6, y);
			String more = detail == null ? null : detail.get();
			if (!compact() && more != null)
			{
				g.setColor(Color.LIGHT_GRAY);
				g.drawString(more, 16, y + 20);
			}
		}
	}
}
