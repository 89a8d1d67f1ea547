package com.seltanex.protocols.carrier;

public class MsgNewOrganization extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.newOrganization(this);
	}
}
