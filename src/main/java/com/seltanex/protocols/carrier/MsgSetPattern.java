package com.seltanex.protocols.carrier;

public class MsgSetPattern extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.setPattern(this);
	}
}
