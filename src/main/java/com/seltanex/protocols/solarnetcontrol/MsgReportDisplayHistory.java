/*
 * Requests or returns a display history report for an organization's units between startDate and
 * endDate. The reply maps string keys to lists of message records, and invoke passes it to
 * reportDisplayHistory.
 */
package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;
import java.util.HashMap;

public class MsgReportDisplayHistory extends SolarNetControlMessage
{
	public static final int ID = 51;

	public boolean              query = false;
	public long                 startDate = 0;
	public long                 endDate = 0;
	public String               organization = null;
	public String[]             units = null;
	public HashMap<String,ArrayList<MessageReport>> map = null;

	/**
	 * One displayed message, its date, and a beacon flag that defaults to false.
	 */
	public static final class MessageReport
	{
		public String unit;
		public String message;
		public long date;
		public boolean beacon = false;
	}

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.reportDisplayHistory(this);
	}
}
