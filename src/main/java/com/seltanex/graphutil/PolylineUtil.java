package com.seltanex.graphutil;

import java.util.Iterator;
import java.util.List;

import org.jxmapviewer.viewer.GeoPosition;

public class PolylineUtil
{

  /**
   * The list needs at least one vertex, because iter.next() throws NoSuchElementException on an
   * empty list. A single vertex gives length 0.
   */
  public static double polylineLength(List<GeoPosition> polyline)
  {
    double l = 0;
    Iterator<GeoPosition> iter = polyline.iterator();
    GeoPosition next = iter.next();
    double xs = next.getLongitude(), ys = next.getLatitude();
    double xe = 0, ye = 0;
    while (iter.hasNext())
    {
      next = iter.next();
      xe = next.getLongitude();
      ye = next.getLatitude();
      l += Math.hypot((xe - xs), (ye - ys));
      xs = xe;
      ys = ye;
    }
    return l;
  }

  public static GeoPosition[] calculatePositionAndDirection(List<GeoPosition> polyline, double percentage)
  {
    GeoPosition pos = null;
    GeoPosition dir = null;
    double prev = 0, l = 0, dist = 0, frac = 0, totalLength = polylineLength(polyline);
    // Lengths are planar distances in raw degrees, not metres. For example, a total length of 4 at
    // 50 percent gives a seek length of 2.
    double seek = totalLength * percentage / 100; // length to seek in polyline
    Iterator<GeoPosition> iter = polyline.iterator();
    GeoPosition next = iter.next();
    double xe = next.getLongitude(), ye = next.getLatitude();
    double xs = 0, ys = 0;
    while (iter.hasNext()) // find vertices
    {
      next = iter.next();
      xs = xe;
      ys = ye; // previous vertex
      xe = next.getLongitude();
      ye = next.getLatitude(); // next vertex
      dist = Math.hypot(xe - xs, ye - ys); // distance to next vertex
      prev = l; // length up to the previous vertex
      l += dist; // length up to the next vertex
      if (l >= seek) // the sought point lies on this segment, stop searching
      {
        frac = seek - prev; // length to travel from xs / ys towards xe / ye
        // GeoPosition takes latitude first, so the unit vector keeps its y step as latitude and
        // its x step as longitude.
        dir = new GeoPosition((ye - ys) / dist, (xe - xs) / dist); // normalised vector in direction of travel
        dist = l - prev; // segment length
        pos = new GeoPosition(ys + dir.getLatitude() * frac, xs + dir.getLongitude() * frac); // position on line
        break;
      }
    }
    // This is reached only when the loop never hit the seek length, for example a percentage above
    // 100. The point is then clamped to the last vertex, using the last segment's direction.
    if (pos==null)
    {
      dir = new GeoPosition((ye - ys) / dist, (xe - xs) / dist); // normalised vector in direction of travel
      pos = new GeoPosition(ye, xe);
    }
    return new GeoPosition[] { pos, dir };
  }

    
}
