package com.seltanex.protocols.carrier;

public class MsgSetFlashingBeacons extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.setFlashingBeacons(this);
	}
}
