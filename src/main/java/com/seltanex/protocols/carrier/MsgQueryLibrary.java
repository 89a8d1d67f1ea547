package com.seltanex.protocols.carrier;

public class MsgQueryLibrary extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.queryLibrary(this);
	}
}
