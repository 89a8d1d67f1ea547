package com.seltanex.protocols.carrier;

public class MsgServerIsDown extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.serverDown(this);
	}
}
