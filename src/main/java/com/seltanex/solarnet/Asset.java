package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.util.CircularBuffer;
import com.seltanex.util.GpsPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The server side representation of a unit (message board, camera, SolarTrak unit, ...). The
 * persisted record is assetInfo; readings go to the unit's AssetData record.
 */
public abstract class Asset
{
	private static final String LOG_ID = "ASSET";

	/** How long a record read from the database is used before it is read again. */
	private static final long DATABASE_CACHE_NANOS = 60_000_000_000L;

	/** Receives a unit's changes. */
	public interface Listener
	{
		void batteryVoltage(double volts);
		void connectionStatus(boolean connected);
		void unitChanged(Asset asset);
	}

	protected AssetInfo assetInfo;
	protected volatile boolean debug = false;

	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<NotificationCondition> conditions = new CopyOnWriteArrayList<>();
	private final CircularBuffer<Double> batteryHistory = new CircularBuffer<>(64);
	private volatile int operationalStatus = 0;

	private volatile AssetData assetDataCache = null;
	private volatile long assetDataCacheTime;

	public Asset(AssetInfo info)
	{
		this.assetInfo = info;
	}

	public abstract String getMongoID();

	/** 0 message board, 3 SolarTrak unit, 4 camera. */
	public abstract int getAssetTypeID();

	public abstract boolean isConnected();

	/** Reads the unit's record again from the database. */
	public abstract void reloadPersistentData();

	public void start() { }

	public void debug()
	{
		debug = true;
		Log.info(LOG_ID, "%s.debug: turned debugging on.", getLoggingID());
	}

	public void keepAlive() { }

	public Runnable getKeepAliveRunnable() { return null; }

	public boolean readyToAnswerQueries() { return true; }

	public void waitUntilReadyToAnswerQueries() { }

	public void requestConfigurationVariable(String id) throws IOException { }

	protected void evaluateConnectionStatus() { }

	protected void verifyUnitLocation() { }

	public String getAssetType() { return getClass().getSimpleName(); }

	public String getName() { return assetInfo.name; }

	public String getDescription() { return assetInfo.description; }

	public String getSolarCommID() { return assetInfo.solarcommID; }

	public String getConnectionType() { return assetInfo.connectionType; }

	public String getConnectionAddress() { return assetInfo.address; }

	public String getConnectionPassword() { return assetInfo.password; }

	public boolean isActive() { return assetInfo.active; }

	public boolean isDeleted() { return assetInfo.deleted; }

	/** The id of the asset this one is mounted on, if any. */
	public String getHostID() { return null; }

	public String getLoggingID() { return getName() + " (" + getMongoID() + ")"; }

	public void setActive(boolean active)
	{
		assetInfo.active = active;
		assetInfo.save();
		notifyCollaboratorOfChange();
	}

	protected String getSolartrakHistoryURL() { return null; }

	protected String getIconURL() { return null; }

	/*
	 * Reports from the SolarTrak service about this unit.
	 */
	public void solartrakPosition(GpsPosition position) { processGpsPosition(position, 1); }

	public void solartrakBattery(double battery) { processInstantaneousBatteryReading(battery); }

	public void solartrakInCommunication(boolean inCommunication) { }

	public void solartrakStatus(ArrayList<String> solartrak_statuses) { }

	public void solartrakEngineHours(double solartrak_engine_hours) { }

	/*
	 * Runtime data.
	 */

	/** True while a record read at nanoTime may still be used. */
	protected boolean isDatabaseCacheValid(long nanoTime)
	{
		return System.nanoTime() - nanoTime < DATABASE_CACHE_NANOS;
	}

	/** The unit's AssetData record, created when it has none; never null. */
	protected AssetData getAssetData(boolean fetchDataIfNecessary)
	{
		AssetData d = assetDataCache;
		if (d != null && (!fetchDataIfNecessary || isDatabaseCacheValid(assetDataCacheTime)))
			return d;
		assetInfo.ensureDependentDataStructures();
		d = assetInfo.assetDataID == null ? null : AssetData.get(assetInfo.assetDataID);
		if (d == null)
		{
			d = new AssetData();
			d.id = assetInfo.assetDataID;
		}
		assetDataCache = d;
		assetDataCacheTime = System.nanoTime();
		return d;
	}

	/** Applies the change to the unit's AssetData and saves it. */
	protected void saveAssetDataChange(Consumer<AssetData> action)
	{
		AssetData d = getAssetData(false);
		action.accept(d);
		assetDataCache = d;
		assetDataCacheTime = System.nanoTime();
		d.save();
	}

	/** Makes sure the unit's AssetData exists; with fetch, reads it again from the database. */
	protected void verifyRuntimeData(boolean fetch)
	{
		if (fetch) assetDataCache = null;
		getAssetData(fetch);
	}

	/** The override position of a fixed-location unit, else the last reported one (may be null). */
	public GpsPosition getPosition()
	{
		if (assetInfo.fixedLocation && assetInfo.locationOverride != null)
			return assetInfo.locationOverride;
		return getAssetData(false).currentPosition;
	}

