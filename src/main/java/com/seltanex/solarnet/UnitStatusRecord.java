/*
 * Keeps a per-unit history of status text and severity, adding a record only when either differs
 * from the unit's newest one. recordStatus reads the newest record through getMostRecentRecord and
 * then decides whether to save a new one.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.utils.IndexType;

/**
 * A record of a sign's state of being at a given point in time.
 *
 */
@Entity(noClassnameStored = true)
@Indexes(
{
	@Index(fields =
	{ @Field("unitID"), @Field(value = "date", type = IndexType.DESC) })
})
public class UnitStatusRecord
{
	@Id
	ObjectId id;

	public String unitID;

	public long date;

	public String status;

	public int severity;

	public void save()
	{
		SolarNetServer.getMorphiaDS().save(this, WriteConcern.ACKNOWLEDGED);
	}

	public static UnitStatusRecord getMostRecentRecord(String unitID)
	{
		Query<UnitStatusRecord> query = SolarNetServer.getMorphiaDS()
				.createQuery(UnitStatusRecord.class);
		query.useReadPreference(ReadPreference.primary());
		query.filter("unitID =", unitID);
		// The newest record comes first; this matches the unit plus descending date index.
		query.order("-date");
		query.limit(1);

		return query.get();
	}

	public static boolean recordStatus(String unitID, String status, int severity)
	{
		UnitStatusRecord l = getMostRecentRecord(unitID);
		// For example, after ("OK", 0) is stored, another ("OK", 0) returns false and nothing is
		// written, while ("OK", 1) adds a new record.
		if (l != null && status.equals(l.status) && l.severity == severity)
			return false;

		UnitStatusRecord r = new UnitStatusRecord();
		r.unitID = unitID;
		r.date = System.currentTimeMillis();
		r.status = status;
		r.severity = severity;
		r.save();

		// True means a new record was written.
		return true;
	}
}
