/*
 * Holds one unit's connection, credential, sensor, device and location settings as public fields.
 * An instance is built from a few connection fields, copied from another instance, built from a
 * string map, or turned back into one, with the KEY_ constants as the map keys. The map covers
 * only some of the fields, so a round trip through it drops the rest. Saving goes through the
 * parent given to setParent: storeData asks it to write all units at once. Instances sort by id,
 * ignoring case, and print as their id; clearCache deletes the unit's data directory.
 */
package com.seltanex.commandcenter;

import com.seltanex.cc3000.UnitProperties;
import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.LongTermStorage;

import java.io.File;
import java.util.HashMap;

public class UnitData implements Comparable<UnitData>{
	
	public static final long serialVersionUID = 1L;
	
	/**
	 * String forms of booleans in the map: getAsHashMap writes exactly these, and the map
	 * constructor compares against them.
	 */
	public static final String FALSE = "false";
	public static final String TRUE = "true";
	
	// data fields
	public String id;
	public String solarnetID;
	public String solarnetOrganization;
	public String solarnetUsername;
	public String solarnetPassword;
	
	public String ntcipTransportType;
	public String connectionType;
	public String connectionAddress;
	public String password;	
	public String foreignSensorUsername;
	public String foreignSensorClientId;
	public String foreignSensorClientSecret;
	public String foreignSensorId;
	public String foreignSensorApi;
	public UnitProperties properties;
	
	/**
	 * clearCache only deletes this path when it contains "unit_data".
	 */
	public String unitDataDirectory;	// the full path to the unit data directory
	
	public String description;
	public boolean autoOpen;
	public String fontset;
	public boolean systemUnit = false;
	public boolean active = true;
	public boolean deleted;
	
	public String solarcommID;

	public String factorySerialNumber;
	public String manufacturer;
	public String model;
	public String version;
	public String signType;
	public int fontSetId;

	public boolean useConnectionlessProtocol = false;
	public byte[] connectionlessKey = null, connectionlessIV = null, connectionlessSigningKey = null;
	
	/**
	 * The empty default means the unit is not a mock; the map constructor may set this to null
	 * when the key is absent, and isMockUnit also treats null as not a mock.
	 */
	public String mockUnitType = "";
	
	public static final String CONN_TYPE_SECURE = "secure";
	public static final String CONN_TYPE_INET = "inet";
	public static final String CONN_TYPE_TCPMUX = "tcp/mux";
	public static final String CONN_TYPE_SECURE_MODEM = "secure/modem";
	public static final String CONN_TYPE_MODEM = "modem";
	public static final String CONN_TYPE_SYNTHETIC = "synthetic";
	public static final String CONN_TYPE_SOLARNET = "solarnet";
	public static final String CONN_TYPE_SOLARNET_VPN = "SolarNet";
	public static final String CONN_TYPE_NTCIP = "ntcip";	
	
	public static final String NTCIP_TRANS_TYPE_UDP = "udp";
	public static final String NTCIP_TRANS_TYPE_PMPP = "pmpp";
	public static final String NTCIP_TRANS_TYPE_TCP = "tcp";
	
	
	public static final String MOCK_UNIT = "mock";
	public static final String MOCK_NTCIP_UNIT = "mock_ntcip";
	
	/**
	 * True for any non-empty type, such as "mock" or "mock_ntcip"; both null and "" give false.
	 */
	public boolean isMockUnit() {
		return (mockUnitType != null && !mockUnitType.isEmpty()); 
	}
	
