package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;

/**
 * One reading from a SmartZone sensor, stored in its subclass's own collection.
 */
public abstract class ItsSensorReading
{
	public static final ItsSensorReading[] NULL_ARRAY = new ItsSensorReading[0];

	@Id
	public ObjectId id;

	/** When the reading was taken, in milliseconds since 1970. */
	@Indexed
	public long date;

	public void save()
	{
		SolarNetServer.getMorphiaDS().save(this);
	}
}
