/*
 * Message with ID 4 describing a unit's configuration: identity, organization, connection details
 * and credentials, foreign-sensor credentials, location override, board size, service dates and
 * cell details. A message is built from a UnitData plus the acting organization, applied back
 * through copyInto, or turned into a fresh UnitData with toUnitData, and invoke dispatches it to
 * the handler's createUnit. Both directions map fields by hand, so a new field has to be added to
 * the constructor and to copyInto to survive a round trip.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.util.GpsPosition;

public class MsgCreateUnit extends SolarNetControlMessage
{
  public static final int ID = 4;

  public String id;       // SolarNet ID
  public int assetType;

  /**
   * Neither the UnitData constructor nor copyInto sets this field, so it carries a value only when
   * assigned directly.
   */
  public String solarTrakSerialNumber;

  /**
   * Set from the constructor argument, not from the UnitData; copyInto writes neither this field
   * nor reassignOrganization back.
   */
  public String organization;

  // This reassignment organization is used to specify what the organization
  // in the unit data should be set to, allowing for a separation of the
  // "I'm operating on this unit because of this organization" and "I now
  // want this unit to belong to this organization".
  public String reassignOrganization;

  public String name;     // Unit ID (really just a name)
  public String connectionType;
  public String connectionAddress;
  public String password;

  public String foreignSensorUsername;
  public String foreignSensorClientId;
  public String foreignSensorClientSecret;
  public String foreignSensorId;
  public String foreignSensorApi;
  public String foreignSensorWebPageUrl;
  public String apiUserProfileId;

  public String description;

  public boolean active;
  public boolean deleted;

  public int lampCount;
  public String hostID;
  public boolean fixedLocation;
  public String solarcommID;
  public String factorySerialNumber;
  /**
   * A null value means no override. The constructor and copyInto convert between null and the
   * sentinel coordinates that UnitData uses.
   */
  public GpsPosition locationOverride;
	
  public String ntcipTransportType;
  public String manufacturer;
  public String model;
  public String version;
  public String mockUnitType;
  
  /**
   * The constructor and copyInto touch neither currentlyConnected nor connectionStatus. toString
   * reports this flag as connected or not connected.
   */
  public boolean currentlyConnected = true;
  public MsgUnitConnected connectionStatus;

  /**
   * -1 until set. The constructor copies these from the source data and copyInto writes them back.
   */
  public int boardWidth = -1;
  public int boardHeight = -1;

  public long initializationDate;
  public long serviceRenewalDate;
  public long servicePeriod;
  public String messageBoardType;

  public boolean connectionless;

  public String wan_state;

  public String icon_url;

  public String solartrakHistoryURL;

  public String sensorType;

  public boolean hasDopplerRadarOverride = false;

  public String meid;

  public int cellGeneration = 0;
  public String cellCarrier = null;

  public MsgCreateUnit(){}

  /**
   * The names cross over here: UnitData.id becomes name and UnitData.solarnetID becomes id, and
   * copyInto reverses the same pairing.
   */
  public MsgCreateUnit(String organization, UnitData d) {
    this.id = d.solarnetID;

    this.organization = organization;
    this.reassignOrganization = d.solarnetOrganization;

    this.name = d.id;
    this.connectionType = d.connectionType;
    this.connectionAddress = d.connectionAddress;
    this.password = d.password;
		
    this.foreignSensorUsername = d.foreignSensorUsername;
    this.foreignSensorClientId = d.foreignSensorClientId;
    this.foreignSensorClientSecret = d.foreignSensorClientSecret;
    this.foreignSensorId = d.foreignSensorId;
    this.foreignSensorApi = d.foreignSensorApi;
    this.foreignSensorWebPageUrl = d.foreignSensorWebPageUrl;
    this.apiUserProfileId = d.apiUserProfileId;
		
    this.description = d.description;
		
    this.active = d.active;
    this.deleted = d.deleted;

    this.assetType = d.assetType;
    this.lampCount = d.lampCount;

    this.hostID = d.hostID;
    this.fixedLocation = d.fixedLocation;

    // A latitude above -500 counts as a real override. For example, latitudeOverride 40.5 builds a
    // GpsPosition from the two override coordinates and fixed remaining arguments, while the
    // -50000 that copyInto writes gives null.
    if( d.latitudeOverride > -500 )
      this.locationOverride = new GpsPosition(d.latitudeOverride, d.longitudeOverride, 1, 1, 12, 1, 0, 0);
    else this.locationOverride = null;
			     
    this.solarcommID = d.solarcommID;
    this.factorySerialNumber = d.factorySerialNumber;
    this.ntcipTransportType = d.ntcipTransportType;
    this.mockUnitType = d.mockUnitType;
    this.manufacturer = d.manufacturer;
    this.model = d.model;
    this.version = d.version;

    this.initializationDate = d.initializationDate;
    this.serviceRenewalDate = d.serviceRenewalDate;
    this.servicePeriod = d.servicePeriod;

    // Several field names differ between the classes from here on (mbType,
    // useConnectionlessProtocol, solartrakHistoryUrl, dopplerRadarOverride); copyInto must mirror
    // the same pairings.
    this.messageBoardType = d.mbType;
    this.boardWidth = d.boardWidth;
    this.boardHeight = d.boardHeight;
    this.connectionless = d.useConnectionlessProtocol;

    this.wan_state = d.wan_state;

    this.icon_url = d.icon_url;

    this.solartrakHistoryURL = d.solartrakHistoryUrl;

    this.sensorType = d.sensorType;
    this.hasDopplerRadarOverride = d.dopplerRadarOverride;

    this.meid = d.meid;

    this.cellGeneration = d.cellGeneration;
    this.cellCarrier = d.cellCarrier;

  }
	
  /**
   * Overwrites each mapped field of u and leaves the fields it does not map as they were, so
   * existing UnitData state outside the mapping survives.
   */
  public void copyInto(UnitData u) {
    u.solarnetID = this.id;
    u.id = this.name;
    u.description = this.description;
    u.connectionType = this.connectionType;
    u.connectionAddress = this.connectionAddress;
    u.password = this.password;

    u.foreignSensorUsername = this.foreignSensorUsername;
    u.foreignSensorClientId = this.foreignSensorClientId;
    u.foreignSensorClientSecret = this.foreignSensorClientSecret;
    u.foreignSensorId = this.foreignSensorId;
    u.foreignSensorApi = this.foreignSensorApi;
    u.foreignSensorWebPageUrl = this.foreignSensorWebPageUrl;
    u.apiUserProfileId = this.apiUserProfileId;

    u.active = this.active;
    u.deleted = this.deleted;
		
    u.assetType = this.assetType;
    u.lampCount = this.lampCount;
    u.hostID = this.hostID;
    u.fixedLocation = this.fixedLocation;

    // With no override, both coordinates are written as -50000, which fails the constructor's >
    // -500 test and becomes null again, so a round trip keeps "no override".
    u.latitudeOverride = (this.locationOverride != null) ? this.locationOverride.lat : -50000;
    u.longitudeOverride = (this.locationOverride != null) ? this.locationOverride.lon : -50000;
			     			
    u.solarcommID = this.solarcommID;
    u.factorySerialNumber = this.factorySerialNumber;

    u.ntcipTransportType = this.ntcipTransportType;
    u.mockUnitType = this.mockUnitType;

    u.manufacturer = this.manufacturer;
    u.model = this.model;
    u.version = this.version;

    u.initializationDate = this.initializationDate;
    u.serviceRenewalDate = this.serviceRenewalDate;
    u.servicePeriod = this.servicePeriod; 

    u.mbType = this.messageBoardType;
    u.boardWidth = this.boardWidth;
    u.boardHeight = this.boardHeight;
		
    u.useConnectionlessProtocol = this.connectionless;

    u.wan_state = this.wan_state;

    u.icon_url = this.icon_url;

    u.solartrakHistoryUrl = this.solartrakHistoryURL;

    u.sensorType = this.sensorType;

    u.dopplerRadarOverride = this.hasDopplerRadarOverride;

    u.meid = this.meid;

    u.cellGeneration = this.cellGeneration;
    u.cellCarrier = this.cellCarrier;

  }

  /**
   * Starts from a newly constructed UnitData, so any field that copyInto does not set keeps
   * UnitData's own default.
   */
  public UnitData toUnitData() {
    UnitData d = new UnitData();
    copyInto(d);
    return d;
  }
	
  public void invoke(SolarNetControlPacketHandler h){ h.createUnit(this); }

  /**
   * Leaves out the password and the foreign-sensor credentials, but includes both the acting and
   * the reassignment organization.
   */
  public String toString() { return "{" + id + " / " + name + "(" + assetType + "): " + connectionAddress + ", " + connectionType + ", " + description + ", " + solarcommID + ", " + factorySerialNumber + ", " + (active ? "active" : "deactivated") + (deleted ? ", deleted" : "") + ", " + (currentlyConnected ? "connected" : "not connected") + ", org: " + organization + ", ->org: " + reassignOrganization + " mock unit type: " + mockUnitType + ", sensorType:" + sensorType + ",  force doppler: " + hasDopplerRadarOverride + "}"; }
}
