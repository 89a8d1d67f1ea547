/*
 * Asks for, or reports, a unit's connection state with its timing fields and explanations, and
 * dispatches to the handler's connectedToUnit.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgUnitConnected extends SolarNetControlMessage
{
  public boolean query;
  public boolean connected;
  public long lostConnectionTime;
  public long lastConnectionAttemptTime;
  public long lastSuccessfulConnectionTime;
  public long lastTrafficTime;
  public String explanation;
  public String solarCommStatus;
  public boolean verifyConnection = false;
  public int lostConnectionCode;
  public String lostConnectionExplanation;

  /**
   * Every new instance starts as a query; a report must set query to false, or toString prints
   * only {query}.
   */
  public MsgUnitConnected()
  {
    query = true;
  }
  
  
  @Override
  public boolean equals(Object other)
  {
    if(!(other instanceof MsgUnitConnected))
      return false;
    
    MsgUnitConnected o = (MsgUnitConnected)other;
    
    // Only query, connected, explanation and solarCommStatus count, so two reports that differ
    // only in times, verifyConnection or lost-connection fields are equal. The strings match when
    // both are null or equal.
    return this.query == o.query
        && this.connected == o.connected
        && (this.explanation == o.explanation || (this.explanation != null && this.explanation.equals(o.explanation)))
        && (this.solarCommStatus == o.solarCommStatus || (this.solarCommStatus != null && this.solarCommStatus.equals(o.solarCommStatus)))
        ;
  }

  
  @Override
  public String toString()
  {
    if(query)
      return "{query}";
    else
      return String.format("{%s: %d, %d, %d, %s, %s}",
                           connected?"connected":"not connected",
                           lostConnectionTime,
                           lastConnectionAttemptTime,
                           lastSuccessfulConnectionTime,
                           explanation, solarCommStatus);
  }
  
  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.connectedToUnit(this);
  }
  
  public static final int ID = 14;
}
