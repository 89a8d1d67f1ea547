package com.seltanex.streetmatch;

import com.seltanex.solarnet.messages.DtoGeoPosition;
import com.seltanex.streetmatch.OpenStreetMapOverpassClient.OverpassResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Roads from an Overpass answer, and the geometry that matches a point with a road: distances in
 * metres (a flat approximation, good over a few kilometres), the nearest point on a road, the
 * road's direction there and the stretch of road around a point.
 */
public class OpenStreetMapHelper
{
	private static final double METERS_PER_DEGREE = 111320.0;

	/** How far along the road, each way from a sensor, a speed highlight route reaches, in metres. */
	public static final double SENSOR_PROXIMITY_METERS = 400.0;

	private static final Pattern MAXSPEED = Pattern.compile("\\s*(\\d+)\\s*(mph)?.*");

	/** A way tagged as a highway, with its points in order. */
	public static class OsmRoad
	{
		public long id;
		public String name;
		/** The name, or the road number when it has no name. */
		public String label;
		public String highwayType;
		/** The posted limit in mph, 0 when none is known. */
		public int speedLimit;
		/** Traffic only runs in the order of geoPoints. */
		public boolean oneWay;
		public List<DtoGeoPosition> geoPoints = new ArrayList<>();

		@Override
		public String toString()
		{
			return "{road " + id + " " + label + " " + highwayType + (oneWay ? " one way" : "") + "}";
		}
	}

	/** How a point lies against a road: the nearest point on it, how far that is, and the road's direction there. */
	public static class PolylineMatchingResult
	{
		public OsmRoad road;
		public DtoGeoPosition normalPoint;
		/** The road's direction at the normal point (a latitude, longitude difference). */
		public DtoGeoPosition exitVector;
		/** In metres. */
		public double distance;
		/** The road from the normal point on. */
		public List<DtoGeoPosition> polyline;
	}

	/** Where a point is nearest to a polyline: on segment `segment`, a fraction t along it. */
	private static class Nearest
	{
		int segment;
		double t;
		double distance;
		DtoGeoPosition point;
	}

	/** The roads (ways with a highway tag) of the answer; an empty list for an empty answer. */
	public static List<OsmRoad> parseOverpassResponse(OverpassResponse response)
	{
		List<OsmRoad> roads = new ArrayList<>();
		if (response == null || response.elements == null)
			return roads;
		Map<Long, DtoGeoPosition> nodes = new HashMap<>();
		for (OverpassResponse.Element e : response.elements)
		{
			if ("node".equals(e.type))
				nodes.put(e.id, new DtoGeoPosition(e.lat, e.lon));
		}
		for (OverpassResponse.Element e : response.elements)
		{
			if (!"way".equals(e.type) || e.tags == null || e.tags.get("highway") == null || e.nodes == null)
				continue;
			OsmRoad r = new OsmRoad();
			r.id = e.id;
			r.name = e.tags.get("name");
			r.label = r.name != null ? r.name : e.tags.get("ref");
			r.highwayType = e.tags.get("highway");
			r.speedLimit = parseSpeedLimit(e.tags.get("maxspeed"));
			String oneway = e.tags.get("oneway");
			r.oneWay = "yes".equals(oneway) || "true".equals(oneway) || "1".equals(oneway) || "-1".equals(oneway);
			for (long id : e.nodes)
			{
				DtoGeoPosition p = nodes.get(id);
				if (p != null)
					r.geoPoints.add(p);
			}
			// "-1" means traffic runs against the order of the nodes.
			if ("-1".equals(oneway))
				Collections.reverse(r.geoPoints);
			roads.add(r);
		}
		return roads;
	}

	/** "45 mph" gives 45; a bare number is km/h and is given in mph; anything else gives 0. */
	static int parseSpeedLimit(String maxspeed)
	{
		if (maxspeed == null)
			return 0;
		Matcher m = MAXSPEED.matcher(maxspeed);
		if (!m.matches())
			return 0;
		int value = Integer.parseInt(m.group(1));
		return m.group(2) != null ? value : (int) Math.round(value / 1.609344);
	}

	/** x (east) and y (north) in metres of p from origin. */
	private static double[] toMeters(DtoGeoPosition origin, DtoGeoPosition p)
	{
		return new double[] { (p.getLongitude() - origin.getLongitude()) * Math.cos(Math.toRadians(origin.getLatitude())) * METERS_PER_DEGREE,
				(p.getLatitude() - origin.getLatitude()) * METERS_PER_DEGREE };
	}

	private static double length(DtoGeoPosition a, DtoGeoPosition b)
	{
		double[] v = toMeters(a, b);
		return Math.hypot(v[0], v[1]);
	}

	private static DtoGeoPosition between(DtoGeoPosition a, DtoGeoPosition b, double t)
	{
		return new DtoGeoPosition(a.getLatitude() + t * (b.getLatitude() - a.getLatitude()), a.getLongitude() + t * (b.getLongitude() - a.getLongitude()));
	}

