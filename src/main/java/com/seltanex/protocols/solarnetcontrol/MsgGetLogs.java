package com.seltanex.protocols.solarnetcontrol;

/**
 * Asks for the organization's logs; answered with a MsgLogs.
 */
public class MsgGetLogs extends SolarNetControlMessage
{
	/** Span of time to fetch, in milliseconds back from now. */
	public long window;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.getLogs(this);
	}
}
