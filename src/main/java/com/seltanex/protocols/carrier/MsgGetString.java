package com.seltanex.protocols.carrier;

public class MsgGetString extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.getString(this);
	}
}