	/**
	 * Keys shared by getAsHashMap and the map constructor; note that description is stored under
	 * "location". apiUserProfileId is written under its key by getAsHashMap but never read back by
	 * the map constructor.
	 */
	public static final String KEY_ID = "id";
	public static final String KEY_CONNECTION_TYPE = "connection_type";
	public static final String KEY_CONNECTION_ADDRESS = "connection_address";
	public static final String KEY_PASSWORD = "password";	
	public static final String KEY_FOREIGN_SENSOR_USER = "foreignSensorUsername";
	public static final String KEY_FOREIGN_SENSOR_CLIENT = "foreignSensorClientId";
	public static final String KEY_FOREIGN_SENSOR_SECRET = "foreignSensorClientSecret";
	public static final String KEY_FOREIGN_SENSOR_DEVICE_ID = "foreignSensorId";
	public static final String KEY_FOREIGN_SENSOR_API = "foreignSensorApi";
	public static final String KEY_FOREIGN_SENSOR_WEB_PAGE = "foreignSensorWebPageUrl";
	public static final String KEY_FOREIGN_SENSOR_API_USER_PROFILE_ID = "apiUserProfileId";
	public static final String KEY_DESCRIPTION = "location";
	public static final String KEY_AUTO_OPEN = "auto_open";
	public static final String KEY_FONTSET = "fontset";
	public static final String KEY_ACTIVE = "active";
	public static final String KEY_NTCIP_TRANSPORT_TYPE ="ntcip_transport_type";	
	public static final String KEY_MOCK_UNIT_TYPE = "mock_unit_type";
	public static final String KEY_MANUFACTURER = "manufacturer";
	public static final String KEY_MODEL = "model";
	public static final String KEY_VERSION = "version";
	public static final String KEY_SIGN_TYPE = "signType";
	public static final String KEY_FONT_SET_ID = "fontSetId";
	
	// The MULTI PASSWORD constant is a default password that signals that the solarcomm protocol
	// should ask the user for the password on a per unit basis.
	public static final String MULTI_PASSWORD = "This Value is irrelevant, it's only used for testing equality to the constant; it means that multiple units share the IP address and the user needs to be asked for it on the basis of the unit's provided UNIQUE ID.";
	
	private static final String LOG_ID = "UNIT_DATA";
	
	/**
	 * Stays null until setParent is called, so storeData throws a NullPointerException if called
	 * first.
	 */
	private CmsUnitsData parent = null;

	public int assetType;

	public int lampCount;

	public String hostID;

	public boolean fixedLocation;

	public double latitudeOverride;

	public double longitudeOverride;

	public long initializationDate;

	public long serviceRenewalDate;

	public long servicePeriod;

	public String mbType;

	public int boardWidth;

	public int boardHeight;

	/**
	 * Marked transient, so Java serialization skips it; it starts as null.
	 */
	public transient LongTermStorage longTermStorage = null;

	public String wan_state;

	public String icon_url;

	public String solartrakHistoryUrl;

	public String foreignSensorWebPageUrl;

	public String apiUserProfileId;
	
	public String sensorType;

	public boolean dopplerRadarOverride = false;

	public String meid;
	public int cellGeneration = 0;
	public String cellCarrier = null;
	public boolean workzoneMasterControlUnit = false;
		
	/**
	 * The location overrides start at -50000.0 here and in the copy and map constructors; the
	 * other fields, such as fontSetId and assetType, keep Java defaults.
	 */
	public UnitData(String id, String conn, String address, String password, String description) {
		this.id = id;
		this.connectionType = conn;
		this.connectionAddress = address;
		this.password = password;
		this.description = description;
		autoOpen = false;
		active = true;
		deleted = false;
		fixedLocation = false;
		latitudeOverride = -50000.0;
		longitudeOverride = -50000.0;
	}
	
