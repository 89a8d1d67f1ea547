package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgSolarTrakUnitData;
import com.seltanex.util.GpsPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

/**
   The server side representation of a SolarTrak Unit.
 **/
public class SolarTrakUnit extends Asset
{
    private static final String LOG_ID = "SolarTrakUnit";

    SolarTrakUnitInfo unitInfo; /* Specific data for the SolarTrak. */

    public SolarTrakUnit( SolarTrakUnitInfo unit_info )
    {
	super( unit_info );
	// Kept alongside the superclass's copy so SolarTrak fields need no cast; reloadFromDisk must
	// replace both together.
	this.unitInfo = unit_info;
    }

    
    public SolarTrakUnitInfo getSolarTrakUnitUnfo()
    {
	return this.unitInfo;
    }

    
    /** This function is called to create a new unit in the system
	based on the connection parameters provided in the INTERCHANGE
	message.  This function will create a new SolarTrakUnitInfo
	object, initialize it, and store it in the database and then
	instantiate a new SolarTrakUnit based on it.
    **/
    public static SolarTrakUnit createUnit( InterchangeMessage msg )
    {
	// Find the appropriate Organization object.  If the organization is unrecognized, use SolarTech.
	Organization organization = SolarNetServer.getOrganizationByName( msg.command_center_organization );
	// An unknown Command Center organization is not an error: the unit is still created, under
	// SolarTech.
	if ( organization == null )
	{
	    Log.error( LOG_ID, "createUnit: Unable to find Command Center organization \"%s\". Putting it in SolarTech instead.", msg.command_center_organization );
	    organization = SolarNetServer.getSolarTechOrganization();
	}
	
	SolarTrakUnitInfo info = new SolarTrakUnitInfo();
	// The serial serves as both the Mongo id and the SolarComm ID, so all three runtime maps below
	// use the same key.
	info.id = msg.serial;
	info.name = msg.solartrak_name;
	info.solartrakName = msg.solartrak_name;
	info.description = "Serial Number "+msg.serial;
	info.address = msg.address;
	info.solarcommID = msg.serial;
	info.solartrakIconUrl = msg.solartrak_icon_url;
	info.solartrakHistoryUrl = msg.solartrak_history_url;
	info.organizationID = organization.id.toString();
	info.initializationDate = System.currentTimeMillis();
	info.serviceRenewalDate = info.initializationDate; // set the renewal date to the initialization date
	info.active = true;
	info.deleted = false;
	info.inCommunication = true;
	
	// Saved before the unit is registered, so the database record exists by the time any runtime
	// lookup can return the unit.
	info.save();

	SolarTrakUnit unit = new SolarTrakUnit( info );
	SolarNetServer.units.put( info.id, unit );
	SolarNetServer.solarTrakUnits.put( info.id, unit );
	SolarNetServer.unitsBySolarCommID.put( msg.serial, unit );
	organization.addAsset(unit);
	unit.start();
	return unit;
    }

    // do this one time at startup to load in the units and initialize them
    public static void loadUnits()
    {
	Organization solartech = SolarNetServer.getSolarTechOrganization();
	
	// Reads from the primary so startup sees the latest writes. The cursor has no timeout because
	// the loop does work per unit and may outlast the server's idle cursor limit.
	Query<SolarTrakUnitInfo> query = SolarNetServer.getMorphiaDS().find(SolarTrakUnitInfo.class);
	FindOptions options = new FindOptions();
	options.readPreference( ReadPreference.primary() );
	options.noCursorTimeout(true);
	options.batchSize(1024); // Get lots of them at a time so we don't have to keep paying the round-trip price.
	for ( SolarTrakUnitInfo info : query.fetch(options) )
	{
	    // Each unit is loaded in its own try, so one bad record, even one throwing an Error, is
	    // logged and the rest still load.
	    try
	    {
		// The fallback name is set in memory only and is not saved; for example id 12345 is shown
		// as ST-12345.
		if ( info.name == null )
		    info.name = "ST-"+info.id;
		Log.info( LOG_ID, "Loading %s (%s)", info.name, info.id );
		SolarTrakUnit unit = new SolarTrakUnit( info  );
		SolarNetServer.units.put( info.id, unit );
		SolarNetServer.solarTrakUnits.put( info.id, unit );
		// Units without a SolarComm ID still load but cannot be found through unitsBySolarCommID.
		if ( info.solarcommID != null )
		    SolarNetServer.unitsBySolarCommID.put( info.solarcommID, unit );

		// A missing or unknown organization ID puts the unit under SolarTech.
		Organization organization = SolarNetServer.organizations.get( info.organizationID );
		if ( organization != null )
		    organization.addAsset(unit);
		else
		    solartech.addAsset(unit);
	    }
	    catch ( Exception | Error ex ) { Log.error( LOG_ID, ex ); };
	}
    }

    @Override
    public void solartrakPosition(GpsPosition position)
    {
	processGpsPosition(position, 1);
	recordUnitTraffic();
	calculateUnitStatus();
    }

