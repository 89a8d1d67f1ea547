package com.seltanex.protocols.carrier;

public class MsgSetMobileNotifications extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.setNotifications(this);
	}
}
