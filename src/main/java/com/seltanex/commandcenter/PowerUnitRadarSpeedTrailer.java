package com.seltanex.commandcenter;

import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.smartzone.SmartZoneMapPage;

/** A radar speed trailer: a small sign that shows drivers their speed, or a message. */
public class PowerUnitRadarSpeedTrailer extends PowerUnitSign<PowerUnitRadarSpeedTrailer> {

	public static final PowerUnitRadarSpeedTrailer[] NULL_ARRAY = new PowerUnitRadarSpeedTrailer[0];

	public PowerUnitRadarSpeedTrailer(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitPage<PowerUnitRadarSpeedTrailer> page, UnitData d, MessageBoardCommunicator comm) {
		super(mapPage, smartZoneMapPage, page, d, comm);
	}

	@Override
	public boolean hasSmartZoneMapComponent() {
		return smartZoneMapPage != null;
	}
}
