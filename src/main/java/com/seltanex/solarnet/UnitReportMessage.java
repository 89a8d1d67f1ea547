/*
 * Holds a unit's account and connection settings in the "solarnet_unit" collection, keyed by
 * solarnetID. lastUpdatedTime is stamped on each save and indexed so units can be queried by when
 * they last changed.
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.PrePersist;

/** Reports information about a particular board */
@Entity(value="solarnet_unit", noClassnameStored=true)
public class UnitReportMessage
{
	@Id
	public String solarnetID;
	
	@Indexed
	public long lastUpdatedTime;
	
	public boolean deleted;
	
	public boolean active;
	
	public String organizationName;
	
	public String organizationID;
	
	public String unitID;
	
	public String unitName;
	
	public long initializationDate;
	
	public long serviceRenewalDate;
	
	public long servicePeriod;
	
	public String ntcipMode;
	
	public String connectionAddress;
	
	public String comment;
	
	public String communityString;
	
	@PrePersist
	public void prePersist() {
		lastUpdatedTime = System.currentTimeMillis();
	}
}
