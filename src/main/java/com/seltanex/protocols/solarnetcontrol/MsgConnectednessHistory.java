/*
 * Message with ID 44 for connectedness history. It holds request fields (query, window, unit or
 * units, organization and mode flags) alongside three optional result shapes: detailed reports per
 * key, aggregate OverallReport entries and SimpleReport entries. invoke passes the whole message
 * to the handler's connectednessHistory, and each result field stays null until it is filled.
 */
package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;
import java.util.HashMap;

public class MsgConnectednessHistory extends SolarNetControlMessage
{

  public static final int ID = 44;
	
  public boolean query = false;

  public boolean summaryOnly = false;
  public long window;
  public long startDate = 0; // The start of the window that is being returned.
  public long endDate = 0;   // The end of the window that is being returned.
	
  public String unit = null;
  public boolean reportQuery = false; 
  public boolean simple = false;
  public boolean globalQuery = false;
  public String organization = null;
  public String[] units = null;
	
  /**
   * Maps a String key to an array of detailed ConnectednessReport samples.
   */
  public HashMap<String, ConnectednessReport[]> reports = null;
  public ArrayList<OverallReport> summaryReports = null;
  public ArrayList<SimpleReport> simpleReports = null;

  /**
   * Aggregate counts for one point in time, with histogram-style int arrays kept for connected and
   * unconnected units separately.
   */
  public static class OverallReport {
    public int connected;
    public int notConnected;
    public int unitCount;
    public long time;

    /**
     * The 32-slot arrays are allocated at construction, so a new OverallReport holds zero-filled
     * arrays rather than nulls.
     */
    public int signalStrengths[] = new int[32];
    public int connectionlessSignalStrengthsConnected[] = new int[32];
    public int connectionlessSignalStrengthsUnconnected[] = new int[32];
    public int secureProtocolSignalStrengthsConnected[] = new int[32];
    public int secureProtocolSignalStrengthsUnconnected[] = new int[32];
    /**
     * The temperature arrays have 128 slots, unlike the 32 used by the signal-strength arrays.
     */
    public int connectedByTemperature[] = new int[128];
    public int notConnectedByTemperature[] = new int[128];
  }

  public static class SimpleReport {
    public long time;
    public long disconnectLength;
    public boolean connected;
  }
	
  public static class ConnectednessReport {
    public long time;

    public boolean connected;
    public boolean solarnet;
    public int connectionType;
    public int secondsSinceLastDataFromUnit;

    public double temperature;
    public double signalStrength;
    public double latitude;
    public double longitude;
  }

  public void invoke(SolarNetControlPacketHandler h)
  {
    h.connectednessHistory(this);
  }
}
