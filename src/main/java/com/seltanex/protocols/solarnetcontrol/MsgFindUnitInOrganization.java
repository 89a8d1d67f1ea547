package com.seltanex.protocols.solarnetcontrol;

/**
 * Finds units by name within the organization; the server fills in results.
 */
public class MsgFindUnitInOrganization extends SolarNetControlMessage
{
	public String name;
	public String[] results;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.findUnitInOrganization(this);
	}
}
