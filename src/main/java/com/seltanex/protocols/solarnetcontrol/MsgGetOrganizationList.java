package com.seltanex.protocols.solarnetcontrol;

/**
 * Asks for the organizations the account can see; answered with a MsgOrganizationList.
 */
public class MsgGetOrganizationList extends SolarNetControlMessage
{
	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.getOrganizationList(this);
	}
}
