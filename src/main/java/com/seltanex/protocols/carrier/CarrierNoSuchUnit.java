package com.seltanex.protocols.carrier;

public class CarrierNoSuchUnit extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.noSuchUnit(this);
	}
}
