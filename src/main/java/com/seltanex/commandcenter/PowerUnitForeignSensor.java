package com.seltanex.commandcenter;

import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.NotificationConditions;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JComponent;

/** A sensor of another maker whose readings the server fetches through the maker's API. */
public class PowerUnitForeignSensor extends PowerUnit {

	public static final PowerUnitForeignSensor[] NULL_ARRAY = new PowerUnitForeignSensor[0];

	private final PowerUnitPage<PowerUnitForeignSensor> page;
	private JComponent listComponent;

	public PowerUnitForeignSensor(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitPage<PowerUnitForeignSensor> page, UnitData d, MessageBoardCommunicator comm) {
		super(mapPage, smartZoneMapPage, d, comm);
		this.page = page;
	}

	@Override
	public JComponent getListComponent() {
		if (listComponent == null) listComponent = new PowerUnitPage.UnitRow<>(this, page, null);
		return listComponent;
	}

	@Override
	public void setSelected(boolean s) {
		boolean changed = s != isSelected();
		super.setSelected(s);
		if (changed && page != null) {
			if (s) page.selectUnit(this);
			else page.unselectUnit(this);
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

	@Override
	public Set<String> getSupportedNotifications() {
		Set<String> s = new LinkedHashSet<>();
		s.add(NotificationConditions.NOTIFICATION_ID_LOST_COMMUNICATION);
		return s;
	}
}
