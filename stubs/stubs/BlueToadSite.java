package stubs;

// Stand-in for the BlueTOAD travel-time site that BlueTOADRequester reads: it serves the login
// form, logs any user in (a session cookie), and serves the live pair feed of a group as XML, made
// from a small data file (default stubs/stubs/bluetoad-pairs.csv, read at each request), to logged-in sessions only.
// Start: java stubs.BlueToadSite port [data file]; point the requester at it with
// -Dseltanex.bluetoadUrl=http://localhost:port

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class BlueToadSite
{
	private static final String COOKIE = "SESSbluetoad";
	private final String dataFile;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	BlueToadSite(String dataFile)
	{
		this.dataFile = dataFile;
	}

	/** Serves the site on localhost:port (port 0: any free port). */
	public static HttpServer start(int port, String dataFile) throws IOException
	{
		BlueToadSite site = new BlueToadSite(dataFile);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/user/login", site::login);
		server.createContext("/xml/bt_pairs/live", site::feed);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1)
		{
			System.out.println("usage: BlueToadSite port [data file]");
			System.exit(1);
		}
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/stubs/bluetoad-pairs.csv");
		System.out.println("BlueTOAD stand-in at http://localhost:" + server.getAddress().getPort());
	}

	private void login(HttpExchange x) throws IOException
	{
		if (!x.getRequestMethod().equals("POST"))
		{
			send(x, 200, "text/html", "<form method=\"post\" action=\"/user/login\"><input name=\"name\"><input name=\"pass\" type=\"password\">"
					+ "<input type=\"hidden\" name=\"form_id\" value=\"user_login\"><input type=\"submit\" name=\"op\" value=\"Log in\"></form>");
			return;
		}
		String form = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String name = null, pass = null, formId = null;
		for (String field : form.split("&"))
		{
			String[] kv = field.split("=", 2);
			String v = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
			if (kv[0].equals("name")) name = v;
			else if (kv[0].equals("pass")) pass = v;
			else if (kv[0].equals("form_id")) formId = v;
		}
		if (name == null || name.isEmpty() || pass == null || pass.isEmpty() || !"user_login".equals(formId))
		{
			send(x, 403, "text/html", "Sorry, unrecognized username or password.");
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		x.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
		send(x, 200, "text/html", "Logged in as " + name);
	}

	/** /xml/bt_pairs/live/GROUP gives that group's pairs; /xml/bt_pairs/live the first group's. */
	private void feed(HttpExchange x) throws IOException
	{
		String cookies = String.join(";", x.getRequestHeaders().getOrDefault("Cookie", List.of()));
		boolean loggedIn = false;
		for (String c : cookies.split(";"))
			loggedIn |= c.trim().startsWith(COOKIE + "=") && sessions.contains(c.trim().substring(COOKIE.length() + 1));
		if (!loggedIn)
		{
			send(x, 403, "text/html", "Access denied");
			return;
		}
		List<String[]> pairs = Files.readAllLines(Paths.get(dataFile)).stream().filter(l -> !l.isBlank() && !l.startsWith("#"))
				.map(l -> l.split(",")).collect(Collectors.toList());
		String[] path = x.getRequestURI().getPath().split("/");
		String group = path.length > 4 ? path[4] : pairs.isEmpty() ? "" : pairs.get(0)[0];
		String now = OffsetDateTime.now().withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<BtPairs>\n<AsOf>" + now + "</AsOf>\n");
		xml.append("<Pairs units=\"mi\" groupName=\"").append(group).append("\">\n");
		for (String[] p : pairs)
		{
			if (!p[0].equals(group)) continue;
			xml.append("<Pair><PairID>").append(p[1]).append("</PairID><Name>").append(p[2]).append("</Name>")
				.append("<FromDevice><DeviceID>").append(p[3]).append("</DeviceID></FromDevice>")
				.append("<ToDevice><DeviceID>").append(p[4]).append("</DeviceID></ToDevice>")
				.append("<Status>OK</Status><LastMatch>").append(now).append("</LastMatch>")
				.append("<Speed>").append(p[5]).append("</Speed><HistSpeed>").append(p[6]).append("</HistSpeed>")
				.append("<TravelTime>").append(p[7]).append("</TravelTime></Pair>\n");
		}
		xml.append("</Pairs>\n</BtPairs>\n");
		send(x, 200, "text/xml", xml.toString());
	}

	private static void send(HttpExchange x, int status, String type, String body) throws IOException
	{
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
		x.sendResponseHeaders(status, b.length);
		try (OutputStream out = x.getResponseBody())
		{
			out.write(b);
		}
	}
}
