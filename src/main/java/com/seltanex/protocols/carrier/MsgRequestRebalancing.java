package com.seltanex.protocols.carrier;

public class MsgRequestRebalancing extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.rebalanceRequested(this);
	}
}
