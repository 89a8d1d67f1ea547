package com.seltanex.protocols.carrier;

public class MsgGetMobileNotifications extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.getNotifications(this);
	}
}
