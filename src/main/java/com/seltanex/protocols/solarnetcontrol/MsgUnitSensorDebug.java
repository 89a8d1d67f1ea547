/*
 * Carries the queryDigiModem flag and a result string, and dispatches to the handler's
 * unitSensorDebug.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgUnitSensorDebug extends SolarNetControlMessage
{
  public boolean queryDigiModem;
  public String result;


  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.unitSensorDebug(this);
  }
  
  public static final int ID = 47;
}
