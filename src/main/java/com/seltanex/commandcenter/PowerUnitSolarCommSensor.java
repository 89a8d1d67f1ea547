package com.seltanex.commandcenter;

import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.NotificationConditions;

import java.util.Set;

/** A SolarComm traffic sensor: a radar that counts and times passing vehicles. */
public class PowerUnitSolarCommSensor extends PowerUnitOnPage<PowerUnitSolarCommSensor> {

	public static final PowerUnitSolarCommSensor[] NULL_ARRAY = new PowerUnitSolarCommSensor[0];

	public PowerUnitSolarCommSensor(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitPage<PowerUnitSolarCommSensor> page, UnitData d, MessageBoardCommunicator comm) {
		super(mapPage, smartZoneMapPage, page, d, comm);
	}

	@Override
	public boolean hasSmartZoneMapComponent() {
		return smartZoneMapPage != null;
	}

	@Override
	public Set<String> getSupportedNotifications() {
		return notifications(NotificationConditions.NOTIFICATION_ID_LOW_BATTERY_VOLTAGE, NotificationConditions.NOTIFICATION_ID_UNIT_MOVES, NotificationConditions.NOTIFICATION_ID_LOST_COMMUNICATION);
	}
}
