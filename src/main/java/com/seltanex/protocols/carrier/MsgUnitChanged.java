package com.seltanex.protocols.carrier;

public class MsgUnitChanged extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.unitChanged(this);
	}
}
