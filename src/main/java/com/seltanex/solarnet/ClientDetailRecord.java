/*
 * Records one snapshot of what a client reports about itself: operating system, Java runtime,
 * launcher and command-center versions, user, organization and locale. The values are copied from
 * a MsgClientDetails and saved through Morphia. An expiry index on date removes each record
 * 2592000 seconds later, which is 30 × 86400 seconds, or 30 days.
 */
package com.seltanex.solarnet;

import com.seltanex.protocols.carrier.MsgClientDetails;

import java.util.Date;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.IndexOptions;
import org.mongodb.morphia.annotations.Indexed;

@Entity(noClassnameStored = true)
class ClientDetailRecord {
	/**
	 * Assigned by Morphia on the first save, so each new record becomes a separate document.
	 */
	@Id
	private ObjectId id;

	// A date, because the expiry index removes a record only by a date field.
	@Indexed(options=@IndexOptions(expireAfterSeconds=2592000)) // Expires after 30 days
	public final Date date;
	public final String os;
	public final String osVersion;
	public final String osArchitecture;
	public final String jreName;
	public final String jreVersion;
	public final String jreVMName;
	public final String jreVMVersion;
	public final String launcherVersion;
	public final String commandCenterMode;
	public final String commandCenterVersion;
	public final String user;
	public final String userOrganization;
	public final String userTimezone;
	public final String userLanguage;
	public final String userCountry;
	
	/**
	 * Morphia needs a no-argument constructor to build instances when reading. The fields are then
	 * filled from the stored document.
	 */
	public ClientDetailRecord() {
		this(new MsgClientDetails());
	}

	public ClientDetailRecord(MsgClientDetails details) {
		// Server receive time, not a time sent by the client.
		date = new Date();
		os = details.getOs();
		osVersion = details.getOsVersion();
		osArchitecture = details.getOsArchitecture();
		jreName = details.getJreName();
		jreVersion = details.getJreVersion();
		jreVMName = details.getJreVMName();
		jreVMVersion = details.getJreVMVersion();
		launcherVersion = details.getLauncherVersion();
		commandCenterMode = details.getCommandCenterMode();
		commandCenterVersion = details.getCommandCenterVersion();
		user = details.getUser();
		userOrganization = details.getUserOrganization();
		userTimezone = details.getUserTimezone();
		userLanguage = details.getUserLanguage();
		userCountry = details.getUserCountry();
	}


	public void save() {
		SolarNetServer.getMorphiaDS().save(this);
	}
}
