package com.seltanex.protocols.carrier;

public class MsgChangedNotifications extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.notificationsChanged(this);
	}
}
