package com.seltanex.commandcenter;

import com.google.gson.Gson;
import com.seltanex.info.Log;
import com.seltanex.smartzone.PolylineListener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Asks the route service (the OSRM HTTP interface) for the driving route between two points and
 * gives its points to the listener, or the error. Meant to run on an IO thread. The service
 * address is the system property seltanex.routeUrl.
 */
public class OpenStreetMapRouteClient implements Runnable
{
	private static final String LOG_ID = "OpenStreetMapRouteClient";

	public static final String ROUTE_URL = System.getProperty("seltanex.routeUrl", "https://router.project-osrm.org/route/v1/driving/");

	/** The part of the service's JSON answer that is used. */
	private static class RouteResponse
	{
		String code;
		String message;
		Route[] routes;

		static class Route
		{
			Geometry geometry;
		}

		static class Geometry
		{
			double[][] coordinates;
		}
	}

	private final PolylineListener listener;
	private final GeoPosition start;
	private final GeoPosition end;

	public OpenStreetMapRouteClient(PolylineListener listener, GeoPosition start, GeoPosition end)
	{
		this.listener = listener;
		this.start = start;
		this.end = end;
	}

	@Override
	public void run()
	{
		List<GeoPosition> points = new ArrayList<>();
		try
		{
			// The service takes longitude before latitude.
			URL url = new URL(ROUTE_URL + start.getLongitude() + "," + start.getLatitude() + ";" + end.getLongitude() + ","
					+ end.getLatitude() + "?overview=full&geometries=geojson");
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			RouteResponse response;
			try (Reader in = new InputStreamReader(c.getResponseCode() == HttpURLConnection.HTTP_OK ? c.getInputStream() : c.getErrorStream(),
					StandardCharsets.UTF_8))
			{
				response = new Gson().fromJson(in, RouteResponse.class);
			}
			if (response == null || !"Ok".equals(response.code) || response.routes == null || response.routes.length < 1)
				throw new IOException("no route from " + start + " to " + end + (response != null ? ": " + response.code + " " + response.message : ""));
			for (double[] lonLat : response.routes[0].geometry.coordinates)
				points.add(new GeoPosition(lonLat[1], lonLat[0]));
		} catch (Exception e)
		{
			Log.warn(LOG_ID, "route request failed", e);
			listener.cancelWithError(e);
			return;
		}
		listener.setPolyline(points);
	}
}
