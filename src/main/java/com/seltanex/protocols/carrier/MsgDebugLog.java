package com.seltanex.protocols.carrier;

import java.util.ArrayList;

/**
 * The server's answer to MsgGetDebugLogs: the text of one log, or the list of logs, or both.
 */
public class MsgDebugLog extends CarrierControlMessage
{
	public String log;
	public ArrayList<LogDescription> list;

	public static class LogDescription
	{
		public String id;
		public String username;
		public String organization;
		public long date;

		@Override
		public String toString()
		{
			return String.format("%tF %<tT  %s / %s", date, organization, username);
		}
	}

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.debugLog(this);
	}
}