	/**
	 * Fields not assigned here keep their defaults in the copy: properties, apiUserProfileId,
	 * systemUnit, the service dates and period, mbType, the connectionless keys,
	 * longTermStorage and parent. The location overrides are reset to -50000.0 instead of being
	 * copied.
	 */
	public UnitData(UnitData old) {
		id = old.id;
		solarnetID = old.solarnetID;
		solarnetOrganization = old.solarnetOrganization;
		solarnetPassword = old.solarnetPassword;
		solarnetUsername = old.solarnetUsername;
		assetType = old.assetType;
		connectionAddress = old.connectionAddress;
		connectionType = old.connectionType;
		useConnectionlessProtocol = old.useConnectionlessProtocol;
		password = old.password;
		foreignSensorUsername = old.foreignSensorUsername;
		foreignSensorClientId = old.foreignSensorClientId;
		foreignSensorClientSecret = old.foreignSensorClientSecret;
		foreignSensorId = old.foreignSensorId;
		foreignSensorApi = old.foreignSensorApi;
		foreignSensorWebPageUrl = old.foreignSensorWebPageUrl;
		description = old.description;
		autoOpen = old.autoOpen;
		this.fontset = old.fontset;
		active = old.active;
		deleted = old.deleted;
		unitDataDirectory = old.unitDataDirectory;
		lampCount = old.lampCount;
		hostID = old.hostID;
		fixedLocation = old.fixedLocation;
		latitudeOverride = -50000.0;
		longitudeOverride = -50000.0;
		solarcommID = old.solarcommID;
		factorySerialNumber = old.factorySerialNumber;
		ntcipTransportType = old.ntcipTransportType;
		this.mockUnitType = old.mockUnitType;
		manufacturer = old.manufacturer;
		model = old.model;
		version = old.version;
		signType = old.signType;
		fontSetId = old.fontSetId;
		wan_state = old.wan_state;
		icon_url = old.icon_url;
		solartrakHistoryUrl = old.solartrakHistoryUrl;
		this.sensorType = old.sensorType;
		this.dopplerRadarOverride = old.dopplerRadarOverride;
		this.meid = old.meid;
		this.cellGeneration = old.cellGeneration;
		this.cellCarrier = old.cellCarrier;
		this.workzoneMasterControlUnit = old.workzoneMasterControlUnit;
		this.boardWidth = old.boardWidth;
		this.boardHeight = old.boardHeight;
	}

	/**
	 * Leaves every field at its initializer or Java default: active true, mockUnitType "", and the
	 * location overrides 0.0 rather than -50000.0.
	 */
	public UnitData() {
		
	}
	
	/**
	 * Any key missing from the map leaves its String field null.
	 */
	public UnitData(HashMap<String, String> map) {
		this.id = map.get(KEY_ID);
		this.connectionType = map.get(KEY_CONNECTION_TYPE);
		this.connectionAddress = map.get(KEY_CONNECTION_ADDRESS);
		this.password = map.get(KEY_PASSWORD);
		this.foreignSensorUsername = map.get(KEY_FOREIGN_SENSOR_USER);
		this.foreignSensorClientId = map.get(KEY_FOREIGN_SENSOR_CLIENT);
		this.foreignSensorClientSecret = map.get(KEY_FOREIGN_SENSOR_SECRET);
		this.foreignSensorId = map.get(KEY_FOREIGN_SENSOR_DEVICE_ID);
		this.foreignSensorApi = map.get(KEY_FOREIGN_SENSOR_API);
		this.foreignSensorWebPageUrl = map.get(KEY_FOREIGN_SENSOR_WEB_PAGE);
		this.description = map.get(KEY_DESCRIPTION);
		// Only the exact string "true" turns autoOpen on; null, "TRUE" or "yes" all leave it
		// false.
		this.autoOpen = TRUE.equals(map.get(KEY_AUTO_OPEN));
		this.fontset = map.get(KEY_FONTSET);
		// The reverse rule: the unit is active unless the value is exactly "false", so a missing
		// key gives an active unit.
		this.active = !FALSE.equals((String) map.get(KEY_ACTIVE));
		this.deleted = false;
		this.fixedLocation = false;
		this.latitudeOverride = -50000.0;
		this.longitudeOverride = -50000.0;
		this.ntcipTransportType = map.get(KEY_NTCIP_TRANSPORT_TYPE);
		this.mockUnitType = map.get(KEY_MOCK_UNIT_TYPE);
		this.manufacturer = map.get(KEY_MANUFACTURER);
		this.model = map.get(KEY_MODEL);									
		this.version = map.get(KEY_VERSION);
		this.signType = map.get(KEY_SIGN_TYPE);
		// The map must hold a numeric font set id: "7" becomes 7, while a missing key throws
		// NullPointerException and "abc" throws NumberFormatException, so this constructor cannot
		// read a map that lacks the key.
		this.fontSetId = Integer.parseInt(map.get(KEY_FONT_SET_ID).toString());
	}
	
