package com.seltanex.commandcenter;

import com.seltanex.util.GpsPosition;

/**
 * A unit record as the server's database backs it up to JSON; read with Gson when a unit is
 * reloaded from an on-disk backup. Field names follow the stored document.
 */
public class BackupUnitInfo
{
	public String _id;
	public String organizationID;
	public String name;
	public String connectionType;
	public String address;
	public String password;
	public String description;
	public boolean active;
	public boolean deleted;
	public boolean fixedLocation;
	public String solarcommID;
	public String factorySerialNumber;
	public GpsPosition locationOverride;
	public String ntcipTransportType;
	public String mockUnitType;
	public String manufacturer;
	public String model;
	public String version;
	public long initializationDate;
	public long serviceRenewalDate;
	public long servicePeriod;
	public String messageBoardType;
}
