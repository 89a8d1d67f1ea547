package com.seltanex.protocols.carrier;

public class MsgPing extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.ping(this);
	}
}
