package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

/**
 * One travel time between a pair of BlueTOAD devices.
 */
@Entity(noClassnameStored=true)
public class TravelTimeReading extends ItsSensorReading
{
	/** "BlueTOAD-" + group + "-" + the feed's pair number; also the pair sensor's id. */
	@Indexed
	public String pairID;
	public String name;
	public int fromDeviceID;
	public int toDeviceID;
	public int speedKPH;
	/** In minutes. */
	public double travelTime;

	/** The pair's readings from startDate to endDate inclusive, oldest first. */
	public static TravelTimeReading[] getRange(String sensorID, long startDate, long endDate)
	{
		Query<TravelTimeReading> query = SolarNetServer.getMorphiaDS().createQuery(TravelTimeReading.class);
		query.filter("pairID =", sensorID).filter("date >=", startDate).filter("date <=", endDate).order("date");
		return query.asList().toArray(new TravelTimeReading[0]);
	}

	@Override
	public String toString()
	{
		return String.format("{%s \"%s\" %d->%d: %d km/h, %.2f min, at %tF %<tT}", pairID, name, fromDeviceID, toDeviceID, speedKPH, travelTime, date);
	}
}
