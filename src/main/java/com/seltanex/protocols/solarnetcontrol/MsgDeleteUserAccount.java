package com.seltanex.protocols.solarnetcontrol;

public class MsgDeleteUserAccount extends SolarNetControlMessage
{
	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.deleteUser(this);
	}
}
