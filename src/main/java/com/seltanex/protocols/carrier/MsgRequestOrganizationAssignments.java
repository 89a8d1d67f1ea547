package com.seltanex.protocols.carrier;

public class MsgRequestOrganizationAssignments extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.requestOrganizationAssignments(this);
	}
}
