/*
 * Boolean flags select the create, delete, reset, status and createUnit actions. The message also
 * carries organization fields, unit fields and a result string, and invoke passes it to the
 * handler's smartZoneDemo.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgSmartZoneDemo extends SolarNetControlMessage
{
  private final static String LOG_ID = "MsgSmartZoneDemo";
  
  public boolean create = false;
  public boolean delete = false;
  public boolean reset = false;
  public boolean status = false;
  public boolean createUnit = false;
  
  public String orgID;
  public String orgName;
  public int validDays;
  
  public String unitName;
  public int sensorType;
  public int laneCount;
  
  public String result;
  
  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.smartZoneDemo(this);
  }
  
  public static final int ID = 43;
}
