package com.seltanex.protocols.carrier;

public class MsgLogDebugInfo extends CarrierControlMessage
{
	/** One log line sent to the server (a remote log). */
	public String log;

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.logDebugInfo(this);
	}
}
