package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

/**
 * One lane's speeds and vehicle count from a doppler radar over one reporting period.
 */
@Entity(noClassnameStored=true)
public class TransientRadarReading extends ItsSensorReading
{
	/** The sensor (unit) the reading came from. */
	@Indexed
	public String unitID;
	public int lane;
	public int average;
	public int bottomQuartile;
	public int topQuartile;
	public int count;

	/** The sensor's readings from startDate to endDate inclusive, oldest first. */
	public static TransientRadarReading[] getRange(String sensorID, long startDate, long endDate)
	{
		Query<TransientRadarReading> query = SolarNetServer.getMorphiaDS().createQuery(TransientRadarReading.class);
		query.filter("unitID =", sensorID).filter("date >=", startDate).filter("date <=", endDate).order("date");
		return query.asList().toArray(new TransientRadarReading[0]);
	}

	@Override
	public String toString()
	{
		return String.format("{%s lane %d: avg %d, bq %d, tq %d, count %d}", unitID, lane, average, bottomQuartile, topQuartile, count);
	}
}
