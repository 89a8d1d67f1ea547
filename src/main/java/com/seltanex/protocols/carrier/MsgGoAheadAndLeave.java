package com.seltanex.protocols.carrier;

public class MsgGoAheadAndLeave extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.goAheadAndLeave(this);
	}
}
