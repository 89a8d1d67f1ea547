/*
 * Requests or returns a sensor performance report for an organization's units between startDate
 * and endDate, with a sensorType field. The reply maps string keys to lists of per-unit connection
 * records, and invoke passes it to reportSensorPerformance.
 */
package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;
import java.util.HashMap;

public class MsgReportSensorPerformance extends SolarNetControlMessage
{
	public static final int ID = 52;

	public boolean              query = false;
	public long                 startDate = 0;
	public long                 endDate = 0;
	public int                  sensorType;
	public String               organization = null;
	public String[]             units = null;
	public HashMap<String,ArrayList<SensorReport>> map = null;

	/**
	 * One record: unit, unit type, time, connected state and disconnect length.
	 */
	public static final class SensorReport
	{
		public String unit;
		public int unitType;
		public long time;
		public boolean connected;
		public long disconnectLength;
	}

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.reportSensorPerformance(this);
	}
}
