/*
 * Message with ID 31 holding antenna history, both as parallel GPS and cell int arrays and as
 * timestamped AntennaData samples; invoke passes it to the handler's atennaHistory.
 */
package com.seltanex.protocols.solarnetcontrol;

import dev.morphia.annotations.Indexed;

public final class MsgAntennaHistory extends SolarNetControlMessage
{
	public static final int ID = 31;
	
  public boolean query;
  public int gps_strength[];
  public int gps_satellite_count[];
  public int cell_strength[];
	
  public AntennaData data[];
	
  public static class AntennaData 
  {
    @Indexed
      public long timestamp;
    public int wanRSSI;
    public int gpsSatelliteCount;
    public int gpsStrength;

    public String toString()
    {
      return (timestamp + ": " + wanRSSI + ", " + gpsSatelliteCount + ", " + gpsStrength);
    }
  }
	
	
  public void invoke(SolarNetControlPacketHandler h)
  {
    h.atennaHistory(this);
  }
	
}
