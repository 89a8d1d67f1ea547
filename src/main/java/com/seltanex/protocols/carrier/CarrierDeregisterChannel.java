package com.seltanex.protocols.carrier;

public class CarrierDeregisterChannel extends CarrierControlMessage
{
	public int channelID;

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.deregisterChannel(this);
	}
}
