package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.ItsSensorRecord;

/**
 * Query and reply for a sensor's records in a date window. Each record array holds one kind:
 * doppler, sidefire, bluetooth travel time or traffic service.
 */
public class MsgSensorRecords extends SolarNetControlMessage
{
  public String sensorID;
  public int sensorType;
  public int lane;
  public long startDate;
  public long stopDate;
  public int readingType;             // used for some bluetooth queries

  public boolean queryWindow = false; // Query the max date windows of records in a sensor_info collection
  
  public boolean reportQuery = false; // Tell the browser how may records are in the current date window

  public ItsSensorRecord.PeriodicDopplerRadarRecord[] doppler_records;
  public ItsSensorRecord.PeriodicSidefireRadarRecord[] sidefire_records;
  public ItsSensorRecord.PeriodicTravelTimeRecord[] bluetooth_records;
  public ItsSensorRecord.PeriodicTrafficServiceRecord[] traffic_service_records;

  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.sensorRecords(this);
  }
  
  public static final int ID = 45;
}
