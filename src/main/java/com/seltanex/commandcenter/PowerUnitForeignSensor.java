package com.seltanex.commandcenter;

import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.NotificationConditions;

import java.util.Set;

/** A sensor of another maker whose readings the server fetches through the maker's API. */
public class PowerUnitForeignSensor extends PowerUnitOnPage<PowerUnitForeignSensor> {

	public static final PowerUnitForeignSensor[] NULL_ARRAY = new PowerUnitForeignSensor[0];

	public PowerUnitForeignSensor(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitPage<PowerUnitForeignSensor> page, UnitData d, MessageBoardCommunicator comm) {
		super(mapPage, smartZoneMapPage, page, d, comm);
	}

	@Override
	public Set<String> getSupportedNotifications() {
		return notifications(NotificationConditions.NOTIFICATION_ID_LOST_COMMUNICATION);
	}
}