    @Override
    public void solartrakBattery(double battery)
    {
	// Save the battery voltage.
	saveAssetDataChange( d -> { d.batteryVoltage = battery; d.batteryVoltageTime = System.currentTimeMillis(); } );

	// Send on to interested listeners.
	processInstantaneousBatteryReading( battery );
	sendToListeners( l -> l.batteryVoltage( battery ) );

	evaluateConditions( false );
	      
	recordUnitTraffic();
	calculateUnitStatus();
    }

    @Override
    public String getMongoID()
    {
	return unitInfo.id;
    }

    @Override
    public String getName() 
    { 
	return unitInfo.name; 
    }

    @Override
    public void solartrakInCommunication(boolean inCommunication)
    {
        setCommStatus( inCommunication );
    }
    
    /**
     * Writes to the database only when the flag actually changes, but recalculates status and
     * notifies listeners and the collaborator on every report.
     */
    private void setCommStatus( boolean status )
    {
        if ( unitInfo.inCommunication != status )
        {
            unitInfo.inCommunication = status;
            unitInfo.save();
        }
        
        calculateUnitStatus();
        notifyListenersOfConnectionStatus( status );
        notifyCollaboratorOfChange();
    }

    @Override
    protected String getSolartrakHistoryURL()
    {
        return unitInfo.solartrakHistoryUrl;
    }

    @Override
    protected String getIconURL()
    {
        return unitInfo.solartrakIconUrl;
    }

    @Override
    public void solartrakStatus(ArrayList<String> solartrak_statuses)
    {
	saveUnitDataChange( d -> d.statuses = solartrak_statuses );
    }
    
    @Override
    public void solartrakEngineHours(double solartrak_engine_hours)
    {
	saveUnitDataChange( d -> d.engineHours = solartrak_engine_hours );
    }

    /**
     * Cache of the SolarTrakUnitData record. The time comes from System.nanoTime and is checked by
     * isDatabaseCacheValid, so it can only be compared with other nanoTime values.
     */
    private volatile SolarTrakUnitData unitDataCache = null;
    private volatile long unitDataCacheTime;

    /**
     * Get the current runtime data for this SolarTrakUnit.  This will not return
     * null.  If there is no data, it will create a blank SolarTrakUnitData object
     * and return it.
     */
    protected SolarTrakUnitData getUnitData()
    {
    	if ( unitDataCache != null && this.isDatabaseCacheValid( unitDataCacheTime ) )
    	{
    		return unitDataCache;
    	}
    	else
    	{
    		// A missing record leaves the cache null, so each call queries again until
    		// saveUnitDataChange caches an object.
    		SolarTrakUnitData ret = unitDataCache = SolarTrakUnitData.get(getMongoID());
    		unitDataCacheTime = System.nanoTime();
    		if ( ret == null )
    		{
    			// The blank object carries the defaults: engineHours -1 and an empty status list.
    			SolarTrakUnitData blank = new SolarTrakUnitData();
    			blank.id = getMongoID();
    			return blank;
    		}
    		else
    			return ret;
    	}
    }
    
    /**
     * Saves a change to the Unit Data by applying the action to the current runtime
     * data for this SolarTrakUnit and then commits it to the database.
     */
    protected void saveUnitDataChange( Consumer<SolarTrakUnitData> action )
    {
    	// Get the current data.
    	SolarTrakUnitData d = getUnitData();
    	
    	// Apply the requested action.
    	action.accept(d);
    	
    	// Cache the object.
    	unitDataCache = d;
    	// Restamping the time lets following reads reuse d without another database read.
    	unitDataCacheTime = System.nanoTime();

    	// Save the changes to the database.
    	d.save();
    }
    
    /**
     * Get the current runtime data for this SolarTrakUnit and encode that into
     * an MsgSolarTrakUnitData.
     */
    public MsgSolarTrakUnitData getUnitDataMsg()
    {
    	MsgSolarTrakUnitData msg = new MsgSolarTrakUnitData();
    	SolarTrakUnitData d = getUnitData();
    	msg.id = getMongoID();
        msg.query = false;
        msg.engineHours = d.engineHours;
        msg.statuses = d.statuses;
        return msg;
    }

    @Override
    public boolean isConnected() { return unitInfo.inCommunication; }

    @Override
    public boolean isActive() { return unitInfo.active; }

    @Override
    public boolean isDeleted() { return unitInfo.deleted; }

    @Override
    public void keepAlive() { }

    @Override
    public int getAssetTypeID() { return 3;  }

    @Override
    public void reloadPersistentData()
    {
        reloadFromDisk();
    }

    private void reloadFromDisk()
    {
        // Reads from the primary so a reload sees writes made elsewhere. If the record no longer
        // exists, get() returns null and both fields become null.
        Query<SolarTrakUnitInfo> query = SolarNetServer.getMorphiaDS().find(SolarTrakUnitInfo.class).filter( "_id =", unitInfo.id );
	query.useReadPreference( ReadPreference.primary() );
        SolarTrakUnitInfo info = query.get();
        unitInfo = info;
        assetInfo = info;
    }

