package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Property;
import org.mongodb.morphia.query.Query;

/**
 * The traffic statistics record of a unit.
 */
@Entity(noClassnameStored = true)
public class UnitTrafficData
{
	@Id
	String id;

	/** The date these statistics pertain to. */
	@Property("d")
	public long date;

	/**
	 * Saves with a write concern of two acknowledging members.
	 */
	public void save()
	{
		SolarNetServer.getMorphiaDS().save(this, WriteConcern.W2);
	}

	/**
	 * With primary true the latest write is seen. Otherwise the nearest member is read, and it may
	 * lag behind.
	 */
	public static UnitTrafficData getTrafficData(String unitID, boolean primary)
	{
		Query<UnitTrafficData> query = SolarNetServer.getMorphiaDS()
				.createQuery(UnitTrafficData.class);
		query.useReadPreference(
				primary ? ReadPreference.primary() : ReadPreference.nearest());
		query.filter("_id =", unitID);

		return query.get();
	}
}
