package com.seltanex.protocols.carrier;

public class MsgGetMessage extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.getMessage(this);
	}
}
