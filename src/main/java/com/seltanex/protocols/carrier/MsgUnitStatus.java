package com.seltanex.protocols.carrier;

public class MsgUnitStatus extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.unitStatus(this);
	}
}
