package com.seltanex.protocols.solarnetcontrol;

/**
 * Asks for a unit's battery information.
 */
public class MsgBatteryInfo extends SolarNetControlMessage
{
	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.batteryInfo(this);
	}
}
