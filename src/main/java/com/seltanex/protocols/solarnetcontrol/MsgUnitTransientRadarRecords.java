package com.seltanex.protocols.solarnetcontrol;

public class MsgUnitTransientRadarRecords extends SolarNetControlMessage
{
	public String unitID;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.transientRecords(this);
	}
}
