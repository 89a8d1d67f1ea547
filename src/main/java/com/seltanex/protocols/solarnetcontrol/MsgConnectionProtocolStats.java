/*
 * Message with ID 53 for connection-protocol statistics. Its results come either as lists of
 * ConnectionStatsReport keyed by String, or as Integer-keyed ConnectionStatsReportSimple maps
 * split into secure and connectionless ones; invoke passes it to the handler's
 * connectionProtocolStats.
 */
package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;
import java.util.HashMap;

public class MsgConnectionProtocolStats extends SolarNetControlMessage {

  public static final int ID = 53;
	
  public boolean query = false;

  public boolean internalReport = false;

  public long window;

  public String[] units = null;
  public int unitCount = 0;
  
  public HashMap<String, ArrayList<ConnectionStatsReport>> reports = null;

  public boolean debug = false;
  public HashMap<Integer, ConnectionStatsReportSimple> secureReports = null;
  public HashMap<Integer, ConnectionStatsReportSimple> connectionlessReports = null;
  
  public static class ConnectionStatsReport
  {
    public long date;    
    public String name;
    /**
     * A new report counts as connected and valid (invalid is false) until these defaults are
     * changed.
     */
    public boolean connected = true;
    public int connectionPercentage;
    public int connectionType;
    public double temperature;
    public int signalStrength;
    public boolean invalid = false;
  }
	
  public static class ConnectionStatsReportSimple
  {
      /**
       * Held as a double here, whereas ConnectionStatsReport stores its connection percentage as
       * an int.
       */
      public double connectionPercentage;
      public int totalReads;
      public int connectionType;
  }

  public void invoke(SolarNetControlPacketHandler h) {
    h.connectionProtocolStats(this);
  }
}
