/*
 * Says whether the unit has Doppler radar, and dispatches to the handler's unitFeatures.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgUnitFeatures extends SolarNetControlMessage
{
  public boolean hasDopplerRadar;
  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.unitFeatures(this);
  }
  public static final int ID = 48;
}
