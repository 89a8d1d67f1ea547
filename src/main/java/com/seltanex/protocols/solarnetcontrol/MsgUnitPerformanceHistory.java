/*
 * Asks for, or carries, one unit's performance values over a date range, and dispatches to
 * performanceHistory.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgUnitPerformanceHistory extends SolarNetControlMessage
{
  public boolean query;
  public long startDate;
  public long endDate;
  public String unitID;
  public double[] values;

  public boolean reportQuery = false;

  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.performanceHistory(this);
  }
  
  @Override
  public String toString()
  {
    // Every instance returns the same fixed text, so logs show no field values.
    return String.format("Something");
  }
  
  public static final int ID = 50;
}
