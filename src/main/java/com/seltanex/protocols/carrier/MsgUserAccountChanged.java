package com.seltanex.protocols.carrier;

public class MsgUserAccountChanged extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.userAccountChanged(this);
	}
}
