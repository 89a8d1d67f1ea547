package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.WriteResult;
import com.seltanex.info.Log;
import com.seltanex.util.GpsPosition;

import java.util.ArrayList;
import java.util.Collections;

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
	@Index(fields={@Field("unitID"),@Field("channel"),@Field(value="initialTime",type=IndexType.DESC)})
})
public final class UnitPositionDatum 
{
	// Empty array passed to toArray only to give the result its element type.
	public static final UnitPositionDatum[] NULL_ARRAY =
		new UnitPositionDatum[]{};

	@Id
	ObjectId id;

	String unitID;
	
	/** 0 == onboard, 1 == Solartrak */
	public static final int CHANNEL_ONBOARD = 0;
	public static final int CHANNEL_SOLARTRAK = 1;
	/** The channel this position was intended to be used on. */
	int channel = CHANNEL_ONBOARD;
	
	long initialTime;
	
	GpsPosition position;
	
	public UnitPositionDatum() {
	}

	public UnitPositionDatum(String id, long time, GpsPosition pos, int channel)
	{
		this.unitID = id;
		this.initialTime = time;
		this.position = pos;
		this.channel = channel;
	}
	
	public void save()
	{
		// W2 waits until two replica set members acknowledge the write.
		SolarNetServer.getMorphiaDS().save(this, WriteConcern.W2);
	}

	private static final String LOG_ID = "UnitPositionDatum";
	
	/**
	 * Pull in up to <code>count</code> positions from the short term storage.
	 * 
	 * @param unitID
	 *            The unit's id, represented by a String.
	 * @param channel
	 *            A number uniquely identifying the channel to search for unit
	 *            positions on.
	 * @param count
	 *            The greatest number of positions to return.
	 * @return An array of the GPS fixes (which may be empty). The order
	 *         is oldest first.
	 */
	public static GpsPosition[] getRecentPositions(String unitID,
			int channel, int count)
	{
		ArrayList<GpsPosition> ret = new ArrayList<GpsPosition>();
		
		Query<UnitPositionDatum> q = SolarNetServer.getMorphiaDS()
				.createQuery(UnitPositionDatum.class);
		q.useReadPreference(ReadPreference.primary());
		q.filter("unitID", unitID);
		q.filter("channel", channel);
		q.order("-initialTime");
		// Sorting newest first before the limit keeps the latest count fixes. The reverse below
		// then gives oldest first. A count of 0 means no limit in MongoDB.
		q.limit(count);

		// Descend our result set (which is, on the whole, ordered newest first)
		// and (later) reverse it.
		for (UnitPositionDatum r : q.fetch())
		{
			ret.add(r.position);
		}
		Collections.reverse(ret);

		// A lat or lon below -500 is a placeholder rather than a real fix, so
		// such positions are marked as having no lock.
		for (GpsPosition p : ret)
		{
			// Only fixes that claim a lock are changed, and the coordinates are left as they are.
			// The change is made to the returned objects and is not saved.
			if ((p.lat < -500 || p.lon < -500) && p.lockQuality >= 1)
			{
				p.lockQuality = 0;
			}
		}

		return ret.toArray(GpsPosition.NULL_ARRAY);
	}
	
	/** 30 days */
	private final static long SHORT_TERM_POSITION_EXPIRATION = 1000l * 60l * 60l * 24l * 30l;

	/**
	 * Deletes the short term unit positions that started before a certain
	 * cutoff.
	 */
	public static void reapOldPositions()
	{
		long cutoff = System.currentTimeMillis()
				- SHORT_TERM_POSITION_EXPIRATION;
		
		Log.info(LOG_ID, "Reaping short term unit position data older than %tc", cutoff);
		
		Query<UnitPositionDatum> query = SolarNetServer.getMorphiaDS()
				.createQuery(UnitPositionDatum.class);
		// Deletes by age alone, across all units and channels.
		query.filter("initialTime <", cutoff);
		WriteResult ret = SolarNetServer.getMorphiaDS().delete(query);
		
		// getN is the number of deleted documents.
		Log.info(LOG_ID, "Done reaping short term unit position data. (deleted %d objects)", ret.getN());
	}

}
