/*
 * Either asks for unit data (query true) or carries one unit's engine hours and status strings by
 * id, and is dispatched to solarTrakUnitData.
 */
package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;

public class MsgSolarTrakUnitData extends SolarNetControlMessage
{
  public boolean query = false;
  public String id;
  public double engineHours;
  public ArrayList<String> statuses;
  
  
  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.solarTrakUnitData(this);
  }
  
  public static final int ID = 40;
}
