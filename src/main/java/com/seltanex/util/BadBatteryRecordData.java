package com.seltanex.util;

/**
 * One bad battery incident of a unit: when it happened, the voltages seen and how long the rise took.
 */
public class BadBatteryRecordData
{
	private final String unitID;
	private final long date;
	private final double minVolts;
	private final double maxVolts;
	private final long riseTime;

	public BadBatteryRecordData(String unitID, long date, double minVolts, double maxVolts, long riseTime)
	{
		this.unitID = unitID;
		this.date = date;
		this.minVolts = minVolts;
		this.maxVolts = maxVolts;
		this.riseTime = riseTime;
	}

	public String getUnitID() { return unitID; }
	public long getDate() { return date; }
	public double getMinVolts() { return minVolts; }
	public double getMaxVolts() { return maxVolts; }
	public long getRiseTime() { return riseTime; }
}