	/**
	 * Stores a position reported by source (1: SolarTrak) and adds it to the unit's position
	 * history when it differs from the current one.
	 */
	protected void processGpsPosition(GpsPosition position, int source)
	{
		if (position == null) return;
		GpsPosition previous = getAssetData(false).currentPosition;
		saveAssetDataChange(d -> {
			d.currentPosition = position;
			if (position.lockQuality > 0) d.lastKnownGoodPosition = position;
		});
		if (previous == null || previous.lat != position.lat || previous.lon != position.lon)
			SolarNetServer.getMorphiaDS().save(new UnitPosition(getMongoID(), System.currentTimeMillis(), position));
		if (debug) Log.info(LOG_ID, "%s: position %s from source %d", getLoggingID(), position, source);
	}

	protected void processInstantaneousBatteryReading(double volts)
	{
		batteryHistory.push(volts);
	}

	/** The latest instantaneous battery readings, oldest first. */
	public double[] getBatteryHistory()
	{
		Double[] h = new Double[batteryHistory.size()];
		batteryHistory.store(h);
		double[] ret = new double[h.length];
		for (int i = 0; i < h.length; i++) ret[i] = h[i];
		return ret;
	}

	public double getBatteryVoltage(boolean fetchDataIfNecessary)
	{
		return getAssetData(fetchDataIfNecessary).batteryVoltage;
	}

	/** -2290 when unknown. */
	public double getProjectedRuntime(boolean fetchDataIfNecessary)
	{
		return getAssetData(fetchDataIfNecessary).projectedRuntime;
	}

	/** The severity of the unit's status: 0 fine, 1 inactive, 2 not connected. */
	public int getOperationalStatus()
	{
		return operationalStatus;
	}

	/** Works out the unit's status and records it when it changed. */
	protected void calculateUnitStatus()
	{
		String status;
		int severity;
		if (!isActive()) { status = "Inactive"; severity = 1; }
		else if (!isConnected()) { status = "Not Connected"; severity = 2; }
		else { status = "OK"; severity = 0; }
		operationalStatus = severity;
		UnitStatusRecord.recordStatus(getMongoID(), status, severity);
	}

	/** Records that the unit was heard from now. */
	protected void recordUnitTraffic()
	{
		UnitTrafficData t = UnitTrafficData.getTrafficData(getMongoID(), false);
		if (t == null)
		{
			t = new UnitTrafficData();
			t.id = getMongoID();
		}
		t.date = System.currentTimeMillis();
		t.save();
	}

	/*
	 * Notifications.
	 */

	/** Adds the condition unless one of its type is already there. */
	public void addNotification(NotificationCondition condition)
	{
		conditions.addIfAbsent(condition);
	}

	protected void evaluateConditions(boolean fetchDataIfNecessary)
	{
		for (NotificationCondition c : conditions)
		{
			try
			{
				c.evaluate(this, fetchDataIfNecessary);
			}
			catch (Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}

	/*
	 * Listeners.
	 */

	public void addListener(Listener l)
	{
		listeners.addIfAbsent(l);
	}

	protected void sendToListeners(Consumer<Listener> action)
	{
		for (Listener l : listeners)
		{
			try
			{
				action.accept(l);
			}
			catch (Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}

	protected void notifyListenersOfConnectionStatus(boolean connected)
	{
		sendToListeners(l -> l.connectionStatus(connected));
	}

	protected void notifyListenersOfUnitChange()
	{
		sendToListeners(l -> l.unitChanged(this));
	}

	/**
	 * Tells the other servers of the pool that the unit changed. This build runs one server, so
	 * only its own listeners are told.
	 */
	protected void notifyCollaboratorOfChange()
	{
		if (debug) Log.info(LOG_ID, "%s changed", getLoggingID());
		notifyListenersOfUnitChange();
	}

	/**
	 * Copies the user's settings from msg into the unit's record and saves it. A new unit takes
	 * msg.organization; an existing one moves to msg.reassignOrganization only with reassign.
	 */
	protected void copyInChanges(MsgCreateUnit msg, boolean creation, boolean reassign, String changedBy)
	{
		AssetInfo i = assetInfo;
		synchronized (i)
		{
			i.name = msg.name;
			i.description = msg.description;
			i.active = msg.active;
			i.deleted = msg.deleted;
			i.connectionType = msg.connectionType;
			i.address = msg.connectionAddress;
			i.password = msg.password;
			i.fixedLocation = msg.fixedLocation;
			i.locationOverride = msg.locationOverride;
			i.solarcommID = msg.solarcommID;
			i.factorySerialNumber = msg.factorySerialNumber;
			i.ntcipTransportType = msg.ntcipTransportType;
			i.manufacturer = msg.manufacturer;
			i.model = msg.model;
			i.version = msg.version;
			i.mockUnitType = msg.mockUnitType;
			i.wan_state = msg.wan_state;
			if (msg.initializationDate > 0) i.initializationDate = msg.initializationDate;
			if (msg.serviceRenewalDate > 0) i.serviceRenewalDate = msg.serviceRenewalDate;
			if (msg.servicePeriod > 0) i.servicePeriod = msg.servicePeriod;
			if (creation) i.organizationID = msg.organization;
			else if (reassign && msg.reassignOrganization != null) i.organizationID = msg.reassignOrganization;
		}
		i.save();
		Log.info(LOG_ID, "%s %s by %s", getLoggingID(), creation ? "created" : "changed", changedBy);
	}
}
