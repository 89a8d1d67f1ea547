/*
 * Defines a base record with an indexed timestamp and a field n, which four nested subclasses
 * extend with Doppler radar, sidefire radar, travel time and traffic service readings. Most
 * subtypes add paired a_ and sd_ numeric fields directly, while the sidefire subtype holds them in
 * a list of per-lane entries.
 */
package com.seltanex.solarnet;

import dev.morphia.annotations.Indexed;
import dev.morphia.annotations.Property;

import java.util.ArrayList;

public class ItsSensorRecord {
  /**
   * Persisted under the key t rather than timestamp, so queries against stored documents must use
   * t.
   */
  @Indexed
  @Property("t")
  public long timestamp;

  public int n;

  static public final class PeriodicDopplerRadarRecord extends ItsSensorRecord {
    public int a_avg;
    public double sd_avg;
    public int a_bq;
    public double sd_bq;
    public int a_tq;
    public double sd_tq;
    public int a_ct;
    public double sd_ct;
  }

  static public final class PeriodicSidefireRadarRecord extends ItsSensorRecord {
    static public class Lane {
      public int lane_num = 0;
      public int a_avg;
      public double sd_avg;
      public int a_85;
      public double sd_85;
      public int a_vol;
      public double sd_vol;
      public double a_occ;
      public double sd_occ;
      public double a_gap;
      public double sd_gap;
      public int a_c1;
      public double sd_c1;
      public int a_c2;
      public double sd_c2;
      public int a_c3;
      public double sd_c3;
      public int a_c4;
      public double sd_c4;
    }

    /**
     * Starts empty rather than null, so callers can add lanes without a null check; each Lane's
     * lane_num starts at 0.
     */
    public ArrayList<Lane> lanes = new ArrayList<Lane>();
  }

  static public final class PeriodicTravelTimeRecord extends ItsSensorRecord {
    /**
     * All four values start at -1 instead of 0, so fields never assigned read as -1.
     */
    public int a_avg = -1;
    public double sd_avg = -1;
    public double a_t = -1;
    public double sd_t = -1;

    /**
     * Prints n in brackets before the four values, e.g. n=3 with defaults gives "[3] -1, -1.0,
     * -1.0, -1.0".
     */
    public String toString() {
      return "[" + n + "] " + a_avg + ", " + sd_avg + ", " + a_t + ", " + sd_t;
    }
  }

  static public final class PeriodicTrafficServiceRecord extends ItsSensorRecord {
    public double a_averageSpeed;
    public double sd_averageSpeed;
    public double a_trafficTime;
    public double sd_trafficTime;
    public double a_distance;
    public double sd_distance;
    public double a_baseTime;
    public double sd_baseTime;
    public double a_baseSpeed;
    public double sd_baseSpeed;
  }

}
