package com.seltanex.commandcenter;

import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.smartzone.SmartZoneMapPage;

import java.io.IOException;
import java.util.Set;

import javax.swing.JComponent;

/** A radar speed trailer: a small sign that shows drivers their speed, or a message. */
public class PowerUnitRadarSpeedTrailer extends PowerUnit {

	public static final PowerUnitRadarSpeedTrailer[] NULL_ARRAY = new PowerUnitRadarSpeedTrailer[0];

	private final PowerUnitPage<PowerUnitRadarSpeedTrailer> page;
	private final PowerUnitMessageBoard.DisplayedMessage displayed;
	private JComponent listComponent;

	public PowerUnitRadarSpeedTrailer(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitPage<PowerUnitRadarSpeedTrailer> page, UnitData d, MessageBoardCommunicator comm) {
		super(mapPage, smartZoneMapPage, d, comm);
		this.page = page;
		displayed = new PowerUnitMessageBoard.DisplayedMessage(this);
	}

	@Override
	public void makeInitialRequests() throws IOException {
		super.makeInitialRequests();
		communicator.requestDisplayingMessage();
	}

	@Override
	public JComponent getListComponent() {
		if (listComponent == null) listComponent = new PowerUnitPage.UnitRow<>(this, page, displayed::describe);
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
		return PowerUnitMessageBoard.signNotifications(this);
	}
}
