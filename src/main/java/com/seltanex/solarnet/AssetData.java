/*
 * Holds a unit's power and position snapshot as a Morphia entity whose fields are stored under
 * short document keys. Instances are saved with a W2 write concern and reloaded by ObjectId from
 * the primary, so a load after save does not depend on a lagging replica.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.Utilities;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Property;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored=true)
public final class AssetData {

	@Id
	public ObjectId id;

	/**
	 * The short keys are the stored field names, so changing one leaves existing documents' values
	 * unmapped for that field.
	 */
	@Property("b")	public double batteryVoltage;
	@Property("a")	public double ampsConsumed;
	@Property("sv")	public double solarVoltage;
	@Property("sa")	public double solarAmperage;
	@Property("bt")	public long batteryVoltageTime;
	@Embedded("l")	public GpsPosition lastKnownGoodPosition;
	@Embedded("p")	public GpsPosition currentPosition;
	@Property("r")	public int projectedRuntime = -2290; // -2290 is a default impossible value

	public void save() {
		// W2 waits for acknowledgement from two replica set members before the call returns.
		SolarNetServer.getMorphiaDS().save(this, WriteConcern.W2);
	}

	public static AssetData get(ObjectId id) {
		Query<AssetData> query = (Query<AssetData>) SolarNetServer.getMorphiaDS().createQuery(AssetData.class);
		// Reading from the primary avoids getting a copy from a secondary that has not yet applied
		// a recent save.
		query.useReadPreference(ReadPreference.primary());
		query.filter("_id =", id);

		return query.get();
	}


	@Override
		public boolean equals(Object o) {
			if(o == null || !(o instanceof AssetData)) return false; 
			else {
				AssetData ad = (AssetData) o;
				// id is not compared, so two documents holding the same readings are equal;
				// doubles use ==, so a NaN field never matches, and positions go through
				// Utilities.safeEquals.
				return ((batteryVoltage == ad.batteryVoltage) && 
						(ampsConsumed == ad.ampsConsumed) && 
						(solarVoltage == ad.solarVoltage) && 
						(solarAmperage == ad.solarAmperage) && 
						(batteryVoltageTime == ad.batteryVoltageTime) && 
						(Utilities.safeEquals(lastKnownGoodPosition, ad.lastKnownGoodPosition)) && 
						(Utilities.safeEquals(currentPosition, ad.currentPosition)) && 
						(projectedRuntime == ad.projectedRuntime));
			}
		}

}
