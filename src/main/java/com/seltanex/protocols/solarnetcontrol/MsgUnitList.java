/*
 * Lists an organization's units as MsgCreateUnit entries, and dispatches to the handler's
 * unitList.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgUnitList extends SolarNetControlMessage
{
  public String organization;
  public MsgCreateUnit[] units;
  
  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.unitList(this);
  }
  
  public static final int ID = 6;
}
