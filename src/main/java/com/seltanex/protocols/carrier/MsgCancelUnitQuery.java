package com.seltanex.protocols.carrier;

public class MsgCancelUnitQuery extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.cancelUnitQuery(this);
	}
}
