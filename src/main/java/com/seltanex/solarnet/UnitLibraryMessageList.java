/*
 * Stores the last received message list for each pair of unit and library, indexed by unitID alone
 * and by unitID with library. storeMessageList creates or replaces the list for a pair, reusing
 * the document it finds. addMessageToList and removeMessageFromList edit an existing list in place
 * and save only when it changed. clearMessageLists deletes every list belonging to a unit.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;

import java.util.ArrayList;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored=true)
@Indexes({
    @Index(fields = @Field("unitID"))
    ,@Index(fields = { @Field("unitID"), @Field("library") })
})
public final class UnitLibraryMessageList
{
    @Id
    ObjectId id;    

    public ObjectId unitID;

    public String library; /* System Message Library Name */
    
    public ArrayList<String> messages; /* Last received list of messages that are in a Library on a certain Unit. */
    
    public void save()
    {
	SolarNetServer.getMorphiaDS().save( this );
    }

    // Both filters must match, so the lookup fits the unitID-plus-library index. Returns null when
    // the unit has no list for that library.
    public static UnitLibraryMessageList getUnitLibraryMessageList( ObjectId unitID, String library )
    {
	Query<UnitLibraryMessageList> query = SolarNetServer.getMorphiaDS().createQuery( UnitLibraryMessageList.class );
	query.useReadPreference( ReadPreference.primary() );
	query.filter( "unitID = ", unitID );
	query.filter( "library =", library );
	return query.get();
    }
    
    public static ArrayList<String> getList( ObjectId unitID, String library )
    {
	UnitLibraryMessageList r = getUnitLibraryMessageList( unitID, library );

	if ( r != null )
	    return r.messages;

	return null;
    }

    // Does nothing if no list has been stored for this pair or its messages are null, so
    // storeMessageList must run first. A message already in the list is not added twice.
    public static void addMessageToList( ObjectId unitID, String library, String message )
    {
	UnitLibraryMessageList r = getUnitLibraryMessageList( unitID, library );

	if ( r == null ) return;

	if ( r.messages != null && !r.messages.contains( message ) )
	{
	    r.messages.add( message );
	    r.save();
	}
    }

    public static void removeMessageFromList( ObjectId unitID, String library, String message )
    {
	UnitLibraryMessageList r = getUnitLibraryMessageList( unitID, library );

	if ( r == null ) return;

	if ( r.messages != null && r.messages.contains( message ) )
	{
	    r.messages.remove( message );
	    r.save();
	}
    }    

    public static void storeMessageList( ObjectId unitID, String library, ArrayList<String>messages )
    {
	UnitLibraryMessageList r = getUnitLibraryMessageList( unitID, library );
	if ( r == null )
	{
	    r = new UnitLibraryMessageList();
	    r.unitID = unitID;
	    r.library = library;
	}
	
	r.messages = messages;
	r.save();	 
    }

    // Removes the lists for all of the unit's libraries in one delete rather than one library at a
    // time.
    public static void clearMessageLists( ObjectId unitID )
    {
	Query<UnitLibraryMessageList> query = SolarNetServer.getMorphiaDS().createQuery( UnitLibraryMessageList.class );
	query.useReadPreference( ReadPreference.primary() );
	query.filter( "unitID = ", unitID );
	SolarNetServer.getMorphiaDS().delete( query );
    }
}
