package stubs;

// Part of the SolarNet stand-in (SolarNetStandIn hands it these requests): the traffic service
// sensors and partner feed alerts of each organization, kept in memory, and SolarNet's traffic
// service, which answers a route sensor's call with the route between its two ends as the route
// service gives it (seltanex.routeUrl; the StreetMapStandIn here). A saved route sensor's readings
// are made from its route's length and a speed that varies over the day.

import com.seltanex.commandcenter.OpenStreetMapRouteClient;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.smartzone.PolylineListener;
import com.seltanex.solarnet.PartnerFeedInstancePayload;
import com.seltanex.trafficservice.TrafficServiceClientInfo;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.seltanex.trafficservice.TrafficServiceSensorPayload.TSSPGeoPosition;
import com.seltanex.util.GpsPosition;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jxmapviewer.viewer.GeoPosition;

class SmartZoneFeeds
{
	/** The one traffic service offered: routes. */
	static final TrafficServiceClientInfo ROUTE_SERVICE = new TrafficServiceClientInfo();
	static
	{
		ROUTE_SERVICE.providerId = "route";
		ROUTE_SERVICE.description = "Traffic-Aware Route";
		ROUTE_SERVICE.uiProviderClass = "com.seltanex.commandcenter.TrafficAwareRouteServiceProvider";
	}

	private final Map<String, Map<String, TrafficServiceSensorPayload>> trafficSensors = new HashMap<>();
	private final Map<String, Map<String, PartnerFeedInstancePayload>> partnerFeeds = new HashMap<>();

	/** The answer to a traffic service request made in an organization, or null when none is due. */
	MsgTrafficServiceSensor traffic(String organization, MsgTrafficServiceSensor m)
	{
		MsgTrafficServiceSensor r = new MsgTrafficServiceSensor();
		if (m.callService && m.servicePayload != null)
		{
			r.servicePayload = route(m.servicePayload);
			return r;
		}
		synchronized (this)
		{
			Map<String, TrafficServiceSensorPayload> sensors = trafficSensors.computeIfAbsent(organization, k -> new LinkedHashMap<>());
			if (m.fetchProviders)
				r.providerMap = Map.of(ROUTE_SERVICE.providerId, ROUTE_SERVICE);
			else if (m.fetchInstances)
				r.instances = sensors.values().toArray(new TrafficServiceSensorPayload[0]);
			else if (m.updates != null)
			{
				r.updates = Arrays.stream(m.updates).filter(Objects::nonNull).toArray(TrafficServiceSensorPayload[]::new);
				for (TrafficServiceSensorPayload u : r.updates) sensors.put(u.id, u);
				r.resultStatus = "S";
			}
			else if (m.deletes != null)
			{
				for (String id : m.deletes) sensors.remove(id);
				r.deletes = m.deletes;
				r.resultStatus = "S";
			}
			else
				return null;
		}
		return r;
	}

	/** The sensor with the route between its ends, or with why there is none. */
	private static TrafficServiceSensorPayload route(TrafficServiceSensorPayload p)
	{
		if (p.startPosition == null || p.endPosition == null)
		{
			p.serviceStatus = "the route's ends are not set";
			return p;
		}
		new OpenStreetMapRouteClient(new PolylineListener()
		{
			@Override
			public void setPolyline(List<GeoPosition> points)
			{
				p.routePolyline = points.stream().map(g -> new TSSPGeoPosition(g.getLatitude(), g.getLongitude())).toArray(TSSPGeoPosition[]::new);
				p.serviceStatus = null;
			}

			@Override
			public void actionCanceled()
			{
			}

			@Override
			public void cancelWithError(Exception errorException)
			{
				p.routePolyline = null;
				p.serviceStatus = "no route: " + errorException.getMessage();
			}
		}, new GeoPosition(p.startPosition.getLatitude(), p.startPosition.getLongitude()),
				new GeoPosition(p.endPosition.getLatitude(), p.endPosition.getLongitude())).run();
		return p;
	}

	/** Whether the sensor is a saved traffic service (route) sensor of the organization. */
	synchronized boolean saved(String organization, String sensorID)
	{
		return trafficSensors.getOrDefault(organization, Map.of()).containsKey(sensorID);
	}

	/**
	 * A saved route sensor's reading for the 15-minute period holding t (distance in meters, speeds
	 * in mph, travel times in seconds), at a speed of 45 +- 10 mph over the day against a base of
	 * 55 mph; null when the sensor has no route.
	 */
	synchronized Double reading(String organization, String sensorID, int readingType, long t)
	{
		TrafficServiceSensorPayload p = trafficSensors.getOrDefault(organization, Map.of()).get(sensorID);
		if (p == null || p.routePolyline == null || p.routePolyline.length < 2) return null;
		double meters = 0;
		for (int i = 1; i < p.routePolyline.length; i++)
			meters += new GpsPosition(p.routePolyline[i - 1].getLatitude(), p.routePolyline[i - 1].getLongitude(), 0)
					.distance(new GpsPosition(p.routePolyline[i].getLatitude(), p.routePolyline[i].getLongitude(), 0));
		double dayAngle = 2 * Math.PI * (t / SolarNetStandIn.PERIOD * SolarNetStandIn.PERIOD % SolarNetStandIn.DAY) / SolarNetStandIn.DAY;
		double mph = 45 + 10 * Math.sin(dayAngle + (sensorID.hashCode() & 0xffff) / 65536.0 * 2 * Math.PI);
		switch (readingType)
		{
		case ItsSource.TRAFFIC_SERVICE_DISTANCE: return meters;
		case ItsSource.TRAFFIC_SERVICE_AVERAGE_SPEED: return mph;
		case ItsSource.TRAFFIC_SERVICE_TRAVEL_TIME: return meters / (mph * 0.44704);
		case ItsSource.TRAFFIC_SERVICE_BASE_AVERAGE_SPEED: return 55.0;
		case ItsSource.TRAFFIC_SERVICE_BASE_TRAVEL_TIME: return meters / (55 * 0.44704);
		default: return null;
		}
	}

	/** The answer to a partner feed request made in an organization, or null when none is due. */
	synchronized MsgPartnerFeed partnerFeed(String organization, MsgPartnerFeed m)
	{
		Map<String, PartnerFeedInstancePayload> feeds = partnerFeeds.computeIfAbsent(organization, k -> new LinkedHashMap<>());
		MsgPartnerFeed r = new MsgPartnerFeed();
		if (m.fetchInstances)
			r.instances = feeds.values().toArray(new PartnerFeedInstancePayload[0]);
		else if (m.updates != null)
		{
			for (PartnerFeedInstancePayload u : m.updates) feeds.put(u.id, u);
			r.updates = m.updates;
			r.resultStatus = "S";
		}
		else if (m.deletes != null)
		{
			for (String id : m.deletes) feeds.remove(id);
			r.deletes = m.deletes;
			r.resultStatus = "S";
		}
		else
			return null;
		return r;
	}
}
