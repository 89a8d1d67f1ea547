package com.seltanex.protocols.carrier;

public class MsgImTheLeader extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.imTheLeader(this);
	}
}
