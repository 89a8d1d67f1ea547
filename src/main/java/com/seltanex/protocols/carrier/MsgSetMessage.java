package com.seltanex.protocols.carrier;

public class MsgSetMessage extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.setMessage(this);
	}
}
