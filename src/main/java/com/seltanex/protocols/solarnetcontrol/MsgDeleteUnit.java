package com.seltanex.protocols.solarnetcontrol;

public class MsgDeleteUnit extends SolarNetControlMessage
{
	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.deleteUnit(this);
	}
}
