package com.seltanex.protocols.carrier;

public class MsgAuthenticate extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.authenticate(this);
	}
}