	/**
	 * Null fields are stored as null values. Booleans become "true" or "false" and fontSetId
	 * becomes a decimal string, the forms the map constructor reads back.
	 */
	public HashMap<String, String> getAsHashMap() {
		HashMap<String, String> map = new HashMap<>();
		
		map.put(KEY_ID, id);
		map.put(KEY_CONNECTION_TYPE, this.connectionType);
		map.put(KEY_CONNECTION_ADDRESS, this.connectionAddress);
		map.put(KEY_PASSWORD, this.password);
		map.put(KEY_FOREIGN_SENSOR_USER, this.foreignSensorUsername);
		map.put(KEY_FOREIGN_SENSOR_CLIENT, this.foreignSensorClientId);
		map.put(KEY_FOREIGN_SENSOR_SECRET, this.foreignSensorClientSecret);
		map.put(KEY_FOREIGN_SENSOR_DEVICE_ID, this.foreignSensorId);
		map.put(KEY_FOREIGN_SENSOR_API, this.foreignSensorApi);
		map.put(KEY_FOREIGN_SENSOR_WEB_PAGE, this.foreignSensorWebPageUrl);
		map.put(KEY_FOREIGN_SENSOR_API_USER_PROFILE_ID, this.apiUserProfileId);
		map.put(KEY_DESCRIPTION, this.description);
		map.put(KEY_AUTO_OPEN, autoOpen ? TRUE : FALSE);
		map.put(KEY_FONTSET, this.fontset);
		map.put(KEY_ACTIVE, (active ? TRUE : FALSE));
		map.put(KEY_NTCIP_TRANSPORT_TYPE, this.ntcipTransportType);
		map.put(KEY_MOCK_UNIT_TYPE, this.mockUnitType);
		map.put(KEY_MANUFACTURER, this.manufacturer);
		map.put(KEY_MODEL, this.model);
		map.put(KEY_VERSION, this.version);
		map.put(KEY_SIGN_TYPE, this.signType);
		// Concatenating with "" turns the int into text, for example 12 becomes "12".
		map.put(KEY_FONT_SET_ID, this.fontSetId + "");
		
		return map;
	}

	public void setParent(CmsUnitsData unitsData) {
		this.parent = unitsData;
	}
	
	/**
	 * Tell the parent to write out the full units data (including this data)
	 */
	public void storeData(){
		// Writes the whole set held by the parent, not only this unit.
		this.parent.writeUnitsData();
	}
	
	@Override
	public int compareTo(UnitData other) {
		// Ignores case, so "Unit1" and "unit1" compare as equal; a null id on either side throws
		// NullPointerException.
		return id.compareToIgnoreCase(other.id);
	}
	
	@Override
	public String toString() {
		// Returns the id alone, so a list or combo box of units shows their ids.
		return id;
	}
	
	/**
	 * A shared empty array to use instead of creating new zero-length arrays.
	 */
	public static final UnitData[] NULL_ARRAY = new UnitData[0];
	
	public void clearCache() {
		// Deletion only goes ahead when the directory path contains "unit_data"; a null or other
		// path is logged and left alone.
		if( this.unitDataDirectory == null || this.unitDataDirectory.indexOf("unit_data") == -1 ) {
			Log.error(LOG_ID, "Request to clear the cache, but the unit data directory is not in unit_data (%s)", this.unitDataDirectory);
			return;
		}
		
		File cache_dir = new File(this.unitDataDirectory);
		
		// A missing directory means there is nothing to clear. A failed delete is logged, not
		// thrown, so the caller cannot tell that part of the cache may remain.
		if( cache_dir.exists() ) {
			try {
				FileUtils.deleteDirectory(cache_dir);
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}
}
