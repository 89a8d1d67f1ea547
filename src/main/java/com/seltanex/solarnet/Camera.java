/*
 * Represents a camera asset that may be mounted on another asset. While a host is linked,
 * position, connection state, battery voltage and history, operational status and projected
 * runtime all come from the host; otherwise they come from Asset's own data. Camera records are
 * CameraInfo documents stored through Morphia. loadUnits, loadUnit and createOrModify turn them
 * into Camera objects and register them in SolarNetServer.units and SolarNetServer.cameras and
 * with an organization. The host link is looked up by ID in SolarNetServer.units when the camera
 * is registered or its host changes, so the host must already be registered by then.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.util.GpsPosition;

import java.io.IOException;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

public final class Camera extends Asset {
	
	/**
	 * hostAsset holds the host's unit ID. A null value means the camera stands alone.
	 */
	public static final class CameraInfo extends AssetInfo {
		@Id
		ObjectId id;
		
		public String hostAsset;
	}

	CameraInfo info;

	/**
	 * The runtime host object found from info.hostAsset. It stays null if that ID is not in
	 * SolarNetServer.units.
	 */
	Asset hostAsset;
	
	public Camera(CameraInfo info) {
		super(info);
		this.info = info;
	}


	@Override
	public void start() {
	}


	@Override
	public void debug() {
	}
	
	
	@Override
	public GpsPosition getPosition() {
		if (hostAsset!=null) {
			return hostAsset.getPosition();
		} else {
			return super.getPosition();
		}
	}
	
	
	@Override
	public void solartrakPosition(GpsPosition position) {
		processGpsPosition(position, 1);
	}
	

	@Override
	public String getMongoID() {
		// Morphia assigns the ObjectId on the first save. This is why createOrModify saves a new
		// CameraInfo before building the Camera.
		return info.id.toString();
	}


	@Override
	public int getAssetTypeID() {
		return 4;
	}


	@Override
	public void requestConfigurationVariable(String id) throws IOException {
	}


	@Override
	public void solartrakBattery(double battery) {
		processInstantaneousBatteryReading(battery);
	}

	@Override
	public void solartrakInCommunication(boolean inCommunication) {
	}
	

	@Override
	public boolean isConnected() {
		if (hostAsset == null) {
			// A camera without a host always reports itself connected.
			return true;
		} 
		return hostAsset.isConnected();
	}


	@Override
	public double getBatteryVoltage( boolean fetchDataIfNecessary) {
		if (hostAsset == null)
			return super.getBatteryVoltage( fetchDataIfNecessary);
		else
			return hostAsset.getBatteryVoltage(fetchDataIfNecessary);
	}


	@Override
	public int getOperationalStatus() {
		if (hostAsset == null)
			return super.getOperationalStatus();
		else
			return hostAsset.getOperationalStatus();
	}
	
	
	@Override
	public double[] getBatteryHistory() {
		if (hostAsset == null)
			return super.getBatteryHistory();
		else
			return hostAsset.getBatteryHistory();
	}

	
	@Override
	protected void evaluateConnectionStatus() {
		// Connection status comes from the host asset.
	}
	
	@Override
	public double getProjectedRuntime( boolean fetchDataIfNecessary) {
		if (hostAsset == null) {
			return super.getProjectedRuntime( fetchDataIfNecessary);
		} else {
			return hostAsset.getProjectedRuntime(fetchDataIfNecessary);
		}
	}

	
	@Override
	public void keepAlive() {
		verifyRuntimeData(false);
	}
	
	@Override
	public Runnable getKeepAliveRunnable() {
		return null;
	}

	
	@Override
	public void reloadPersistentData() {
		Datastore datastore = SolarNetServer.getMorphiaDS();
		// Both info and the inherited assetInfo are replaced with the same fresh record, so Camera
		// and Asset keep reading one object.
		Query<CameraInfo> query = datastore.find(CameraInfo.class).filter("_id =", info.id);
		query.disableCursorTimeout();
		query.queryPrimaryOnly();
		CameraInfo refreshed = query.get();
		info = refreshed;
		assetInfo = refreshed;
		notifyListenersOfUnitChange();
	}


	@Override
	protected void verifyUnitLocation() {
	}


	@Override
	public void setActive(boolean active) {
		info.active = active;
		info.save();
		notifyCollaboratorOfChange();
	}


	/**
	 * Each camera is built and registered in its own try, so one bad record is logged and the rest
	 * still load.
	 */
	public static void loadUnits() {
		Datastore datastore = SolarNetServer.getMorphiaDS();

		Query<CameraInfo> query = datastore.find(CameraInfo.class);
		query.disableCursorTimeout();
		query.queryPrimaryOnly();

		for (CameraInfo info : query.fetch()) {
			try {
				Camera c = new Camera(info);
				insertIntoRuntimeStructures(c);
			} catch (Exception | Error ex) {
				Log.error("ASSET", ex);
			}
		}
	}


	public static void loadUnit(Organization organization, String unitID) {
		Datastore datastore = SolarNetServer.getMorphiaDS();
		// unitID must be a valid ObjectId string, or the ObjectId constructor throws.
		Query<CameraInfo> query = datastore.find(CameraInfo.class).filter("_id =", new ObjectId(unitID));
		query.disableCursorTimeout();
		query.queryPrimaryOnly();

		CameraInfo info = query.get();
		Camera c = new Camera(info);
		insertIntoRuntimeStructures(c);
	}


	@Override
	public String getAssetType() {
		return "Camera";
	}


	/**
	 * A null msg.id creates a new camera, saved first so it has an ID. Otherwise the existing
	 * camera is taken from SolarNetServer.cameras.
	 */
	public static Asset createOrModify(MsgCreateUnit msg) {
		Camera c = null;
		boolean insert_into_runtime_structures = false;
		boolean creation = false;

		if (msg.id == null) {
			creation = true;
			CameraInfo info = new CameraInfo();
			info.save();

			c = new Camera(info);
			insert_into_runtime_structures = true;
		} else {
			c = (Camera) SolarNetServer.cameras.get(msg.id);
		}

		// True when the stored host differs from msg.hostID. For example, null to "H1" gives true,
		// "H1" to "H1" gives false, and "H1" to null gives true.
		boolean host_changed = (c.info.hostAsset==null && msg.hostID!=null || c.info.hostAsset!=null && c.info.hostAsset.equals(msg.hostID)==false);
		c.info.hostAsset = msg.hostID;
		
		c.copyInChanges(msg, creation, false, null);

		// New cameras get their host linked during registration. Existing cameras re-resolve the
		// host only when it changed.
		if (insert_into_runtime_structures) {
			insertIntoRuntimeStructures(c);
		} else if (host_changed) {
			c.hostAsset = SolarNetServer.units.get(c.info.hostAsset);
		}

		c.notifyCollaboratorOfChange();
		return c;
	}


	@Override
	public boolean readyToAnswerQueries() {
		return true;
	}

	@Override
	public void waitUntilReadyToAnswerQueries() {
		// Units don't have to wait around before they answer queries.
	}
	
	
	/**
	 * Keyed by the Mongo ID in both maps. A camera with no organization ID goes to the SolarTech
	 * organization, and one whose organization ID is not loaded joins no organization.
	 */
	private static void insertIntoRuntimeStructures(Camera c) {
		SolarNetServer.units.put(c.info.id.toString(), c);
		SolarNetServer.cameras.put(c.info.id.toString(), c);
		
		if (c.info.hostAsset != null) {
			Asset a = SolarNetServer.units.get(c.info.hostAsset);
			if ( a != null) {
				c.hostAsset = a;
			}
		}

		if (c.info.organizationID != null) {

			Organization org;
			org = SolarNetServer.organizations.get(c.info.organizationID);

			if (org != null) {
				org.addAsset(c);
			}
		} else {
			Organization solartech = SolarNetServer.getSolarTechOrganization();
			solartech.addAsset(c);
		}
	}


	@Override
	public String getHostID() {
		return info.hostAsset;
	}
}
