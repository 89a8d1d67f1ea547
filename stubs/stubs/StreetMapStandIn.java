package stubs;

// Stand-in for the two OpenStreetMap services the SmartZone map calls: the Overpass API (the roads
// around a point or in a box, with their nodes, as Overpass JSON) and the OSRM route service (the
// driving route between two points, as GeoJSON). Both compute their answers from a small road
// network in Overpass JSON form (default stubs/stubs/road-network.json: a grid of named streets).
// Start: java stubs.StreetMapStandIn [port [network file]] (port 8089); point Command Center at it with
// -Dseltanex.overpassUrl=http://localhost:8089/api/interpreter -Dseltanex.routeUrl=http://localhost:8089/route/v1/driving/

import com.google.gson.Gson;
import com.seltanex.streetmatch.OpenStreetMapOverpassClient.OverpassResponse;
import com.seltanex.streetmatch.OpenStreetMapOverpassClient.OverpassResponse.Element;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.geom.Line2D;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreetMapStandIn
{
	private static final double METERS_PER_DEGREE = 111320.0;
	private static final String NUMBER = "(-?[\\d.]+)";
	private static final Pattern AROUND = Pattern.compile("way\\(around:" + NUMBER + "," + NUMBER + "," + NUMBER + "\\)");
	private static final Pattern BOX = Pattern.compile("way\\(" + NUMBER + "," + NUMBER + "," + NUMBER + "," + NUMBER + "\\)");
	private static final Gson GSON = new Gson();

	private final Map<Long, Element> nodes = new HashMap<>();
	private final List<Element> ways = new ArrayList<>();
	/** Road graph: from a node, the nodes reachable in one step and how far, in metres. */
	private final Map<Long, Map<Long, Double>> edges = new HashMap<>();

	StreetMapStandIn(String networkFile) throws IOException
	{
		OverpassResponse network = GSON.fromJson(Files.readString(Paths.get(networkFile)), OverpassResponse.class);
		for (Element e : network.elements)
		{
			if ("node".equals(e.type)) nodes.put(e.id, e);
			else if ("way".equals(e.type)) ways.add(e);
		}
		for (Element w : ways)
		{
			boolean oneWay = w.tags != null && "yes".equals(w.tags.get("oneway"));
			for (int i = 1; i < w.nodes.length; i++)
			{
				double d = meters(nodes.get(w.nodes[i - 1]), nodes.get(w.nodes[i]));
				edges.computeIfAbsent(w.nodes[i - 1], k -> new HashMap<>()).put(w.nodes[i], d);
				if (!oneWay) edges.computeIfAbsent(w.nodes[i], k -> new HashMap<>()).put(w.nodes[i - 1], d);
			}
		}
	}

	/** Serves both services on localhost:port (port 0: any free port). */
	public static HttpServer start(int port, String networkFile) throws IOException
	{
		StreetMapStandIn s = new StreetMapStandIn(networkFile);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/interpreter", s::overpass);
		server.createContext("/route/v1/driving/", s::route);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, args.length > 1 ? args[1] : "stubs/stubs/road-network.json");
		System.out.println("Street map stand-in at http://localhost:" + server.getAddress().getPort());
	}

	/** x east and y north of p, in metres, on a plane true near latitude lat0. */
	private static double[] xy(Element p, double lat0)
	{
		return new double[] { p.lon * Math.cos(Math.toRadians(lat0)) * METERS_PER_DEGREE, p.lat * METERS_PER_DEGREE };
	}

	private static double meters(Element a, Element b)
	{
		double[] pa = xy(a, a.lat), pb = xy(b, a.lat);
		return Math.hypot(pa[0] - pb[0], pa[1] - pb[1]);
	}

	/** The query comes as the form field data (POST) or the URL parameter data (GET). */
	private void overpass(HttpExchange x) throws IOException
	{
		String form = "POST".equals(x.getRequestMethod()) ? new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				: x.getRequestURI().getRawQuery();
		String query = "";
		for (String field : (form == null ? "" : form).split("&"))
			if (field.startsWith("data=")) query = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
		List<Element> found = new ArrayList<>();
		Matcher m;
		if ((m = AROUND.matcher(query)).find())
		{
			double radius = Double.parseDouble(m.group(1));
			Element center = new Element();
			center.lat = Double.parseDouble(m.group(2));
			center.lon = Double.parseDouble(m.group(3));
			double[] c = xy(center, center.lat);
			for (Element w : ways)
			{
				for (int i = 1; i < w.nodes.length; i++)
				{
					double[] a = xy(nodes.get(w.nodes[i - 1]), center.lat), b = xy(nodes.get(w.nodes[i]), center.lat);
					if (Line2D.ptSegDist(a[0], a[1], b[0], b[1], c[0], c[1]) <= radius)
					{
						found.add(w);
						break;
					}
				}
			}
		}
		else if ((m = BOX.matcher(query)).find())
		{
			double south = Double.parseDouble(m.group(1)), west = Double.parseDouble(m.group(2));
			double north = Double.parseDouble(m.group(3)), east = Double.parseDouble(m.group(4));
			for (Element w : ways)
			{
				for (int i = 1; i < w.nodes.length; i++)
				{
					Element a = nodes.get(w.nodes[i - 1]), b = nodes.get(w.nodes[i]);
					if (new Line2D.Double(a.lon, a.lat, b.lon, b.lat).intersects(west, south, east - west, north - south))
					{
						found.add(w);
						break;
					}
				}
			}
		}
		else
		{
			send(x, 400, "{\"remark\": \"only way(around:r,lat,lon) and way(s,w,n,e) queries are known here\"}");
			return;
		}
		Set<Element> answer = new LinkedHashSet<>(found);
		for (Element w : found)
			for (long id : w.nodes) answer.add(nodes.get(id));
		OverpassResponse r = new OverpassResponse();
		r.elements = new ArrayList<>(answer);
		send(x, 200, GSON.toJson(r));
	}

	/** /route/v1/driving/lon,lat;lon,lat: the shortest way along the roads between the nodes nearest the two points. */
	private void route(HttpExchange x) throws IOException
	{
		String[] ends = x.getRequestURI().getPath().substring("/route/v1/driving/".length()).split(";");
		if (ends.length != 2)
		{
			send(x, 400, "{\"code\": \"InvalidQuery\", \"message\": \"two points are needed\"}");
			return;
		}
		long from = nearestNode(ends[0]), to = nearestNode(ends[1]);
		Map<Long, Double> dist = new HashMap<>();
		Map<Long, Long> previous = new HashMap<>();
		Set<Long> done = new HashSet<>();
		dist.put(from, 0.0);
		while (true)
		{
			Long u = null;
			for (Map.Entry<Long, Double> e : dist.entrySet())
				if (!done.contains(e.getKey()) && (u == null || e.getValue() < dist.get(u))) u = e.getKey();
			if (u == null || u == to) break;
			done.add(u);
			for (Map.Entry<Long, Double> e : edges.getOrDefault(u, Map.of()).entrySet())
			{
				double d = dist.get(u) + e.getValue();
				if (d < dist.getOrDefault(e.getKey(), Double.MAX_VALUE))
				{
					dist.put(e.getKey(), d);
					previous.put(e.getKey(), u);
				}
			}
		}
		if (!dist.containsKey(to))
		{
			send(x, 200, "{\"code\": \"NoRoute\", \"message\": \"no route between the points\", \"routes\": []}");
			return;
		}
		List<double[]> coordinates = new ArrayList<>();
		for (Long n = to; n != null; n = previous.get(n))
			coordinates.add(new double[] { nodes.get(n).lon, nodes.get(n).lat });
		Collections.reverse(coordinates);
		send(x, 200, "{\"code\": \"Ok\", \"routes\": [{\"distance\": " + dist.get(to) + ", \"geometry\": {\"type\": \"LineString\", \"coordinates\": "
				+ GSON.toJson(coordinates) + "}}]}");
	}

	/** The road node nearest to "lon,lat". */
	private long nearestNode(String lonLat)
	{
		String[] v = lonLat.split(",");
		Element p = new Element();
		p.lon = Double.parseDouble(v[0]);
		p.lat = Double.parseDouble(v[1]);
		long best = 0;
		double bestDistance = Double.MAX_VALUE;
		for (long id : nodes.keySet())
		{
			double d = meters(p, nodes.get(id));
			if (d < bestDistance)
			{
				bestDistance = d;
				best = id;
			}
		}
		return best;
	}

	private static void send(HttpExchange x, int status, String json) throws IOException
	{
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(status, body.length);
		try (OutputStream out = x.getResponseBody())
		{
			out.write(body);
		}
	}
}
