package com.seltanex.protocols.carrier;

public class MsgGetDebugLogs extends CarrierControlMessage
{
	/** Span of time to list logs for, in milliseconds back from now. */
	public long window;
	/** The log to fetch; null asks for the list. */
	public String logID;

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.getDebugLogs(this);
	}
}
