package com.seltanex.protocols.solarnetcontrol;

/**
 * Progress of converting legacy jobsites to organizations, one console line at a time.
 */
public class MsgJobsiteToOrganization extends SolarNetControlMessage
{
	public String consoleMessage;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.convertJobsiteToOrganization(this);
	}
}
