package com.seltanex.protocols.solarnetcontrol;

/**
 * Asks for the notification settings; answered with a MsgSetNotifications.
 */
public class MsgGetNotifications extends SolarNetControlMessage
{
	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.getNotifications(this);
	}
}
