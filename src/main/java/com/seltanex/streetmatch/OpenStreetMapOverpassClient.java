package com.seltanex.streetmatch;

import com.google.gson.Gson;
import com.seltanex.info.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Runs one Overpass API query (Overpass QL, JSON output) and hands the answer, or the error, to
 * its listener. Meant to run on an IO thread. The service address is the system property
 * seltanex.overpassUrl.
 */
public class OpenStreetMapOverpassClient implements Runnable
{
	private static final String LOG_ID = "OpenStreetMapOverpassClient";

	public static final String OVERPASS_URL = System.getProperty("seltanex.overpassUrl", "https://overpass-api.de/api/interpreter");

	/** Half the side of the box searched around a point by makeQueryString, in degrees (about 110 m of latitude). */
	private static final double QUERY_BOX_HALF_SIZE = 0.001;

	public interface OverpassResponseListener
	{
		void setOverpassResponse(OverpassResponse response);

		void setOverpassError(Exception errorException);
	}

	/** The JSON answer: nodes (with lat, lon) and ways (with their node ids and tags). */
	public static class OverpassResponse
	{
		public List<Element> elements;

		public static class Element
		{
			public String type;
			public long id;
			public double lat;
			public double lon;
			public long[] nodes;
			public Map<String, String> tags;
		}
	}

	private final OverpassResponseListener listener;
	private final String query;

	public OpenStreetMapOverpassClient(OverpassResponseListener listener, String query)
	{
		this.listener = listener;
		this.query = query;
	}

	/** The ways in a small box around the point, with their nodes. */
	public static String makeQueryString(double lat, double lon)
	{
		return "[out:json][timeout:25];(way(" + (lat - QUERY_BOX_HALF_SIZE) + "," + (lon - QUERY_BOX_HALF_SIZE) + ","
				+ (lat + QUERY_BOX_HALF_SIZE) + "," + (lon + QUERY_BOX_HALF_SIZE) + ");>;);out;";
	}

	@Override
	public void run()
	{
		OverpassResponse response;
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(OVERPASS_URL).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream())
			{
				out.write(("data=" + URLEncoder.encode(query, "UTF-8")).getBytes(StandardCharsets.UTF_8));
			}
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("Overpass answered " + c.getResponseCode() + " to " + query);
			try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))
			{
				response = new Gson().fromJson(in, OverpassResponse.class);
			}
		} catch (Exception e)
		{
			Log.warn(LOG_ID, "query failed", e);
			listener.setOverpassError(e);
			return;
		}
		listener.setOverpassResponse(response);
	}
}
