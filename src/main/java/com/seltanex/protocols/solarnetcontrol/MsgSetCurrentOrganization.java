/*
 * Names the organization to make current, and passes itself to the handler's
 * setCurrentOrganization when invoked.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgSetCurrentOrganization extends SolarNetControlMessage
{
  public String organization;

  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.setCurrentOrganization(this);
  }
  
  public static final int ID = 12;
}
