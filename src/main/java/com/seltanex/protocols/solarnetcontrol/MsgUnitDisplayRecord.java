/*
 * Holds a unit's display messages for a date range; each MessageData gives the text, a beacon flag
 * and a date. reportQuery defaults to false, and invoke goes to displayRecords.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgUnitDisplayRecord extends SolarNetControlMessage
{
  public String unitID;
  public long startDate;
  public long endDate;
  public boolean reportQuery = false;
  public MessageData[] messageRecords;

  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.displayRecords(this);
  }
  
  public static final class MessageData
  {
    public String message;
    public boolean beacon = false;
    public long date;
  }
  
  public static final int ID = 49;
}
