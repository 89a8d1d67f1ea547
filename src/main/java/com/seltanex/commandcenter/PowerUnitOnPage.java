package com.seltanex.commandcenter;

import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.smartzone.CalloutMapComponent;
import com.seltanex.smartzone.SmartZoneMapPage;

import java.awt.Point;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.JComponent;

/**
 * A unit of a kind that its own PowerUnitPage lists: its row on that page, the page told when the
 * unit is selected or unselected, and a repaint when its connection or power changes. A kind that
 * the SmartZone map shows (hasSmartZoneMapComponent) has a callout there, named by the unit's id.
 */
public abstract class PowerUnitOnPage<T extends PowerUnitOnPage<T>> extends PowerUnit implements CalloutMapComponent.Owner {

	private final PowerUnitPage<T> page;
	private JComponent listComponent;
	private final CalloutMapComponent smartZoneMapComponent;

	PowerUnitOnPage(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitPage<T> page, UnitData d, MessageBoardCommunicator comm) {
		super(mapPage, smartZoneMapPage, d, comm);
		this.page = page;
		smartZoneMapComponent = hasSmartZoneMapComponent() ? new CalloutMapComponent(this, null, getUnitName()) : null;
	}

	@Override
	public AbstractMapComponent getSmartZoneMapComponent() {
		return smartZoneMapComponent;
	}

	@Override
	public SmartZoneMapPage getMapPage() {
		return smartZoneMapPage;
	}

	/** The callout's pointer, kept by the SmartZone map under the unit's SolarNet id. */
	@Override
	public void savePositionHint(Point arrow) {
		smartZoneMapPage.addPowerUnitLocationHint(solarnetID, arrow);
	}

	/** The detail text of the unit's row, or null for none. */
	Supplier<String> rowDetail() {
		return null;
	}

	/** The given notification ids, in order: what getSupportedNotifications returns. */
	static Set<String> notifications(String... ids) {
		return new LinkedHashSet<>(Arrays.asList(ids));
	}

	@SuppressWarnings("unchecked")
	private T self() {
		return (T) this;
	}

	@Override
	public JComponent getListComponent() {
		if (listComponent == null) listComponent = new PowerUnitPage.UnitRow<>(self(), page, rowDetail());
		return listComponent;
	}

	@Override
	public void setSelected(boolean s) {
		boolean changed = s != isSelected();
		super.setSelected(s);
		if (changed && page != null) {
			if (s) page.selectUnit(self());
			else page.unselectUnit(self());
		}
	}

	@Override
	public void unitConnectedToServer(boolean connected) {
		repaint();
	}

	@Override
	public void unitLostPower(double voltage, boolean lostPower) {
		repaint();
	}
}
