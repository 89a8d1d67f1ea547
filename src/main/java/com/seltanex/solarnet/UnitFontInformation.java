package com.seltanex.solarnet;

import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored=true)
public class UnitFontInformation
{
    @Id public ObjectId id; /* Mongo will fill this in */

    @Indexed
    public ObjectId unitID; /* The SolarNet ID of the Unit this UnitFontInformation is for. */

    public byte[] fontsDigest; /* Digest of Unit's fonts at last communication. */

    public ArrayList<FontDescriptionBlock> fonts = new ArrayList<FontDescriptionBlock>(); /* Array of FontDescriptionBlock */
    
    public int fontSetId = 1; /* The ID of the font set this unit is running */

    public static UnitFontInformation getFontInformation( ObjectId unit )
    {
	Query<UnitFontInformation> query = SolarNetServer.getMorphiaDS().createQuery( UnitFontInformation.class );
	query.filter( "unitID =", unit );
	// Returns null when no record exists for this unit.
	UnitFontInformation ufi = query.get();

	return ufi;
    }

    public void save()
    {
	// Serializes concurrent saves of this one object; field changes made elsewhere are not guarded
	// by this lock.
	synchronized ( this )
	{
	    SolarNetServer.getMorphiaDS().save( this );
	}
    }

    @Override
    public boolean equals( Object o )
    {
	if ( o == null || !( o instanceof UnitFontInformation ) )
	    return false;
	UnitFontInformation ufi = (UnitFontInformation) o;
	
	// The Mongo id is not compared, so a stored copy equals a freshly built one with the same
	// content. Arrays.equals compares digests by content and treats two nulls as equal.
	return 
	    Utilities.safeEquals( this.unitID, ufi.unitID )
	    && Arrays.equals( this.fontsDigest, ufi.fontsDigest )
	    && Utilities.safeEquals( this.fonts, ufi.fonts )
	    && this.fontSetId == ufi.fontSetId;
    }
}
