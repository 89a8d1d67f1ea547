package com.seltanex.protocols.carrier;

public class MsgElectLeader extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.electLeader(this);
	}
}
