package com.seltanex.protocols.carrier;

public class MsgAcceptNomination extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.acceptNomination(this);
	}
}
