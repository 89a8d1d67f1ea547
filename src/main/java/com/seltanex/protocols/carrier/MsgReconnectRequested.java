package com.seltanex.protocols.carrier;

public class MsgReconnectRequested extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.reconnectRequested(this);
	}
}
