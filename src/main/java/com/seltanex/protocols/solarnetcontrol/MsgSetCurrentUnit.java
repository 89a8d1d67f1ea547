/*
 * Names the unit ID to make current, with a passthrough flag that defaults to false, and
 * dispatches to setCurrentUnit.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgSetCurrentUnit extends SolarNetControlMessage
{
  public String unitID;
  public boolean passthrough = false;


  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.setCurrentUnit(this);
  }

  public static final int ID = 11;
}
