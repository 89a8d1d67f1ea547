package com.seltanex.protocols.solarnetcontrol;

/**
 * Asks the server to debug one unit.
 */
public class MsgDebugUnit extends SolarNetControlMessage
{
	public String unitID;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.debugUnit(this);
	}
}
