/*
 * Requests or returns a connectedness report for an organization's units between startDate and
 * endDate. The reply maps string keys to lists of connect and disconnect records, and invoke
 * passes it to reportConnectedness.
 */
package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;
import java.util.HashMap;

public class MsgReportConnectedness extends SolarNetControlMessage
{
	public static final int ID = 50;

	public boolean              query = false;
	public long                 startDate = 0;
	public long                 endDate = 0;
	public String               organization = null;
	public String[]             units = null;
	public HashMap<String,ArrayList<ConnectionReport>> map = null;

	/**
	 * One record: the unit, a time, whether it was connected, and the length of the disconnection.
	 */
	public static class ConnectionReport
	{
		public String unit;
		public long time;
		public boolean connected;
		public long disconnectLength;
	}

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.reportConnectedness(this);
	}
}
