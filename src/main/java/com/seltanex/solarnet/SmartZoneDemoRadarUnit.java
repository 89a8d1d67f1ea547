/*
 * Defines the Morphia entity stored in the demo_radar_unit collection, which holds the seed values
 * the demo simulator starts each generator from. One constructor fills the lane, speed, volume,
 * occupancy, gap and class-count fields read by the Sidefire generator. The other fills the
 * average, quartiles and count read by the Doppler generator. getRadarSimUnits loads every stored
 * unit.
 */
package com.seltanex.solarnet;

import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

/** Demo radar unit whose stored values seed the generated fake data used to test the software. */
@Entity("demo_radar_unit")
public class SmartZoneDemoRadarUnit {

	@Id
	public ObjectId id;

	/**
	 * 0 selects the Sidefire generator and 1 the Doppler generator; the simulator ignores any
	 * other value.
	 */
	public int radarType;
	public String sensorID;
	public int lane;
	public int average;
	public int eightyFiveSpeed;
	public int volume;
	public int avgOccupancy;
	public int gap;
	public int class1Count;
	public int class2Count;
	public int class3Count;
	public int class4Count;
	public int bottomQ;
	public int topQ;
	public int count;

	/** Default empty constructor. */
	public SmartZoneDemoRadarUnit() {}

	/** Constructor for all the attributes required by a sidefire radar. */
	public SmartZoneDemoRadarUnit(int radarType, String sensorID, int lane, int average, int eightyFivespeed, int volume, int avgOccupancy, int gap, int c1c, int c2c, int c3c, int c4c) {
		this.radarType = radarType;
		this.sensorID = sensorID;
		this.lane = lane;
		this.average = average;
		this.eightyFiveSpeed = eightyFivespeed;
		this.volume = volume;
		this.avgOccupancy = avgOccupancy;
		this.gap = gap;
		this.class1Count = c1c;
		this.class2Count = c2c;
		this.class3Count = c3c;
		this.class4Count = c4c;

	}

	/** Constructor for all the attributes required by a doppler radar. */
	public SmartZoneDemoRadarUnit(int radarType, String sensorID, int average, int bottomQ, int topQ, int count) {
		this.radarType = radarType;
		this.sensorID = sensorID;
		this.average = average;
		this.bottomQ = bottomQ;
		this.topQ = topQ;
		this.count = count;
	}

	/** Retrieves all the demo radar units from the database */
	public static List<SmartZoneDemoRadarUnit> getRadarSimUnits() {
		// This query has no filter, so every document in the collection is returned, and an empty
		// collection gives an empty list.
		Query<SmartZoneDemoRadarUnit> q = SolarNetServer.getMorphiaDS().createQuery(SmartZoneDemoRadarUnit.class);
		return q.asList();
	}
}
