package com.seltanex.protocols.carrier;

import java.util.Map;

/**
 * The server's log levels by log tag (levels as in info.Log). Sent with query to ask for the tags
 * whose level is not the default, or with levels to set those tags (Log.LEVEL_DEFAULT puts a tag
 * back to the default). The server answers both with its non-default levels.
 */
public class MsgLogLevels extends CarrierControlMessage
{
	public boolean query;
	public Map<String, Integer> levels;

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.logLevels(this);
	}
}
