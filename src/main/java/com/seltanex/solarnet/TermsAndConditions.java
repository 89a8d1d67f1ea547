/*
 * Keeps each published version of the terms as its own document, in two separate streams chosen by
 * the smartzone flag. setTerms always inserts a new version stamped with the current time and
 * never overwrites an older one. getLatest returns the newest version for one stream.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored=true)
public class TermsAndConditions
{
    @Id
    ObjectId id;    
    
    @Indexed
    public long publicationDate;

    public String terms;
    
    public boolean smartzone = false;
    
    public static TermsAndConditions getLatest(boolean smartzone)
    {
	Query<TermsAndConditions> q = SolarNetServer.getMorphiaDS().createQuery(TermsAndConditions.class);
	q.filter("smartzone =", smartzone);
	q.order( "-publicationDate" ); /* sort newest documents to the front */
	q.useReadPreference( ReadPreference.nearest() );
	// After the descending sort, a limit of one leaves only the newest version. get returns null
	// when no version exists for that flag.
	q.limit(1);
	return q.get();
    }
    
    public static void setTerms(String newTerms, boolean smartzone)
    {
	TermsAndConditions published = new TermsAndConditions();
	published.publicationDate = System.currentTimeMillis();
	published.terms = newTerms;
	published.smartzone = smartzone;
	SolarNetServer.getMorphiaDS().save( published );
    }
}
