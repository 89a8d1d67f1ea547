package com.seltanex.commandcenter;

import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.NotificationConditions;

import java.util.Set;

/** An arrow board: a panel of lamps that shows arrow patterns. */
public class PowerUnitArrowBoard extends PowerUnitOnPage<PowerUnitArrowBoard> {

	public static final PowerUnitArrowBoard[] NULL_ARRAY = new PowerUnitArrowBoard[0];

	public PowerUnitArrowBoard(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitPage<PowerUnitArrowBoard> page, UnitData d, MessageBoardCommunicator comm) {
		super(mapPage, smartZoneMapPage, page, d, comm);
	}

	@Override
	public boolean hasSmartZoneMapComponent() {
		return smartZoneMapPage != null;
	}

	@Override
	public Set<String> getSupportedNotifications() {
		return notifications(NotificationConditions.NOTIFICATION_ID_LED_FAILURE, NotificationConditions.NOTIFICATION_ID_LOW_BATTERY_VOLTAGE,
				NotificationConditions.NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME, NotificationConditions.NOTIFICATION_ID_UNIT_MOVES, NotificationConditions.NOTIFICATION_ID_LOST_COMMUNICATION);
	}
}
