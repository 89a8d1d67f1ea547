package com.seltanex.protocols.carrier;

public class MsgLoginHelper extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.loginHelper(this);
	}
}
