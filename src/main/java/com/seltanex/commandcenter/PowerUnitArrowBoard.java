package com.seltanex.commandcenter;

import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.NotificationConditions;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JComponent;

/** An arrow board: a panel of lamps that shows arrow patterns. */
public class PowerUnitArrowBoard extends PowerUnit {

	public static final PowerUnitArrowBoard[] NULL_ARRAY = new PowerUnitArrowBoard[0];

	private final PowerUnitPage<PowerUnitArrowBoard> page;
	private JComponent listComponent;

	public PowerUnitArrowBoard(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitPage<PowerUnitArrowBoard> page, UnitData d, MessageBoardCommunicator comm) {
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
		s.add(NotificationConditions.NOTIFICATION_ID_LED_FAILURE);
		s.add(NotificationConditions.NOTIFICATION_ID_LOW_BATTERY_VOLTAGE);
		s.add(NotificationConditions.NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME);
		s.add(NotificationConditions.NOTIFICATION_ID_UNIT_MOVES);
		s.add(NotificationConditions.NOTIFICATION_ID_LOST_COMMUNICATION);
		return s;
	}
}