	private static Nearest nearest(DtoGeoPosition p, List<DtoGeoPosition> polyline)
	{
		if (p == null || polyline == null || polyline.isEmpty())
			return null;
		Nearest best = null;
		for (int i = 0; i < Math.max(1, polyline.size() - 1); i++)
		{
			DtoGeoPosition a = polyline.get(i);
			DtoGeoPosition b = polyline.get(Math.min(i + 1, polyline.size() - 1));
			double[] pa = toMeters(p, a);
			double[] pb = toMeters(p, b);
			double dx = pb[0] - pa[0], dy = pb[1] - pa[1];
			double len2 = dx * dx + dy * dy;
			double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(pa[0] * dx + pa[1] * dy) / len2));
			double d = Math.hypot(pa[0] + t * dx, pa[1] + t * dy);
			if (best == null || d < best.distance)
			{
				best = new Nearest();
				best.segment = i;
				best.t = t;
				best.distance = d;
				best.point = between(a, b, t);
			}
		}
		return best;
	}

	/** In metres; Double.MAX_VALUE for an empty polyline. */
	public static double distancePointToPolyline(DtoGeoPosition p, List<DtoGeoPosition> polyline)
	{
		Nearest n = nearest(p, polyline);
		return n == null ? Double.MAX_VALUE : n.distance;
	}

	/** The point of the polyline nearest to p, or null for an empty polyline. */
	public static DtoGeoPosition normalPointOnPolyline(DtoGeoPosition p, List<DtoGeoPosition> polyline)
	{
		Nearest n = nearest(p, polyline);
		return n == null ? null : n.point;
	}

	/** Null when the polyline has no segment of any length to match with. */
	public static PolylineMatchingResult matchPointWithPolyline(DtoGeoPosition p, List<DtoGeoPosition> polyline)
	{
		if (polyline == null || polyline.size() < 2)
			return null;
		Nearest n = nearest(p, polyline);
		DtoGeoPosition a = polyline.get(n.segment), b = polyline.get(n.segment + 1);
		if (a.getLatitude() == b.getLatitude() && a.getLongitude() == b.getLongitude())
			return null;
		PolylineMatchingResult r = new PolylineMatchingResult();
		r.normalPoint = n.point;
		r.distance = n.distance;
		r.exitVector = new DtoGeoPosition(b.getLatitude() - a.getLatitude(), b.getLongitude() - a.getLongitude());
		r.polyline = new ArrayList<>();
		r.polyline.add(n.point);
		r.polyline.addAll(polyline.subList(n.segment + 1, polyline.size()));
		return r;
	}

	/** "Northbound", "Southbound", "Eastbound" or "Westbound", whichever the vector is nearest to. */
	public static String classifyDirection(DtoGeoPosition vector)
	{
		double north = vector.getLatitude(), east = vector.getLongitude();
		if (Math.abs(north) >= Math.abs(east))
			return north >= 0 ? "Northbound" : "Southbound";
		return east >= 0 ? "Eastbound" : "Westbound";
	}

	public static String oppositeDirection(String direction)
	{
		switch (direction)
		{
		case "Northbound": return "Southbound";
		case "Southbound": return "Northbound";
		case "Eastbound": return "Westbound";
		case "Westbound": return "Eastbound";
		default: return direction;
		}
	}

	/**
	 * The stretch of the polyline from SENSOR_PROXIMITY_METERS before the point nearest the sensor
	 * to as far after it (or the polyline's ends), in the polyline's order.
	 */
	public static List<DtoGeoPosition> chopPolylineToSensorProximity(DtoGeoPosition sensor, List<DtoGeoPosition> polyline)
	{
		List<DtoGeoPosition> result = new ArrayList<>();
		Nearest n = nearest(sensor, polyline);
		if (n == null || polyline.size() < 2)
		{
			if (polyline != null) result.addAll(polyline);
			return result;
		}
		double[] at = new double[polyline.size()];
		for (int i = 1; i < polyline.size(); i++)
			at[i] = at[i - 1] + length(polyline.get(i - 1), polyline.get(i));
		double here = at[n.segment] + n.t * (at[n.segment + 1] - at[n.segment]);
		double from = Math.max(0, here - SENSOR_PROXIMITY_METERS), to = Math.min(at[at.length - 1], here + SENSOR_PROXIMITY_METERS);
		result.add(pointAt(polyline, at, from));
		for (int i = 0; i < polyline.size(); i++)
		{
			if (at[i] > from && at[i] < to)
				result.add(polyline.get(i));
		}
		result.add(pointAt(polyline, at, to));
		return result;
	}

	/** The point `distance` metres along the polyline, given the distance at each of its points. */
	private static DtoGeoPosition pointAt(List<DtoGeoPosition> polyline, double[] at, double distance)
	{
		for (int i = 1; i < polyline.size(); i++)
		{
			if (distance <= at[i])
			{
				double len = at[i] - at[i - 1];
				return between(polyline.get(i - 1), polyline.get(i), len == 0 ? 0 : (distance - at[i - 1]) / len);
			}
		}
		return polyline.get(polyline.size() - 1);
	}
}
