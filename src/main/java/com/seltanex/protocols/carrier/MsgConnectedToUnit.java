package com.seltanex.protocols.carrier;

public class MsgConnectedToUnit extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.connectedToUnit(this);
	}
}
