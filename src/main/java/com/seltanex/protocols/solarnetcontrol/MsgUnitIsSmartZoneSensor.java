/*
 * Carries one flag saying whether the unit is a SmartZone sensor, and dispatches to
 * unitIsSmartZoneSensor.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgUnitIsSmartZoneSensor extends SolarNetControlMessage
{
  public boolean isSmartZoneSensor;
  
  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.unitIsSmartZoneSensor(this);
  }
  
  public static final int ID = 57;
}
