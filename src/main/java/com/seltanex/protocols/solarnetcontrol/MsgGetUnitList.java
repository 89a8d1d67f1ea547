package com.seltanex.protocols.solarnetcontrol;

/**
 * Asks for the units of the current organization; answered with a MsgUnitList.
 */
public class MsgGetUnitList extends SolarNetControlMessage
{
	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.getUnitList(this);
	}
}
