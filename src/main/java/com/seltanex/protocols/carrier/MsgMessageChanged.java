package com.seltanex.protocols.carrier;

public class MsgMessageChanged extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.messageChanged(this);
	}
}
