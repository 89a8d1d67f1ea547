package com.seltanex.protocols.solarnetcontrol;

/**
 * Asks for the user accounts of an organization (the current one when null); answered with a MsgUserList.
 */
public class MsgGetUserList extends SolarNetControlMessage
{
	public String organization;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.getUserList(this);
	}
}
