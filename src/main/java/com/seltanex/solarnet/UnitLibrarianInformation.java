/*
 * Persists, for each unit, the librarian revision, the unit's Runtime unique ID and its list of
 * message libraries, in the document found by unitID. Every static helper first fetches that
 * document from the primary. The setters create the document on first use, while addLibrary,
 * removeLibrary and reset do nothing when it does not exist, so a setter must run first. The
 * getters turn a missing document into -1, or into null for libraries.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;

import java.util.ArrayList;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored=true)
public class UnitLibrarianInformation
{
    @Id public ObjectId id; /* Mongo will fill this in */

    @Indexed
    public ObjectId unitID; /* The SolarNet ID of the Unit this UnitLibrarianInformation is for.  */

    /**
     * -1 means not yet known. getLibrarianUniqueID also returns -1 when no document exists, so
     * callers cannot tell those two cases apart.
     */
    public long unitUniqueID = -1; /* The Unique ID in Runtime, or -1 if not yet known */

    public long revision = -1; /* Revision of the librarian data the Unit is running. */
    
    ArrayList<String> libraries = new ArrayList<String>(); /* Message Libraries the Unit is running. */

    public void save()
    {
	SolarNetServer.getMorphiaDS().save( this );
    }

    public static UnitLibrarianInformation getUnitLibrarianInformation( ObjectId unitID )
    {
	Query<UnitLibrarianInformation> query = SolarNetServer.getMorphiaDS().createQuery( UnitLibrarianInformation.class );
	query.useReadPreference( ReadPreference.primary() );
	query.filter( "unitID =", unitID );
	return query.get();
    }

    public static long getLibrarianRevision( ObjectId unitID )
    {
	UnitLibrarianInformation l = getUnitLibrarianInformation( unitID );

	if ( l == null )
	    return -1;
	else
	    return l.revision;
    }

    public static void setLibrarianRevision( ObjectId unitID, long revision )
    {
	UnitLibrarianInformation l = getUnitLibrarianInformation( unitID );

	if ( l == null )
	{
	    l = new UnitLibrarianInformation();
	    l.unitID = unitID;
	}

	l.revision = revision;
	l.save();
    }

    public static long getLibrarianUniqueID( ObjectId unitID )
    {
	UnitLibrarianInformation l = getUnitLibrarianInformation( unitID );

	if ( l == null )
	    return -1;
	else
	    return l.unitUniqueID;
    }

    /**
     * The parameter named revision is stored as the unit's unique ID, not as the revision.
     */
    public static void setLibrarianUniqueID( ObjectId unitID, long revision )
    {
	UnitLibrarianInformation l = getUnitLibrarianInformation( unitID );

	if ( l == null )
	{
	    l = new UnitLibrarianInformation();
	    l.unitID = unitID;
	}

	l.unitUniqueID = revision;
	l.save();
    }
    
    public static ArrayList<String> getLibraries( ObjectId unitID )
    {
	UnitLibrarianInformation l = getUnitLibrarianInformation( unitID );

	if ( l == null )
	    return null;
	else
	    return l.libraries;
    }

    public static void setLibraries( ObjectId unitID, ArrayList<String> libraries )
    {
	UnitLibrarianInformation l = getUnitLibrarianInformation( unitID );

	if ( l == null )
	{
	    l = new UnitLibrarianInformation();
	    l.unitID = unitID;
	}

	l.libraries = libraries;
	l.save();
    }

    public static void addLibrary( ObjectId unitID, String library )
    {
	UnitLibrarianInformation l = getUnitLibrarianInformation( unitID );

	if ( l == null ) return;

	// A null list, such as the one reset leaves behind, is not recreated here. The add is skipped
	// until setLibraries stores a list. A library already present is not added again, and nothing
	// is saved when the list is unchanged.
	if ( l.libraries != null && !l.libraries.contains( library ) )
	{
	    l.libraries.add( library );
	    l.save();
	}
    }

    public static void removeLibrary( ObjectId unitID, String library )
    {
	UnitLibrarianInformation l = getUnitLibrarianInformation( unitID );

	if ( l == null ) return;

	if ( l.libraries != null && l.libraries.contains( library ) )
	{
	    l.libraries.remove( library );
	    l.save();
	}
    }
    
    /**
     * Sets revision to -1 and libraries to null but keeps unitUniqueID. After this, getLibraries
     * returns null and addLibrary and removeLibrary do nothing.
     */
    public static void reset( ObjectId unitID )
    {	
	UnitLibrarianInformation l = getUnitLibrarianInformation( unitID );
	if ( l == null )
	    return;
	l.revision = -1;
	l.libraries = null;   
	l.save();
    }
    
}
