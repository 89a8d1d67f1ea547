/*
 * Stores GPS and WAN signal readings per unit and answers time-bounded queries over them. Readers
 * filter by unitID and a timestamp bound, while reapOldData deletes by timestamp alone across
 * every unit.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored=true)
@Indexes(@Index(fields = {@Field("unitID"), @Field("timestamp")}))
public final class AntennaData {
	 // Passed to toArray so the result is typed as AntennaData[]; when a query matches nothing,
	 // this shared empty array itself is returned.
	 private final static AntennaData[] NULL_ARRAY = new AntennaData[0];
	 private final static String LOG_ID = "AntennaData";
	
	@Id
	ObjectId id;
	
	public String unitID;
	@Indexed public long timestamp;
	public int gpsSatelliteCount;
	public int gpsStrength;
	public int wanRSSI;
	
	// Gets the readings from the last duration milliseconds, oldest first.
	public static AntennaData[] getReadings(String id, long duration) {
		// The lower bound is exclusive, so with duration 60000 a reading stamped exactly one
		// minute before now is left out.
		Query<AntennaData> query = SolarNetServer.getMorphiaDS().createQuery(AntennaData.class).filter("unitID = ",id).filter("timestamp >", System.currentTimeMillis()-duration);  
		query.order("timestamp");
		return query.asList().toArray(NULL_ARRAY);
	}
	
	public static AntennaData getMostRecentReading(String id) {
	    	Query<AntennaData> query = SolarNetServer.getMorphiaDS().createQuery(AntennaData.class).filter("unitID = ",id);  
		query.order("-timestamp");
		// Descending order makes get() return the newest matching reading, or null when the unit
		// has none.
		return query.get();
	}
	
	// Reaps antenna data older than a year
	public static void reapOldData() {
		// 31536000000 ms is 365 × 86,400,000, i.e. 365 days with no leap-day adjustment.
		long reap_date = System.currentTimeMillis() - 31536000000L;
		// %tc renders the millisecond value as a full date-time.
		Log.info(LOG_ID, "Reaping Antenna Data older than %tc", reap_date);
		Query<AntennaData> q = SolarNetServer.getMorphiaDS().createQuery(AntennaData.class).filter("timestamp <", reap_date);
		SolarNetServer.getMorphiaDS().delete(q);
		
	}
}
