package com.seltanex.protocols.carrier;

public class MsgImLeavingTheServerPool extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.leaving(this);
	}
}
