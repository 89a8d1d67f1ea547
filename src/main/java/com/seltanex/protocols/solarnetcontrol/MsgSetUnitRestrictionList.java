/*
 * Carries a list of strings for one account in an organization, and dispatches to the handler's
 * setUnitRestrictionList.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgSetUnitRestrictionList extends SolarNetControlMessage
{
  public String organization;
  public String accountID;
  public String[] list;
  
  
  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.setUnitRestrictionList(this);
  }
  
  public static final int ID = 21;
}
