/*
 * Asks for, or carries, the readings of one sensor lane and reading type over a date range; query
 * marks a request, otherwise dates and values hold the data.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgSensorHistory extends SolarNetControlMessage
{
  public boolean query;
  public String sensorID;
  public long startDate;
  public long endDate;
  public int lane;
  public int readingType;
  public long[] dates;
  public double[] values;
  
  
  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.sensorHistory(this);
  }
  
  @Override
  public String toString()
  {
    // %tc formats each long as a full date-time, so startDate and endDate are read as epoch
    // milliseconds.
    return String.format("{%s: <%s> [%d] (%d) %tc - %tc}",
                         query?"query":"set", sensorID, lane, readingType, startDate, endDate);
  }
  
  public static final int ID = 39;
}
