package com.seltanex.protocols.carrier;

public class MsgValidateApiKey extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.validateKey(this);
	}
}
