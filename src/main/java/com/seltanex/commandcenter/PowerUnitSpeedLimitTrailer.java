package com.seltanex.commandcenter;

import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.smartzone.SmartZoneMapPage;

/** A speed limit trailer: a sign that shows the speed limit in force (normal or work zone). */
public class PowerUnitSpeedLimitTrailer extends PowerUnitSign<PowerUnitSpeedLimitTrailer> {

	public static final PowerUnitSpeedLimitTrailer[] NULL_ARRAY = new PowerUnitSpeedLimitTrailer[0];

	public PowerUnitSpeedLimitTrailer(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitPage<PowerUnitSpeedLimitTrailer> page, UnitData d, MessageBoardCommunicator comm) {
		super(mapPage, smartZoneMapPage, page, d, comm);
	}
}
