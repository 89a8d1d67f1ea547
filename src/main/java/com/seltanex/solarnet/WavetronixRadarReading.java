package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

/**
 * One lane's (or approach's) figures from a sidefire radar over one reporting period.
 */
@Entity(noClassnameStored=true)
public class WavetronixRadarReading extends ItsSensorReading
{
	/** The sensor (unit) the reading came from. */
	@Indexed
	public String unitID;
	public int lane;
	/** True for a lane, false for an approach. */
	public boolean isLane;
	public int average;
	public int eightyFiveSpeed;
	public boolean isAverageSpeedValid = true;
	public boolean isEightyFiveSpeedValid = true;
	public int volume;
	public double averageOccupancy;
	public double gap;
	public int class1Count;
	public int class2Count;
	public int class3Count;
	public int class4Count;

	/**
	 * The sensor's readings from startDate to endDate inclusive, oldest first; a negative lane
	 * gives every lane's.
	 */
	public static WavetronixRadarReading[] getRange(String sensorID, long startDate, long endDate, int lane)
	{
		Query<WavetronixRadarReading> query = SolarNetServer.getMorphiaDS().createQuery(WavetronixRadarReading.class);
		query.filter("unitID =", sensorID).filter("date >=", startDate).filter("date <=", endDate).order("date");
		if (lane >= 0)
			query.filter("lane =", lane);
		return query.asList().toArray(new WavetronixRadarReading[0]);
	}

	@Override
	public String toString()
	{
		return String.format("{%s %s %d: avg %d, 85%% %d, vol %d, occ %.2f, gap %.1f, classes %d/%d/%d/%d}", unitID, isLane ? "lane" : "approach", lane,
				average, eightyFiveSpeed, volume, averageOccupancy, gap, class1Count, class2Count, class3Count, class4Count);
	}
}
