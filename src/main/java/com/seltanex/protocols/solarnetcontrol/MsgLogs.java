package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.LogEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The answer to MsgGetLogs: the log entries and, by account id, the account names they refer to.
 */
public class MsgLogs extends SolarNetControlMessage
{
	public ArrayList<LogEntry> log;
	public HashMap<String, String> accounts;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.logs(this);
	}
}
