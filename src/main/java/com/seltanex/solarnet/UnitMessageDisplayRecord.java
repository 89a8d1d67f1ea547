package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.utils.IndexType;

/**
 * Represents a record that a message was displayed on a unit.
 */
@Entity(noClassnameStored=true)
@Indexes({
	@Index(fields={@Field("unitID"),@Field("displayPanelIndex"),@Field(value="date",type=IndexType.ASC)})
})
public final class UnitMessageDisplayRecord
{
	public static final String LOG_ID = "UnitMessageDisplayRecord";

	@Id
	ObjectId id;
	
	/**
	 * Log events more verbosely.
	 */
	public static boolean debug = false; 
	
	/** The id of the unit that displayed a message. */
	public ObjectId unitID;
	
	/**
	 * The index of the display panel that the message was displayed by.
	 */
	public int displayPanelIndex;

	/** The time the message was displayed. */
	public long date;
	
	/** The message that was displayed. */
	public Sequence message;
	
	public static UnitMessageDisplayRecord getMostRecentRecord(ObjectId unitID, int displayPanelIndex)
	{
		Query<UnitMessageDisplayRecord> query = SolarNetServer.getMorphiaDS().createQuery(UnitMessageDisplayRecord.class);
		query.useReadPreference(ReadPreference.primary());
		query.filter("unitID =", unitID);
		query.filter("displayPanelIndex =", displayPanelIndex);
		// Newest first, limited to one. The compound index covers both the filter and this sort.
		query.order("-date");
		query.limit(1);
		
		return query.get();
	}

	// A record is added only when the message differs from the last one recorded for that panel,
	// so repeated reports of one message make no new rows. Any failure, including an Error, is
	// logged and swallowed, so the caller never sees it.
	public static void recordDisplayingMessage(ObjectId unitID, int panelIndex, Sequence message) 
	{
		try
		{
			UnitMessageDisplayRecord recent = getMostRecentRecord(unitID, panelIndex);
			
			if (recent != null)
			{
				if (message.equals(recent.message))
				{
					if (debug)   Log.info(LOG_ID, "Not saving the message because we've already got it.");
					return;
				}
			}
			
			
			UnitMessageDisplayRecord m = new UnitMessageDisplayRecord();
			m.unitID = unitID;
			m.displayPanelIndex = panelIndex;
			// The time recorded is when this call runs.
			m.date = System.currentTimeMillis();
			m.message = message;
			
			m.save();
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, "ERROR! recordDisplayingMessage(%s, %d, %s)", unitID, panelIndex, message);
			Log.error(LOG_ID, ex);
		}
	}
	
	public void save()
	{
		SolarNetServer.getMorphiaDS().save(this);
	}
	
}
