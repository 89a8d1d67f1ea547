/*
 * Carries a unit's status text, color code and highlight color, or a query for them, and
 * dispatches to the handler's unitStatus.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgUnitStatus extends SolarNetControlMessage
{
  public String unitID;
  public String status;
  public int colorCode;
  public String highlightColor;
  public boolean query = false;


  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.unitStatus(this);
  }

  public static final int ID = 32;
}
