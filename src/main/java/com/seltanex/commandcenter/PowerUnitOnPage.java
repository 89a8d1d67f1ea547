package com.seltanex.commandcenter;

import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.smartzone.SmartZoneMapPage;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.JComponent;

/**
 * A unit of a kind that its own PowerUnitPage lists: its row on that page, the page told when the
 * unit is selected or unselected, and a repaint when its connection or power changes.
 */
public abstract class PowerUnitOnPage<T extends PowerUnitOnPage<T>> extends PowerUnit {

	private final PowerUnitPage<T> page;
	private JComponent listComponent;

	PowerUnitOnPage(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitPage<T> page, UnitData d, MessageBoardCommunicator comm) {
		super(mapPage, smartZoneMapPage, d, comm);
		this.page = page;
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
