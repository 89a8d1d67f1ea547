/*
 * Caches the latest message seen for each combination of unit id, library and message title in
 * MongoDB through Morphia. A null library is turned into the empty string by every method that
 * takes one, so callers that pass null and callers that pass "" share the same records. putMessage
 * looks up the existing record by title and skips the write when the stored message is equal;
 * otherwise it overwrites that record or creates one. Every query reads from the primary, so reads
 * see writes the primary has already acknowledged.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.formats.Sequence;

import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored=true)
@Indexes({
	// Serves getMessages, which filters on unit and library only; the second index adds name for
	// the single-record lookups in getCacheRecord and removeMessage.
	@Index(fields={@Field("unitID"),@Field("library")}),
	@Index(fields={@Field("unitID"),@Field("library"),@Field("name")})
})
public final class UnitMessageCacheRecord
{
	@Id
	ObjectId id;
	
	// Lets clearCache find all of a unit's records across every library.
	@Indexed
	public ObjectId unitID;
	
	public String library;
	
	public String name;
	
	public Sequence message;
	
	public UnitMessageCacheRecord()
	{
		super();
	}
	
	public void save()
	{
		SolarNetServer.getMorphiaDS().save(this);
	}
	
	public static void putMessage(ObjectId unitID, String library, Sequence message)
	{
		if (library == null)
		{
			library = "";
		}
		
		String name = message.getTitle();
		
		// Reusing the found record keeps its id, so the save below replaces that document instead
		// of adding a second one with the same unit, library and title.
		UnitMessageCacheRecord r = getCacheRecord(unitID, library, name);
		
		// The equality check runs only when a record exists and holds a message; a record whose
		// message is null is always overwritten.
		if (r != null && r.message != null)
		{
			if (r.message.equals(message))
			{
				// Don't record this message, because we already have it.
				return;
			}
		}
		
		if (r == null)
		{
			r = new UnitMessageCacheRecord();
		}
		
		r.unitID = unitID;
		r.library = library;
		r.name = name;
		r.message = message;
		
		r.save();
	}
	
	public static void removeMessage(ObjectId unitID, String library, String title)
	{
		if (library == null)
		{
			library = "";
		}

		Query<UnitMessageCacheRecord> query = SolarNetServer.getMorphiaDS().createQuery(UnitMessageCacheRecord.class);
		query.useReadPreference(ReadPreference.primary());
		query.filter("unitID =", unitID);
		query.filter("library =", library);
		query.filter("name =", title);
		
		// Deletes every document matching all three fields, not just the first one.
		SolarNetServer.getMorphiaDS().delete(query);
	}
	
	public static UnitMessageCacheRecord getCacheRecord(ObjectId unitID, String library, String title)
	{
		if (library == null)
		{
			library = "";
		}
		
		Query<UnitMessageCacheRecord> query = SolarNetServer.getMorphiaDS().createQuery(UnitMessageCacheRecord.class);
		query.useReadPreference(ReadPreference.primary());
		query.filter("unitID =", unitID);
		query.filter("library =", library);
		query.filter("name =", title);
		
		// Returns the first match, or null when the unit has no record with this library and
		// title.
		return query.get();
	}
	
	public static Sequence getMessage(ObjectId unitID, String library, String title)
	{
		UnitMessageCacheRecord m = getCacheRecord(unitID, library, title);
		
		// Also returns null when a record exists but its stored message is null.
		if (m != null)
			return m.message;
		else
			return null;
	}
	
	public static List<UnitMessageCacheRecord> getMessages(ObjectId unitID, String library)
	{
		if (library == null)
		{
			library = "";
		}
		
		Query<UnitMessageCacheRecord> query = SolarNetServer.getMorphiaDS().createQuery(UnitMessageCacheRecord.class);
		query.useReadPreference(ReadPreference.primary());
		query.filter("unitID =", unitID);
		query.filter("library =", library);
		
		return query.asList();
	}
	
	public static void clearCache(ObjectId unitID)
	{
		Query<UnitMessageCacheRecord> query = SolarNetServer.getMorphiaDS().createQuery(UnitMessageCacheRecord.class);
		query.useReadPreference(ReadPreference.primary());
		// No library filter, so this removes the unit's records in every library, including the
		// empty-string one.
		query.filter("unitID =", unitID);
		
		SolarNetServer.getMorphiaDS().delete(query);
	}
}
