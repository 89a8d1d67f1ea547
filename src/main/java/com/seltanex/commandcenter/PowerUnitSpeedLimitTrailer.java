package com.seltanex.commandcenter;

import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.smartzone.SmartZoneMapPage;

import java.io.IOException;
import java.util.Set;

import javax.swing.JComponent;

/** A speed limit trailer: a sign that shows the speed limit in force (normal or work zone). */
public class PowerUnitSpeedLimitTrailer extends PowerUnit {

	public static final PowerUnitSpeedLimitTrailer[] NULL_ARRAY = new PowerUnitSpeedLimitTrailer[0];

	private final PowerUnitPage<PowerUnitSpeedLimitTrailer> page;
	private final PowerUnitMessageBoard.DisplayedMessage displayed;
	private JComponent listComponent;

	public PowerUnitSpeedLimitTrailer(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitPage<PowerUnitSpeedLimitTrailer> page, UnitData d, MessageBoardCommunicator comm) {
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
