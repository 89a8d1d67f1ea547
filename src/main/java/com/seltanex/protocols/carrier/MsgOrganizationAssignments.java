package com.seltanex.protocols.carrier;

public class MsgOrganizationAssignments extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.organizationAssignments(this);
	}
}
