package com.seltanex.solarnet;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.info.Log;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.Utilities;

import java.util.ArrayList;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.PostLoad;
import org.mongodb.morphia.annotations.PrePersist;

/**
 * Persisted base for assets; subclasses add behaviour through childPrePersist and childPostLoad
 * instead of overriding the lifecycle methods.
 */
public abstract class AssetInfo
{

	static public final String LOG_ID = "AssetInfo";

	/*
	 * Persisted fields.
	 */
	public String organizationID; // The asset belongs to this organization

	public boolean active;
	public boolean deleted; // logically deleted by user

	public String name; // Unique Identifier
	public String description; // user supplied description.

	@Indexed
	public String address; // connection address of the asset
	public String connectionType;
	public String password;
	public ArrayList<String> possiblePasswords = new ArrayList<String>();

	public ObjectId assetDataID;

	// Fixed Location
	public boolean fixedLocation = false; // map location does not override
											// position
	public GpsPosition locationOverride; // off pole location info

	// specifics
	@Indexed
	public String solarcommID; // The ID used get information from the asset
							// logistics service.

	@Indexed
	public String factorySerialNumber; // The serial number of the asset as
										// assigned by the factory

	public String wan_state;

	public String ntcipTransportType;
	
	public String manufacturer;
	public String model;
	public String version;
	
	public String signType;
	
	public String mockUnitType;

	// Service life.
	public long initializationDate = System.currentTimeMillis(); // used as
																	// default
																	// service
																	// date
	public long serviceRenewalDate = System.currentTimeMillis();
	/**
	 * 1000L makes the product long: 5 * 365 days = 157,680,000,000 ms, which would overflow int
	 * arithmetic.
	 */
	public long servicePeriod = 1000L * 60 * 60 * 24 * 365 * 5; // By default,
																// every unit
																// has 5 years.

	@Deprecated public ObjectId connectionDataID;

	/**
	 * Runs before every Morphia save; service dates are only filled in for assets with a non-empty
	 * solarcommID, and zero or negative values count as missing.
	 */
	@PrePersist
	public void prePersist()
	{
		// make sure that the servicePeriod dates exist too...
		if (solarcommID != null && !"".equals(solarcommID))
		{
			if (initializationDate <= 0)
				initializationDate = System.currentTimeMillis();

			// Renewal defaults to the (possibly just set) initialization date, so the
			// initialization check must come first.
			if (serviceRenewalDate <= 0)
				serviceRenewalDate = initializationDate;

			if (servicePeriod <= 0)
				servicePeriod = 1000L * 60 * 60 * 24 * 365 * 5;
		}
		
		childPrePersist(); // Subclasses can tack on behavior.
	}
	
	protected void childPrePersist()
	{ }

	/**
	 * This is a good place to ensure that migrated data still conforms to the
	 * new structures.
	 */
	@PostLoad
	public void postLoad()
	{
		boolean changed = false;
		
		// Runs before the fix-ups below, so subclasses see the values as loaded.
		childPostLoad(); // Subclasses can tack on behavior.

		if (solarcommID != null && !"".equals(solarcommID))
		{
			if (initializationDate <= 0)
			{
				changed = true;
				initializationDate = System.currentTimeMillis();
			}

			if (serviceRenewalDate <= 0)
			{
				changed = true;
				serviceRenewalDate = initializationDate;
			}

			if (servicePeriod <= 0)
			{
				changed = true;
				servicePeriod = 1000L * 60 * 60 * 24 * 365 * 5;
			}

		}

		// Fix up an organization ID that someone got wrong
		if ("SolarTech".equals(organizationID))
		{
			Log.info("ASSET", "Correcting organization ID of %s", name);
			changed = true;
			organizationID = SolarNetServer.getSolarTechOrganization().id.toString();
		}

		// Saves only when something was corrected, so ordinary loads don't write back; the save
		// runs prePersist again.
		if (changed)
		{
			Log.info("ASSET", "Correcting data on %s (%s)", name, solarcommID);
			save();
		}
	}
	
	/**
	 * Subclasses can implement behavior resembling the traditional Java post-contruction method.
	 */
	protected void childPostLoad()
	{ }

	/**
	 * Guarantee that non-compulsory data structures aren't null. Subclasses can implement their own methods of guarantees
	 * for their own particular structures.
	 */
	public void ensureDependentDataStructures()
	{
		ensureAssetDataExists();
	}

	protected void ensureAssetDataExists()
	{
		// Any failure is logged and swallowed; when assetDataID is still null the next call tries
		// again.
		try {
			if(assetDataID==null){
				AssetData assetData = new AssetData();
				assetData.save();
				// The id is only set once the AssetData has been saved, which is why the save
				// comes first.
				assetDataID = assetData.id;
				this.save();
			}
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, ex);
		}
	}
	
	public void save()
	{
		// Locks the instance so save and copyInto never run at the same time on one asset.
		synchronized (this)
		{
			Log.info(LOG_ID, "Saving %s (caller == %s)", this, Utilities.getCallerCodeLocation());
			SolarNetServer.getMorphiaDS().save(this);
		}
	}

	public void copyInto(UnitData d)
	{
		synchronized (this)
		{
			d.id = this.name;
			d.description = this.description;
			d.active = this.active;
			d.deleted = this.deleted;
			d.connectionType = this.connectionType;
			d.connectionAddress = this.address;
			d.password = this.password;
			d.fixedLocation = this.fixedLocation;
			// -50000 marks "no override"; it lies outside latitude (±90) and longitude (±180)
			// ranges, so it can't be mistaken for a real position.
			d.latitudeOverride = this.locationOverride != null ? this.locationOverride.lat : -50000;
			d.longitudeOverride = this.locationOverride != null ? this.locationOverride.lon : -50000;
			d.solarcommID = this.solarcommID;
			d.factorySerialNumber = this.factorySerialNumber;
			
			d.ntcipTransportType = this.ntcipTransportType;
			
			d.mockUnitType = this.mockUnitType;
			
			d.manufacturer = this.manufacturer;
			d.model = this.model;
			d.version = this.version;

			d.initializationDate = this.initializationDate;
			d.serviceRenewalDate = this.serviceRenewalDate;
			d.servicePeriod = this.servicePeriod;

			d.wan_state = wan_state;
		}
	}

}