    @Override
    public String getConnectionType()
    {
	return "N/A";
    }

    @Override
    public String getConnectionAddress()
    {
	return unitInfo.address;
    }

    @Override
    public String getConnectionPassword()
    {
	return "";
    }

    @Override
    public String getDescription()
    {
	return unitInfo.description;
    }

    @Override
    public void setActive(boolean b)
    {
	// Do nothing.
    }

    @Override
    protected void evaluateConnectionStatus()
    {
	// do nothing 
    }

    @Override
    public boolean readyToAnswerQueries()
    {
	return true;
    }

    @Override
    public void waitUntilReadyToAnswerQueries()
    {
	// Return immediately because we don't have any asynch startup for SolarTrakUnits.
    }

    @Override
    public void start()
    {
	// Do nothing.
    }

    @Override
    public Runnable getKeepAliveRunnable()
    {
	return null;
    }

    @Override
    public void debug()
    {
	debug = true;
	Log.info( LOG_ID, "%s.debug: turned debugging on.", getLoggingID() );
	Log.info( LOG_ID, "%s: icon == %s, url == %s, inCommunication == %b", getLoggingID(), unitInfo.solartrakIconUrl, unitInfo.solartrakHistoryUrl, unitInfo.inCommunication );
    }
    
    @Override
	public void requestConfigurationVariable( String varname ) throws IOException {
		// Do nothing.
		return;
	}

	@Override
	protected void verifyUnitLocation()
	{
	}

	/**
	 * Looks in the message boards first, then the database. A database hit is registered in the
	 * runtime maps and its organization. Returns null when neither has the ID.
	 */
	public static Asset findBySolarCommID( String solarCommID )
	{
		/*
		  1. look through SolarNetServer.messageboards for an Asset with SolarCommID == solarCommID.
		*/
		synchronized ( SolarNetServer.messageboards )
		{
			for ( Asset asset : SolarNetServer.messageboards.values() )
			{
				// solarCommID must not be null, since equals is called on it; assets with no
				// SolarComm ID simply don't match.
				if ( solarCommID.equals( asset.getSolarCommID() ) )
				{
					Log.info(LOG_ID, "%s: findBySolarCommID(%s): found it in SolarNetServer.messageboards, putting it into unitsBySolarCommID.", asset.getLoggingID(), solarCommID );
					// Put it into the unitsBySolarCommID field for future searching.
					synchronized ( SolarNetServer.unitsBySolarCommID )
					{
						SolarNetServer.unitsBySolarCommID.put( solarCommID, asset );
					}
					return asset;
				}
			}
		}
		/*
		  2. perform a mongo query for SolarCommID == solarCommID
		*/
		Query<SolarTrakUnitInfo> query = SolarNetServer.getMorphiaDS().createQuery( SolarTrakUnitInfo.class );
		// Primary read so a unit saved moments ago is found.
		query.useReadPreference( ReadPreference.primary() );
		query.filter( "solarcommID =", solarCommID );
		SolarTrakUnitInfo info = query.get();
		if ( info == null )
		{
			return null;
		}
		else
		{

			/*
			  3. if found, add it to units, solarTrakUnits and unitsBySolarCommID.
			*/
			Log.info( LOG_ID, "Found SolarTrakUnit %s in the database even though it wasn't in our run-time data structures. Adding it to runtime.", info.id );
			SolarTrakUnit unit = new SolarTrakUnit( info );
			SolarNetServer.units.put( info.id, unit );
			SolarNetServer.solarTrakUnits.put( info.id, unit );
			SolarNetServer.unitsBySolarCommID.put( info.solarcommID, unit );

			Organization organization = SolarNetServer.getOrganizationById(info.organizationID);
			if ( organization != null )
				organization.addAsset( unit );
			else
				SolarNetServer.getSolarTechOrganization().addAsset( unit );

			unit.start();
			return unit;
		}
	}

	
	/**
	   This method is called whenever we get a message from a SolarTrakUnit.
	   Each time, we make sure the information provided matches the
	   information we have stored for this unit.  Any changes need to be
	   stored to the database.
	 */
	public void verifyInfo( InterchangeMessage message )
	{
		// Both URLs in the message must be non-null; a null one throws here and is only logged by
		// the catch below.
		try
		{
			boolean changed = false;
			if ( !message.solartrak_icon_url.equals(unitInfo.solartrakIconUrl) )
			{
				unitInfo.solartrakIconUrl = message.solartrak_icon_url;
				changed = true;
			}

			if ( !message.solartrak_history_url.equals(unitInfo.solartrakHistoryUrl) )
			{
				unitInfo.solartrakHistoryUrl = message.solartrak_history_url;
				changed = true;
			}

			// A single save covers either or both changed URLs.
			if ( changed )
				unitInfo.save();
		}
		catch ( Exception | Error ex )
		{
			Log.error(LOG_ID, ex);
		}
	}

    @Override
    public void addNotification( NotificationCondition condition )
    {
    	// Notifications are not implemented for SolarTrak Units.
    }
}
