package com.seltanex.protocols.carrier;

public class MsgArrowBoardChanged extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.arrowboardChanged(this);
	}
}
