/*
 * Stores time-stamped GPS positions per unit id and reads them back newest first. getPos returns
 * the single newest record, or an unsaved placeholder, and getPositionHistory returns several
 * records. equals treats two positions as the same when unit id, time and position all match.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.Utilities;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.utils.IndexType;

/**
 * Associates a unit's Id with a position. 
 */
@Entity(noClassnameStored=true)
@Indexes({
	// The descending time part matches the "-initialTime" sort used by both lookups.
	@Index(fields={@Field("unitID"),@Field(value="initialTime",type=IndexType.DESC)})
})
public final class UnitPosition 
{
	// Passed to toArray; because its length is zero, toArray allocates a new array sized to the
	// result list.
	public static final UnitPosition[] NULL_ARRAY = new UnitPosition[]{};

	@Id
	ObjectId id;

	public String unitID;

	long initialTime;
	
	public GpsPosition position;
	
	public UnitPosition() {
	}

	public UnitPosition(String id, long time, GpsPosition pos)
	{
		this.unitID = id;
		this.initialTime = time;
		this.position = pos;
	}
	
	// Returns the newest stored record for the unit id. When nothing is found, a new unsaved record with
	// only unitID set is returned, so the result is never null.
	public static UnitPosition getPos(String unitID)
	{
		Query<UnitPosition> query = SolarNetServer.getMorphiaDS().createQuery(UnitPosition.class);
		query.useReadPreference(ReadPreference.primary());
		query.filter("unitID =", unitID);
		query.order("-initialTime");
		UnitPosition pos = query.get();
		
		if (pos == null)
		{
			pos = new UnitPosition();
			pos.unitID = unitID;
		}
		
		return pos;
	}
	
	public static UnitPosition[] getPositionHistory(String unitID, int limit)
	{
		Query<UnitPosition> query = SolarNetServer.getMorphiaDS().createQuery(UnitPosition.class).filter("unitID = ", unitID); 
		query.order("-initialTime");
		
		// A limit of zero or less returns the whole history; a limit of 5 returns at most the 5
		// newest records.
		if (limit > 0)
			query.limit(limit);
		
		return query.asList().toArray(NULL_ARRAY);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof UnitPosition))
			return false;
		
		UnitPosition upos = (UnitPosition)o;
		return Utilities.safeEquals(unitID, upos.unitID) && initialTime == upos.initialTime && Utilities.safeEquals(position, upos.position);
	}
}
