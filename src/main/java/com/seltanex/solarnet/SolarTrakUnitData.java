package com.seltanex.solarnet;

import com.mongodb.ReadPreference;

import java.util.ArrayList;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

/**
 * Runtime values for a unit, stored under the same _id as its SolarTrakUnitInfo, so saving them
 * never rewrites the info document.
 */
@Entity(noClassnameStored=true)
public class SolarTrakUnitData
{
	@Id
	public String id; // This is the mongo ID of the SolarTrakUnitInfo.  They're 1 to 1.
	public double engineHours = -1; /* The number of hours the vehicle's engine has been running, if known */
	public ArrayList<String> statuses = new ArrayList<String>();
	
	/**
	 * Saves this object to the database.
	 */
	public void save()
	{
		SolarNetServer.getMorphiaDS().save( this );
	}
	
	/**
	 * Look up a SolarTrakUnitData object in the database based on the MongoID given.
	 */
	public static SolarTrakUnitData get( String _id )
	{
		Query<SolarTrakUnitData> query = SolarNetServer.getMorphiaDS().createQuery( SolarTrakUnitData.class );
		query.useReadPreference( ReadPreference.primary() );
		query.filter("_id =", _id );
		// Returns null when no record has this id.
		return query.get();
	}
}
