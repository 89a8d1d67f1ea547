package com.seltanex.protocols.carrier;

public class MsgFontChanged extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.fontChanged(this);
	}
}
