package com.seltanex.solarnet.messages;

import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;

/**
 * Creates an organization, or with the id of an existing one, changes it.
 */
public class MsgCreateOrganization extends SolarNetControlMessage
{
	public String  id;
	public String  name;
	public String  comment;
	public boolean enabled;
	public boolean enterprise;
	public boolean ntcip;
	public boolean smartzoneEnabled;
	public String  masterOrganizationId;
	public String  smartzonePlan;

	public boolean isSmartZoneDemo;
	public boolean isSmartZoneDemoActive;
	public long    smartZoneDemoExpiration;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.createOrganization(this);
	}
}
