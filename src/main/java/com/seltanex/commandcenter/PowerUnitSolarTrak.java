package com.seltanex.commandcenter;

import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.NotificationConditions;

import java.util.Set;

/** A SolarTrak unit: a tracked asset that reports its position and battery. */
public class PowerUnitSolarTrak extends PowerUnitOnPage<PowerUnitSolarTrak> {

	public static final PowerUnitSolarTrak[] NULL_ARRAY = new PowerUnitSolarTrak[0];

	public PowerUnitSolarTrak(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitPage<PowerUnitSolarTrak> page, UnitData d, MessageBoardCommunicator comm) {
		super(mapPage, smartZoneMapPage, page, d, comm);
	}

	@Override
	public Set<String> getSupportedNotifications() {
		return notifications(NotificationConditions.NOTIFICATION_ID_LOW_BATTERY_VOLTAGE, NotificationConditions.NOTIFICATION_ID_UNIT_MOVES, NotificationConditions.NOTIFICATION_ID_LOST_COMMUNICATION);
	}
}
