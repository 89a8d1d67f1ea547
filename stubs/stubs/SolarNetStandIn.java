// Stand-in for the SolarNet server that Command Center logs in to (the server itself is not rebuilt).
// It is a server end of the project's own wire stack, keeps its data in memory (read at start from a
// JSON seed file: organizations with their settings, library size, notifications, accounts, units,
// logs and legacy jobsites, SmartZone scenarios, snapshots, ITS sensors and sources; the status
// message, terms and release notes), answers Command Center's requests from that data and changes it
// as they ask. Its font database, which the libraries name, starts with the program's own fonts.
// Sensor readings are made from each source's reading profile, or a saved route sensor's route (every
// 15 minutes); active scenarios are evaluated against them for the live status, and a day's readings
// of a sensor are served as an archive over HTTP. It also answers the organization lookup (a line of text on port
// 2013), serves the update map files over HTTP from a folder, and answers the debug menu's reports
// (unit times, units behind the newest release, units sharing a SolarComm id). A client's sessions
// with units are forwarded to stand-in units (StandInUnit), which the seed starts (a SolarNet unit's
// battery level, compass heading and earlier connections; each unit reports its latest seed position
// as its GPS data); the reports on units' histories (bad batteries, connectedness, protocol
// connections, display history, sensor performance) are computed from their records. Everything
// listens on the loopback interface only.
// Start: mvn -q compile exec:java -Dexec.mainClass=stubs.SolarNetStandIn
// Settings (system properties): seltanex.standin.solarnetPort (2006), seltanex.standin.lookupPort (2013),
// seltanex.standin.httpPort (8086), seltanex.standin.seed (stubs/solarnet-data/seed.json),
// seltanex.standin.updates (stubs/solarnet-data/updates), seltanex.standin.liveStatusMillis (15000).
// A log date of 0 or less in the seed counts back from the start (-3600000: an hour before).
package stubs;

import com.google.gson.Gson;
import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.info.Log;
import com.seltanex.its.ArchivedSensorMetadata;
import com.seltanex.its.ExecutionRecord;
import com.seltanex.librarian.Librarian;
import com.seltanex.librarian.LibrarianServer;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierConnectToUnit;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.carrier.MsgClientDetails;
import com.seltanex.protocols.carrier.MsgDebug;
import com.seltanex.protocols.carrier.MsgDebugLog;
import com.seltanex.protocols.carrier.MsgGetBadBatteryReport;
import com.seltanex.protocols.carrier.MsgGetDebugLogs;
import com.seltanex.protocols.carrier.MsgGetReleasedTRAFIXVersions;
import com.seltanex.protocols.carrier.MsgGetRemoteFile;
import com.seltanex.protocols.carrier.MsgLogDebugInfo;
import com.seltanex.protocols.carrier.MsgLogLevels;
import com.seltanex.protocols.carrier.MsgRevisionNotes;
import com.seltanex.protocols.carrier.MsgSetStatusMessage;
import com.seltanex.protocols.carrier.MsgSetTermsAndConditions;
import com.seltanex.protocols.carrier.MsgSoftwareVersionReport;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.*;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSensor;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications.NotificationGroup;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications.NotificationGroup.Notification;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.solarnet.ItsSensorRecord;
import com.seltanex.solarnet.LogEntry;
import com.seltanex.solarnet.ScenarioSnapshot;
import com.seltanex.solarnet.SmartZoneDemoBase;
import com.seltanex.solarnet.StatusMessage;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.solarnet.messages.MsgLogin;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.BadBatteryRecordData;
import com.seltanex.util.BadBatteryReportData;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MessageBoardTypes;
import com.seltanex.util.SoftwareVersionReportData;
import com.seltanex.util.Utilities;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.bson.types.ObjectId;

public class SolarNetStandIn
{
	private static final String LOG_ID = "SolarNetStandIn";
	private static final Gson GSON = new Gson();

	/** The seed file's form, and the data kept in memory. */
	static class Data
	{
		StatusMessage statusMessage;
		String terms, smartzoneTerms;
		long termsDate, smartzoneTermsDate;
		Notes releaseNotes;
		List<String> releasedTrafixVersions = new ArrayList<>();
		List<Org> organizations = new ArrayList<>();
	}

	static class Notes
	{
		String version, notes;
	}

	/** An organization (masterOrgId names the organization it is a sub-organization of) and what it holds. */
	static class Org extends MsgOrganizationList.Organization
	{
		MsgOrganizationSettings settings;
		MsgLibraryDescription library;
		/** Notifications by unit id; "" holds the organization-wide ones. */
		Map<String, List<Notification>> notifications = new HashMap<>();
		List<Account> accounts = new ArrayList<>();
		List<Unit> units = new ArrayList<>();
		List<LogEntry> logs = new ArrayList<>();
		/** Legacy jobsites (of before jobsites were sub-organizations), until converted. */
		List<MsgJobsiteList.JobsiteMsg> jobsites = new ArrayList<>();
		// SmartZone: the scenarios and their snapshots, the ITS sensors (active, and those the
		// organization could activate), the active sources, and reading profiles of sources by
		// qualified id (base value and daily swing; a reading type's default where none is given).
		List<MsgScenarioList.ScenarioMsg> scenarios = new ArrayList<>();
		List<Snapshot> snapshots = new ArrayList<>();
		List<ItsSensor> sensors = new ArrayList<>(), sensorsAvailable = new ArrayList<>();
		List<ItsSource> sources = new ArrayList<>();
		Map<String, double[]> profiles = new HashMap<>();
		/** A demo organization's SmartZone content as it was created (JSON of a Demo), which a reset restores. */
		String demoOriginal;
	}

	/** A stored copy of a scenario. */
	static class Snapshot extends MsgScenarioSnapshot.SnapshotSummary
	{
		MsgScenarioList.ScenarioMsg scenario;
	}

	static class Account extends MsgUserAccount
	{
		String acknowledgedNotes;
	}

	static class Unit extends MsgCreateUnit
	{
		/** Position history, oldest first, in GpsPosition's info variable form. */
		String[] positions;
		/** The stand-in unit's seed (StandInUnit.seed): battery level, heading, earlier connections (times of 0 or less count back from the start). */
		double battery, heading;
		List<StandInUnit.Connection> connections;
	}

	/** What one connection logged remotely (MsgLogDebugInfo). */
	static class DebugLog
	{
		final MsgDebugLog.LogDescription description = new MsgDebugLog.LogDescription();
		final StringBuilder text = new StringBuilder();
	}

	interface Job
	{
		void run() throws Exception;
	}

	private final Data data;
	private final File updates;
	private final List<Client> clients = new ArrayList<>();
	private final SmartZoneFeeds feeds = new SmartZoneFeeds();
	private final List<DebugLog> debugLogs = new ArrayList<>();
	private final Map<String, LibrarianServer> libraries = new HashMap<>();
	private File libraryDir;
	/** The fonts in the database, which every library names: the project's own (src/main/resources/fonts). */
	private final List<DisplayFont> fonts = new ArrayList<>(Arrays.asList(new LocalDisplayFontManager(null, LocalDisplayFontManager.SHIPPED_FONT_LIST).getFonts()));
	private DirectConnectionManager connections;
	private HttpServer http;
	private ScheduledExecutorService liveStatus;
	private String archiveBase;

	public SolarNetStandIn(File seed, File updates) throws IOException
	{
		data = GSON.fromJson(FileUtils.slurp(seed), Data.class);
		this.updates = updates.getCanonicalFile();
		long now = System.currentTimeMillis();
		for(Org o : data.organizations)
		{
			for(ItsSensor x : o.sensorsAvailable) if(x.sourcesProvided == null) x.sourcesProvided = provided(x);
			for(ItsSensor x : o.sensors) if(x.sourcesProvided == null) x.sourcesProvided = provided(x);
			for(Unit u : o.units) if(u.positions != null && u.positions.length > 0) StandInUnit.get(u.id).setConfiguration("GPS Data", u.positions[u.positions.length - 1]);
			for(LogEntry e : o.logs)
			{
				if(e.date <= 0) e.date += now;
				if(e.accountID != null && ObjectId.isValid(e.accountID)) e.account = new ObjectId(e.accountID);
			}
			for(Unit u : o.units)
			{
				if(u.connections != null) for(StandInUnit.Connection c : u.connections)
				{
					if(c.connected <= 0) c.connected += now;
					if(c.disconnected < 0) c.disconnected += now;
				}
				boolean radar = MessageBoardTypes.MB_TYPE_RADAR_SPEED_TRAILER.equals(u.messageBoardType)
						|| MessageBoardTypes.MB_TYPE_SPEED_LIMIT_TRAILER.equals(u.messageBoardType) || u.sensorType != null;
				if(u.battery > 0) StandInUnit.get(u.id).seed(u.battery, u.heading, radar, u.connections);
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		SolarNetStandIn s = new SolarNetStandIn(new File(System.getProperty("seltanex.standin.seed", "stubs/solarnet-data/seed.json")),
				new File(System.getProperty("seltanex.standin.updates", "stubs/solarnet-data/updates")));
		s.start(Integer.getInteger("seltanex.standin.solarnetPort", 2006), Integer.getInteger("seltanex.standin.lookupPort", 2013),
				Integer.getInteger("seltanex.standin.httpPort", 8086));
		new CountDownLatch(1).await();
	}

	public void start(int solarnetPort, int lookupPort, int httpPort) throws IOException
	{
		connections = new DirectConnectionManager("127.0.0.1", 0, null, false);
		connections.listen(c -> new Thread(() -> serve(c), "SolarNetStandIn-login").start(), solarnetPort, true, null);
		connections.listen(c -> new Thread(() -> lookup(c), "SolarNetStandIn-lookup").start(), lookupPort, true, null);
		connections.start();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		http.createContext("/", this::serveFile);
		http.createContext("/archives/", this::serveArchive);
		archiveBase = "http://127.0.0.1:" + http.getAddress().getPort() + "/archives/";
		liveStatus = Executors.newSingleThreadScheduledExecutor();
		long every = Long.getLong("seltanex.standin.liveStatusMillis", 15000);
		liveStatus.scheduleAtFixedRate(() -> on(this::sendExecutionRecords), every, every, TimeUnit.MILLISECONDS);
		http.start();
		Log.info(LOG_ID, "SolarNet stand-in: logins on port %d, organization lookup on port %d, update maps on http://localhost:%d/",
				solarnetPort, lookupPort, httpPort);
	}

	public void stop()
	{
		connections.closeListeningPorts();
		http.stop(0);
		liveStatus.shutdownNow();
		synchronized(this)
		{
			for(Client c : new ArrayList<>(clients)) c.carrier.dispose();
		}
	}

	private synchronized void on(Job job)
	{
		try
		{
			job.run();
		}
		catch(Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	/** A login: checked against the accounts; if accepted, the connection becomes a client's. */
	private void serve(ConnectionManagerConnection c)
	{
		try
		{
			MsgLogin login = GSON.fromJson(FileUtils.readLongUTF(c.getInputStream()), MsgLogin.class);
			MsgLoginResponse response = new MsgLoginResponse();
			Client client = new Client();
			synchronized(this)
			{
				client.account = account(login.organization, login.username);
				response.explanation = refusal(client.account, login.password);
				response.success = response.explanation == null;
				if(response.success)
				{
					client.login = client.current = orgOfAccount(client.account.id);
					response.account = publicCopy(client.account);
					response.enterprise = client.login.enterprise;
					response.organizationID = client.login.id;
					response.masterOrganizationID = master(client.login);
					response.protocolVersion = SecureProtocol.MAX_PROTOCOL_VERSION;
					log(client.login, client.account, null, LogEntry.TAG_SOLARNET, "Logged in (version %s)", login.version);
				}
			}
			Log.info(LOG_ID, "Login of %s / %s from %s: %s", login.organization, login.username, c.getHostName(),
					response.success ? "accepted" : response.explanation);
			FileUtils.writeLongUTF(c.getOutputStream(), GSON.toJson(response));
			if(!response.success)
			{
				c.getOutputStream().flush();
				c.close();
				return;
			}
			client.smartzone = login.smartzone;
			client.start(c, response.protocolVersion);
		}
		catch(Exception ex)
		{
			Log.warn(LOG_ID, ex);
			c.close();
		}
	}

	/** The organization lookup: a name in, the name of its server out ("" when the seed names none). */
	private void lookup(ConnectionManagerConnection c)
	{
		try
		{
			String name = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).readLine();
			String server;
			synchronized(this)
			{
				Org o = name == null ? null : orgByName(name.trim());
				server = o == null || o.masterServer == null ? "" : o.masterServer;
			}
			c.getOutputStream().write((server + "\n").getBytes(StandardCharsets.UTF_8));
			c.getOutputStream().flush();
		}
		catch(IOException ex)
		{
			Log.warn(LOG_ID, ex);
		}
		finally
		{
			c.close();
		}
	}

	private void serveFile(HttpExchange x) throws IOException
	{
		try
		{
			byte[] body;
			try
			{
				body = Files.readAllBytes(updateFile(x.getRequestURI().getPath()).toPath());
			}
			catch(IOException ex)
			{
				x.sendResponseHeaders(404, -1);
				return;
			}
			x.getResponseHeaders().set("Content-Type", "text/plain");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
		}
		finally
		{
			x.close();
		}
	}

	/** A file of the update folder, by URL path. */
	private File updateFile(String path) throws IOException
	{
		File f = new File(updates, path).getCanonicalFile();
		if(!f.getPath().startsWith(updates.getPath() + File.separator) || !f.isFile()) throw new FileNotFoundException(path);
		return f;
	}

	/** Hook for the message libraries: each organization's Librarian, answering on sub-protocol 5. */
	private LibrarianServer library(Org o) throws IOException
	{
		LibrarianServer s = libraries.get(o.id);
		if(s == null)
		{
			if(libraryDir == null) libraryDir = Files.createTempDirectory("solarnet-standin-libraries").toFile();
			libraries.put(o.id, s = new LibrarianServer(new Librarian(new File(libraryDir, o.id).getPath())));
		}
		return s;
	}

	// ---- the data ----

	private static <T> T copy(Object o, Class<T> c)
	{
		return GSON.fromJson(GSON.toJsonTree(o), c);
	}

	private static MsgUserAccount publicCopy(Account a)
	{
		MsgUserAccount p = copy(a, MsgUserAccount.class);
		p.password = null;
		return p;
	}

	private static MsgCreateUnit wire(Unit u, Org o)
	{
		MsgCreateUnit w = copy(u, MsgCreateUnit.class);
		w.organization = o.id;
		w.currentlyConnected = false;
		return w;
	}

	private static MsgOrganizationList.Organization row(Org o)
	{
		MsgOrganizationList.Organization r = copy(o, MsgOrganizationList.Organization.class);
		r.unitCount = o.units.size();
		for(Unit u : o.units)
		{
			if(u.deleted) continue;
			r.undeletedUnitCount++;
			if(u.active) r.activeUnitCount++;
		}
		return r;
	}

	private static String master(Org o)
	{
		return o.masterOrgId == null || o.masterOrgId.isEmpty() ? o.id : o.masterOrgId;
	}

	private Org org(String id)
	{
		for(Org o : data.organizations) if(o.id.equals(id)) return o;
		return null;
	}

	private Org orgByName(String name)
	{
		for(Org o : data.organizations) if(o.name.equalsIgnoreCase(name)) return o;
		return null;
	}

	private Org orgOfAccount(String id)
	{
		for(Org o : data.organizations) for(Account a : o.accounts) if(a.id.equals(id)) return o;
		return null;
	}

	private Org orgOfUnit(String id)
	{
		for(Org o : data.organizations) for(Unit u : o.units) if(u.id.equals(id)) return o;
		return null;
	}

	private Account account(String organization, String username)
	{
		Org o = organization == null ? null : orgByName(organization);
		if(o != null) for(Account a : o.accounts) if(!a.deleted && a.username.equalsIgnoreCase(username)) return a;
		return null;
	}

	/** Why a login is refused, or null if it is accepted. */
	private String refusal(Account a, String password)
	{
		if(a == null || a.password == null || !a.password.equals(password)) return "Unknown organization or user name, or wrong password.";
		if(!a.enabled) return "This account is disabled.";
		if(!orgOfAccount(a.id).enabled) return "This organization is disabled.";
		return null;
	}

	private void log(Org o, Account a, String unit, String tag, String format, Object... args)
	{
		LogEntry e = new LogEntry();
		e.date = System.currentTimeMillis();
		if(ObjectId.isValid(o.id)) e.organization = new ObjectId(o.id);
		if(a != null)
		{
			e.accountID = a.id;
			if(ObjectId.isValid(a.id)) e.account = new ObjectId(a.id);
		}
		e.unit = unit;
		e.tag = tag;
		e.message = String.format(format, args);
		o.logs.add(e);
	}

	private static boolean matches(String wanted, String value)
	{
		return wanted != null && !wanted.isEmpty() && value != null && value.toLowerCase().contains(wanted.toLowerCase());
	}

	/** The value of the first pair (wanted, value) that matches, or null. */
	private static String match(String... pairs)
	{
		for(int i = 0; i + 1 < pairs.length; i += 2) if(matches(pairs[i], pairs[i + 1])) return pairs[i + 1];
		return null;
	}

	/** A found unit in the form Command Center's find dialogs read: "KEY => ORGANIZATION.UNIT (active)" or "(deactivated)". */
	private static String found(String key, Org o, Unit u)
	{
		return String.format("%s => %s.%s (%s)", key, o.name, u.name, u.active ? "active" : "deactivated");
	}

	private static MsgUnitList units(Org o)
	{
		MsgUnitList r = new MsgUnitList();
		r.organization = o.id;
		r.units = o.units.stream().filter(u -> !u.deleted).map(u -> wire(u, o)).toArray(MsgCreateUnit[]::new);
		return r;
	}

	/** The span of a unit's connection records that covers t, or else the last one before t (the unit away since it ended), or null. */
	private static StandInUnit.Connection at(List<StandInUnit.Connection> spans, long t)
	{
		StandInUnit.Connection at = null;
		for(StandInUnit.Connection c : spans) if(c.connected <= t) at = c;
		return at;
	}

	/**
	 * A unit's connection reports for a range, from its connection records: each connection in it
	 * (a return, with how long the unit was away), a loss it has not come back from, and whether it
	 * is connected at the range's end (or now).
	 */
	private static ArrayList<MsgReportConnectedness.ConnectionReport> connectionReports(String unitID, long start, long end)
	{
		ArrayList<MsgReportConnectedness.ConnectionReport> l = new ArrayList<>();
		List<StandInUnit.Connection> spans = StandInUnit.get(unitID).connections();
		long stop = Math.min(end, System.currentTimeMillis()), away = 0;
		for(StandInUnit.Connection c : spans)
		{
			if(c.connected >= start && c.connected < stop) l.add(connectionReport(unitID, away == 0 ? c.connected : away, true, away == 0 ? 0 : c.connected - away));
			away = c.disconnected;
		}
		if(away != 0 && away >= start && away < stop) l.add(connectionReport(unitID, away, false, 0));
		StandInUnit.Connection last = at(spans, stop);
		if(last != null) l.add(connectionReport(unitID, stop, last.covers(stop), 0));
		return l;
	}

	private static MsgReportConnectedness.ConnectionReport connectionReport(String unitID, long time, boolean connected, long disconnectLength)
	{
		MsgReportConnectedness.ConnectionReport r = new MsgReportConnectedness.ConnectionReport();
		r.unit = unitID;
		r.time = time;
		r.connected = connected;
		r.disconnectLength = disconnectLength;
		return r;
	}

	/**
	 * A unit's bad battery incidents of the last 10 days, from its battery readings, as the report's
	 * dialog explains them: a rise from below 12.3 V to above 13.5 V in less than 4 hours.
	 */
	private static List<BadBatteryRecordData> badBattery(String unitID)
	{
		List<BadBatteryRecordData> records = new ArrayList<>();
		long now = System.currentTimeMillis(), low = 0;
		double min = 0;
		for(SensorLogDataPoint p : StandInUnit.get(unitID).readings("Battery Voltage", now - 10 * DAY, now))
		{
			if(p.value < 12.3)
			{
				min = low == 0 ? p.value : Math.min(min, p.value);
				low = p.time;
			}
			else if(p.value > 13.5 && low != 0)
			{
				if(p.time - low < 4 * 3600000L) records.add(new BadBatteryRecordData(unitID, p.time, min, p.value, p.time - low));
				low = 0;
			}
		}
		return records;
	}

	/** Moves an ITS sensor, with its sources, to another organization. */
	private static void moveSensor(Org from, Org to, ItsSensor s)
	{
		from.sensors.remove(s);
		ItsSensor available = sensor(from.sensorsAvailable, s.id);
		if(available != null)
		{
			from.sensorsAvailable.remove(available);
			to.sensorsAvailable.add(available);
		}
		List<ItsSource> sources = from.sources.stream().filter(x -> !x.isVirtual() && s.id.equals(x.getSensorId())).collect(Collectors.toList());
		from.sources.removeAll(sources);
		activate(to, s);
		to.sources.addAll(sources);
	}

	private static MsgSetNotifications notifications(Org o)
	{
		List<NotificationGroup> groups = new ArrayList<>();
		groups.add(group(new String[0], o.notifications.getOrDefault("", new ArrayList<>())));
		for(Map.Entry<String, List<Notification>> e : o.notifications.entrySet())
			if(!e.getKey().isEmpty()) groups.add(group(new String[] { e.getKey() }, e.getValue()));
		MsgSetNotifications r = new MsgSetNotifications();
		r.notifications = groups.toArray(new NotificationGroup[0]);
		return r;
	}

	private static NotificationGroup group(String[] units, List<Notification> list)
	{
		NotificationGroup g = new NotificationGroup();
		g.unitIDs = units;
		g.addNotifications = list.toArray(new Notification[0]);
		g.removeNotifications = new Notification[0];
		return g;
	}

	// ---- SmartZone ----

	/** The base SmartZone demo organization, which new demo organizations copy. */
	static final String BASE_DEMO = "5c12d452e3274056f3ce16df";
	static final long PERIOD = 15 * 60000L, DAY = 86400000L;
	/** Default reading profiles by reading type (0 to 23): base value and daily swing. */
	private static final double[][] PROFILES = { {55, 10}, {70, 15}, {0, 0}, {0, 0}, {40, 20}, {6, 2}, {48, 8}, {62, 8}, {20, 15}, {30, 20},
			{2500, 1000}, {10, 8}, {6, 4}, {3, 2}, {1, 1}, {12, 6}, {3, 0}, {240, 60}, {45, 10}, {200, 0}, {55, 0}, {50, 12}, {0, 0}, {1, 0} };

	/** A demo organization's SmartZone content: what a new demo copies from the base demo, and what a reset restores. */
	static class Demo
	{
		List<Unit> units;
		List<MsgScenarioList.ScenarioMsg> scenarios;
		List<ItsSensor> sensors, sensorsAvailable;
		List<ItsSource> sources;
		Map<String, double[]> profiles;

		Demo()
		{
		}

		Demo(Org o)
		{
			units = o.units;
			scenarios = o.scenarios;
			sensors = o.sensors;
			sensorsAvailable = o.sensorsAvailable;
			sources = o.sources;
			profiles = o.profiles;
		}

		void restore(Org o)
		{
			o.units = units;
			o.scenarios = scenarios;
			o.sensors = sensors;
			o.sensorsAvailable = sensorsAvailable;
			o.sources = sources;
			o.profiles = profiles;
			o.snapshots = new ArrayList<>();
		}
	}

	private static MsgScenarioList scenarios(Org o)
	{
		MsgScenarioList r = new MsgScenarioList();
		r.organization = o.id;
		r.scenarios = o.scenarios.toArray(new MsgScenarioList.ScenarioMsg[0]);
		return r;
	}

	private static MsgScenarioList.ScenarioMsg scenario(Org o, String id)
	{
		for(MsgScenarioList.ScenarioMsg s : o.scenarios) if(s.scenarioID.equals(id)) return s;
		return null;
	}

	private static MsgItsDataSources its(Org o)
	{
		MsgItsDataSources r = new MsgItsDataSources();
		r.orgID = o.id;
		r.sources = o.sources.toArray(new ItsSource[0]);
		r.sensors = o.sensors.toArray(new ItsSensor[0]);
		r.sensorsAvailable = o.sensorsAvailable.toArray(new ItsSensor[0]);
		return r;
	}

	private static ItsSensor sensor(List<ItsSensor> list, String id)
	{
		for(ItsSensor s : list) if(s.id.equals(id)) return s;
		return null;
	}

	/** An active source of the organization by its id or qualified id. */
	private static ItsSource source(Org o, String id)
	{
		for(ItsSource s : o.sources) if(s.id.equals(id) || s.getQualifiedSourceId().equals(id)) return s;
		return null;
	}

	/** Makes a sensor active in the organization (in place of one of the same id), with the sources its type provides. */
	private static void activate(Org o, ItsSensor s)
	{
		if(s.sourcesProvided == null) s.sourcesProvided = provided(s);
		o.sensors.removeIf(x -> x.id.equals(s.id));
		o.sensors.add(s);
	}

	/** The sources a sensor of its type provides. */
	private static ArrayList<ItsSource> provided(ItsSensor s)
	{
		ArrayList<ItsSource> l = new ArrayList<>();
		switch(s.type)
		{
		case ItsSensor.DOPPLER_RADAR:
			provide(l, s, ItsSource.RADAR, -1, "Average Speed");
			provide(l, s, ItsSource.RADAR_BOTTOM_QUARTILE, -1, "Bottom Quartile Speed");
			provide(l, s, ItsSource.RADAR_TOP_QUARTILE, -1, "Top Quartile Speed");
			provide(l, s, ItsSource.RADAR_COUNT, -1, "Vehicle Count");
			break;
		case ItsSensor.SIDEFIRE_RADAR:
			for(int lane = 1; lane <= 2; lane++)
			{
				provide(l, s, ItsSource.RADAR, lane, "Average Speed - Lane " + lane);
				provide(l, s, ItsSource.RADAR_VOLUME, lane, "Vehicle Volume - Lane " + lane);
			}
			break;
		case ItsSensor.BLUETOOTH:
			provide(l, s, ItsSource.BLUETOOTH_TRAVEL_TIME, -1, "Travel Time");
			break;
		case ItsSensor.THERMOMETER:
			provide(l, s, ItsSource.THERMOMETER, -1, "Temperature");
			break;
		case ItsSensor.SIMULATED_DOPPLER_RADAR:
			provide(l, s, ItsSource.SIMULATED_RADAR, -1, "Speed");
			break;
		}
		return l;
	}

	private static void provide(List<ItsSource> l, ItsSensor s, int readingType, int lane, String what)
	{
		ItsSource x = new ItsSource();
		x.sensorID = s.id;
		x.sensorType = s.type;
		x.readingType = readingType;
		x.lane = lane;
		x.id = ItsSource.makeQualifiedSourceId(s.id, readingType, lane);
		x.name = s.name + " " + what;
		x.latitude = s.latitude;
		x.longitude = s.longitude;
		l.add(x);
	}

	/**
	 * A source's reading for the 15-minute period holding t: a saved route sensor's from its route, another
	 * physical source's from its profile, a virtual one's from its sources (average, minimum, maximum,
	 * fallback or passthrough; the stand-in keeps no road geometry for the others). Null when there is none.
	 */
	private Double value(Org o, ItsSource s, long t, int depth)
	{
		if(!s.isVirtual())
		{
			if(feeds.saved(o.id, s.getSensorId())) return feeds.reading(o.id, s.getSensorId(), s.readingType, t);
			String id = s.getQualifiedSourceId();
			double[] p = o.profiles.getOrDefault(id, PROFILES[Math.max(0, Math.min(PROFILES.length - 1, s.readingType))]);
			double phase = (id.hashCode() & 0xffff) / 65536.0 * 2 * Math.PI;
			return Math.round((p[0] + p[1] * Math.sin(2 * Math.PI * (t / PERIOD * PERIOD % DAY) / DAY + phase)) * 10) / 10.0;
		}
		List<Double> v = new ArrayList<>();
		int wanted = s.sourceIDs == null ? 0 : s.sourceIDs.size();
		if(depth < 4 && s.sourceIDs != null) for(String id : s.sourceIDs)
		{
			ItsSource c = source(o, id);
			Double x = c == null ? null : value(o, c, t, depth + 1);
			if(x != null) v.add(x);
		}
		if(v.isEmpty() || v.size() < wanted && !s.tolerateAbsentSources && s.readingType != ItsSource.FALLBACK) return null;
		switch(s.readingType)
		{
		case ItsSource.AVERAGE: return v.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
		case ItsSource.MIN: return Collections.min(v);
		case ItsSource.MAX: return Collections.max(v);
		case ItsSource.FALLBACK:
		case ItsSource.PASSTHROUGH: return v.get(0);
		default: return null;
		}
	}

	private Double reading(Org o, String sensorID, int readingType, int lane, long t)
	{
		ItsSource s = source(o, ItsSource.makeQualifiedSourceId(sensorID, readingType, lane));
		return s == null ? null : value(o, s, t, 0);
	}

	private static int round(Double v)
	{
		return v == null ? -1 : (int)Math.round(v);
	}

	/** A sensor's record of the period starting at t, from its active sources' readings (one reading each), a saved route sensor's from its route; null when it has none. */
	private ItsSensorRecord record(Org o, String sensorID, int sensorType, int lane, long t)
	{
		ItsSensorRecord r = null;
		if(sensorType == ItsSensor.DOPPLER_RADAR)
		{
			ItsSensorRecord.PeriodicDopplerRadarRecord d = new ItsSensorRecord.PeriodicDopplerRadarRecord();
			d.a_avg = round(reading(o, sensorID, ItsSource.RADAR, -1, t));
			d.a_bq = round(reading(o, sensorID, ItsSource.RADAR_BOTTOM_QUARTILE, -1, t));
			d.a_tq = round(reading(o, sensorID, ItsSource.RADAR_TOP_QUARTILE, -1, t));
			d.a_ct = round(reading(o, sensorID, ItsSource.RADAR_COUNT, -1, t));
			if(d.a_avg >= 0) r = d;
		}
		else if(sensorType == ItsSensor.SIDEFIRE_RADAR)
		{
			ItsSensorRecord.PeriodicSidefireRadarRecord f = new ItsSensorRecord.PeriodicSidefireRadarRecord();
			for(ItsSource s : o.sources)
			{
				if(s.isVirtual() || !sensorID.equals(s.getSensorId()) || s.readingType != ItsSource.RADAR || s.lane < 1 || lane >= 1 && s.lane != lane) continue;
				ItsSensorRecord.PeriodicSidefireRadarRecord.Lane l = new ItsSensorRecord.PeriodicSidefireRadarRecord.Lane();
				l.lane_num = s.lane;
				l.a_avg = round(value(o, s, t, 0));
				l.a_85 = l.a_avg + 7;
				l.a_vol = round(reading(o, sensorID, ItsSource.RADAR_VOLUME, s.lane, t));
				l.a_occ = -1;
				l.a_gap = -1;
				f.lanes.add(l);
			}
			if(!f.lanes.isEmpty()) r = f;
		}
		else if(sensorType == ItsSensor.BLUETOOTH)
		{
			ItsSensorRecord.PeriodicTravelTimeRecord b = new ItsSensorRecord.PeriodicTravelTimeRecord();
			Double time = reading(o, sensorID, ItsSource.BLUETOOTH_TRAVEL_TIME, -1, t);
			if(time != null) b.a_t = time;
			if(time != null) r = b;
		}
		else if(sensorType == ItsSensor.TRAFFIC_SERVICE)
		{
			// Every reading of a route sensor is there when its travel time is (it has a route).
			Double time = feeds.reading(o.id, sensorID, ItsSource.TRAFFIC_SERVICE_TRAVEL_TIME, t);
			if(time == null) return null;
			ItsSensorRecord.PeriodicTrafficServiceRecord s = new ItsSensorRecord.PeriodicTrafficServiceRecord();
			s.a_trafficTime = time;
			s.a_averageSpeed = feeds.reading(o.id, sensorID, ItsSource.TRAFFIC_SERVICE_AVERAGE_SPEED, t);
			s.a_distance = feeds.reading(o.id, sensorID, ItsSource.TRAFFIC_SERVICE_DISTANCE, t);
			s.a_baseSpeed = feeds.reading(o.id, sensorID, ItsSource.TRAFFIC_SERVICE_BASE_AVERAGE_SPEED, t);
			s.a_baseTime = feeds.reading(o.id, sensorID, ItsSource.TRAFFIC_SERVICE_BASE_TRAVEL_TIME, t);
			s.sd_averageSpeed = s.sd_trafficTime = s.sd_distance = s.sd_baseSpeed = s.sd_baseTime = -1;
			r = s;
		}
		if(r == null) return null;
		r.timestamp = t;
		r.n = 1;
		return r;
	}

	/** A day's readings of a sensor's active sources, as gzipped CSV. */
	private byte[] archive(Org o, String sensorID, long day) throws IOException
	{
		List<ItsSource> list = o.sources.stream().filter(x -> !x.isVirtual() && sensorID.equals(x.getSensorId())).collect(Collectors.toList());
		StringBuilder b = new StringBuilder("Date,Time");
		for(ItsSource s : list) b.append(',').append(s.name.replace(',', ' '));
		b.append('\n');
		for(long t = day; t < day + DAY && t <= System.currentTimeMillis(); t += PERIOD)
		{
			b.append(String.format("%tF,%<tR", t));
			for(ItsSource s : list) b.append(',').append(value(o, s, t, 0));
			b.append('\n');
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try(GZIPOutputStream z = new GZIPOutputStream(out))
		{
			z.write(b.toString().getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	/** /archives/{organization}/{sensor}/{day}: what the archive metadata's URL names. */
	private void serveArchive(HttpExchange x) throws IOException
	{
		try
		{
			String[] p = x.getRequestURI().getRawPath().substring("/archives/".length()).split("/");
			byte[] body = null;
			synchronized(this)
			{
				Org o = p.length == 3 ? org(p[0]) : null;
				if(o != null) body = archive(o, URLDecoder.decode(p[1], StandardCharsets.UTF_8), Long.parseLong(p[2]));
			}
			if(body == null)
			{
				x.sendResponseHeaders(404, -1);
				return;
			}
			x.getResponseHeaders().set("Content-Type", "application/gzip");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
		}
		catch(NumberFormatException ex)
		{
			x.sendResponseHeaders(400, -1);
		}
		finally
		{
			x.close();
		}
	}

	/** Clients working in the organization are sent its scenario list, and every SmartZone client the live status. */
	private void changed(Org o) throws IOException
	{
		send(o, scenarios(o));
		sendExecutionRecords();
	}

	private void send(Org o, SolarNetControlMessage m) throws IOException
	{
		for(Client c : clients) if(c.current == o && c.solarnet != null) c.solarnet.sendMessage(m);
	}

	/** The live status: each SmartZone client gets the evaluation of its organization's active scenarios. */
	private void sendExecutionRecords() throws IOException
	{
		long now = System.currentTimeMillis();
		for(Client c : clients)
		{
			if(!c.smartzone || c.solarnet == null || c.current == null) continue;
			for(MsgScenarioList.ScenarioMsg s : c.current.scenarios) if(s.active) c.solarnet.sendMessage(evaluate(c.current, s, now));
		}
	}

	/**
	 * A scenario's rules against the current readings: each condition's reading (or an error when its
	 * source has none) is recorded, and the actions of a rule whose conditions hold (all, or any for an
	 * OR rule) are reported as done. Calendar and time conditions count as holding.
	 */
	private MsgExecutionRecord evaluate(Org o, MsgScenarioList.ScenarioMsg s, long now)
	{
		ExecutionRecord r = new ExecutionRecord();
		r.scenarioID = s.scenarioID;
		r.scenarioName = s.title;
		r.organizationID = o.id;
		r.organizationName = o.name;
		r.timestamp = now;
		for(MsgScenarioList.ScenarioRule rule : s.rules == null ? new MsgScenarioList.ScenarioRule[0] : s.rules)
		{
			if(rule == null || rule.errorActions != null || rule.sources == null || rule.sources.length == 0) continue;
			boolean all = true, any = false;
			for(MsgScenarioList.ScenarioCondition c : rule.sources)
			{
				boolean holds = true;
				if(c.source != null && c.cal == null && c.source.type != ItsSource.CALENDAR && c.source.type != ItsSource.TIME)
				{
					String id = s.findRoleImplementerID(c.source.sourceID);
					ItsSource src = id == null ? null : source(o, id);
					if(src == null && id != null && s.virtualSources != null) src = s.findVirtualSourceDefinition(id);
					Double v = src == null ? null : value(o, src, now, 0);
					if(v == null)
					{
						ExecutionRecord.ExecutionError e = new ExecutionRecord.ExecutionError();
						e.sourceID = c.source.sourceID;
						e.sourceName = c.source.name;
						e.error = "No current reading from this source.";
						r.addError(e);
						holds = false;
					}
					else
					{
						ExecutionRecord.SensorReading reading = new ExecutionRecord.SensorReading();
						reading.id = c.source.sourceID;
						reading.value = v;
						r.addSensorReading(reading);
						holds = v >= c.getMin(s.currentPrecedence) && v <= c.getMax(s.currentPrecedence);
					}
				}
				all &= holds;
				any |= holds;
			}
			if(!(rule.and ? all : any) || rule.actions == null) continue;
			for(MsgScenarioList.ScenarioAction a : rule.actions)
			{
				if(a.type == MsgScenarioList.ScenarioAction.MESSAGE)
				{
					ExecutionRecord.MessageResult m = new ExecutionRecord.MessageResult();
					m.unitID = a.target;
					m.message = a.message;
					m.messageText = a.message;
					m.success = true;
					r.addMessageResult(m);
				}
				else if(a.type == MsgScenarioList.ScenarioAction.EMAIL)
				{
					ExecutionRecord.EmailResult e = new ExecutionRecord.EmailResult();
					e.address = a.target;
					e.message = a.subject;
					e.success = true;
					r.emailResults.add(e);
				}
			}
		}
		r.success = r.errors.isEmpty();
		MsgExecutionRecord m = new MsgExecutionRecord();
		m.executionRecord = r;
		return m;
	}

	// ---- the clients ----

	/** A logged-in connection: its account, the organization it works in, and its two control channels. */
	class Client extends SolarNetControlPacketHandler
	{
		Account account;
		Org login, current;
		boolean smartzone;
		CarrierProtocol carrier;
		CarrierControlProtocol control;
		SolarNetControlProtocol solarnet;
		EmbededLibrarianProtocol librarian;
		final DebugLog debugLog = new DebugLog();

		/** Wire the connection as a server end, and tell the client what it must see at once. */
		void start(ConnectionManagerConnection c, int protocolVersion) throws IOException
		{
			carrier = new CarrierProtocol(p -> {
				synchronized(SolarNetStandIn.this)
				{
					clients.remove(this);
				}
			});
			control = new CarrierControlProtocol(carrier, true);
			control.addListener(carrierHandler);
			carrier.connect(c, false);
			carrier.setControlChannel(control);
			// waiting for the client's channel before anything is read, so that it is attached as it is announced (then greet)
			StatelessUnitMultiplexerProtocol mux = new StatelessUnitMultiplexerProtocol(this::session);
			mux.setSecureProtocolVersion(protocolVersion);
			control.registerChannel(mux);
			control.start();
			carrier.start();
			on(() -> {
				clients.add(this);
				debugLog.description.id = new ObjectId().toHexString();
				debugLog.description.username = account.username;
				debugLog.description.organization = login.name;
				debugLog.description.date = System.currentTimeMillis();
				debugLogs.add(debugLog);
			});
		}

		/**
		 * The status message, and the terms and release notes this account has not yet agreed to or seen.
		 * Sent once the client's data channel is attached: the client reads its control channel on one
		 * thread, which the terms dialog holds until answered, so the registration's answer must come first.
		 */
		private void greet() throws IOException
		{
			StatusMessage s = data.statusMessage;
			if(s != null && (s.expirationDate <= 0 || s.expirationDate > System.currentTimeMillis())) control.send(new MsgSetStatusMessage(s));
			String terms = smartzone ? data.smartzoneTerms : data.terms;
			long agreed = smartzone ? account.agreedToSmartZoneTermsOfServiceDate : account.agreedToTermsOfServiceDate;
			if(terms != null && !terms.isEmpty() && agreed < (smartzone ? data.smartzoneTermsDate : data.termsDate))
			{
				MsgSetTermsAndConditions t = new MsgSetTermsAndConditions();
				t.terms = terms;
				t.smartzone = smartzone;
				control.send(t);
			}
			Notes n = data.releaseNotes;
			if(n != null && n.version != null && !n.version.equals(account.acknowledgedNotes))
			{
				MsgRevisionNotes r = new MsgRevisionNotes();
				r.version = n.version;
				r.notes = n.notes;
				control.send(r);
			}
		}

		/** The unit provider: "" is this client's SolarNet session; a unit of a visible organization is the stand-in unit. */
		private StatelessUnitMultiplexedSecureProtocol session(String id, StatelessUnitMultiplexerProtocol mux)
		{
			if(!"".equals(id))
			{
				for(Org o : visible()) for(Unit u : o.units) if(u.id.equals(id)) return StandInUnit.session(id, mux);
				return null;
			}
			StatelessUnitMultiplexedSecureProtocol sp = new StatelessUnitMultiplexedSecureProtocol(id);
			sp.setMultiplexer(mux);
			solarnet = new SolarNetControlProtocol(sp, 4);
			solarnet.addListener(this);
			sp.setSolarNetControlProtocol(solarnet);
			librarian = new EmbededLibrarianProtocol(sp, 5);
			sp.setSolarNetLibrarianProtocol(librarian);
			on(() -> library(current).serve(librarian));
			sp.connect();
			return sp;
		}

		/** Each SolarNet unit of the organization with its clock (a stand-in unit's), and how far that is from the server's. */
		private String unitTimes(Org o)
		{
			if(o == null) return "No such organization.";
			long now = System.currentTimeMillis();
			StringBuilder b = new StringBuilder(String.format("Unit times of %s (server: %s)%n%n", o.name, time(now, ZoneId.systemDefault().getId())));
			int n = 0;
			for(Unit u : o.units)
			{
				if(u.deleted || !"SolarNet".equalsIgnoreCase(u.connectionType)) continue;
				StandInUnit unit = StandInUnit.get(u.id);
				long t = unit.getTime();
				b.append(u.name).append('\t').append(unit.isConnected() ? String.format("%s\t%+d s", time(t, unit.getTimeZone()), (t - now) / 1000) : "not connected").append('\n');
				n++;
			}
			return n == 0 ? b + "The organization has no SolarNet units." : b.toString();
		}

		private String time(long t, String zone)
		{
			ZoneId z;
			try
			{
				z = ZoneId.of(zone);
			}
			catch(RuntimeException ex)
			{
				z = ZoneId.of("UTC");
			}
			return String.format("%tF %<tT %s", Instant.ofEpochMilli(t).atZone(z), zone);
		}

		/** Units whose software is older than the newest released version of their major version (no upgrade attempts are recorded here). */
		private String upgradeReport()
		{
			StringBuilder b = new StringBuilder();
			for(Org o : visible()) for(Unit u : o.units)
			{
				if(u.deleted || u.version == null || u.version.isEmpty()) continue;
				String major = u.version.split("\\.")[0], newest = null;
				for(String v : data.releasedTrafixVersions)
					if(v.split("\\.")[0].equals(major) && (newest == null || Utilities.compareVersions(v, newest))) newest = v;
				if(newest != null && !Utilities.compareVersions(u.version, newest))
					b.append(String.format("%s.%s (%s): %s, not upgraded to %s%n", o.name, u.name, u.solarcommID, u.version, newest));
			}
			return b.length() == 0 ? "Every unit runs the newest released version of its major version." : "Units not upgraded to the newest release:\n" + b;
		}

		/** The undeleted units of the visible organizations by SolarComm id, for the ids more than one unit has. */
		private Map<String, List<Unit>> duplicates()
		{
			Map<String, List<Unit>> by = new TreeMap<>();
			for(Org o : visible()) for(Unit u : o.units)
				if(!u.deleted && u.solarcommID != null && !u.solarcommID.isEmpty()) by.computeIfAbsent(u.solarcommID, k -> new ArrayList<>()).add(u);
			by.values().removeIf(l -> l.size() < 2);
			return by;
		}

		private String duplicateReport()
		{
			StringBuilder b = new StringBuilder();
			for(Map.Entry<String, List<Unit>> e : duplicates().entrySet())
				b.append(e.getKey()).append(": ").append(e.getValue().stream().map(u -> orgOfUnit(u.id).name + "." + u.name + " (" + u.id + ")")
						.collect(Collectors.joining(", "))).append('\n');
			return b.length() == 0 ? "No two units share a SolarComm ID." : "Units sharing a SolarComm ID:\n" + b;
		}

		/** Tab-separated ids of the SolarTech organization's units whose SolarComm id a unit of another organization has too. */
		private String duplicatesInSolarTech()
		{
			Org solartech = orgByName("SolarTech");
			List<String> ids = new ArrayList<>();
			for(List<Unit> l : duplicates().values())
				if(l.stream().anyMatch(u -> orgOfUnit(u.id) != solartech)) for(Unit u : l) if(orgOfUnit(u.id) == solartech) ids.add(u.id);
			return String.join("\t", ids);
		}

		/** Removes the font whose md5 reads so ([##, ##, ...], as the debug menu asks for it) from the database: its name, or "" for none. */
		private String deleteFont(String md5)
		{
			for(DisplayFont f : fonts)
			{
				if(!Arrays.toString(f.md5).equals(md5)) continue;
				fonts.remove(f);
				return f.name;
			}
			return "";
		}

		private void reply(SolarNetControlMessage request, SolarNetControlMessage answer) throws IOException
		{
			answer.setCorrelationId(request.getMessageId());
			solarnet.sendMessage(answer);
		}

		private boolean power()
		{
			return account.isSuperUser || account.canCreateOrganizations;
		}

		private boolean admin()
		{
			return account.isSuperUser || account.canCreateAccounts;
		}

		/** The organizations this account may work in: all, or its master organization's family. */
		private List<Org> visible()
		{
			if(power()) return data.organizations;
			String master = master(login);
			return data.organizations.stream().filter(o -> o.id.equals(master) || master.equals(o.masterOrgId)).collect(Collectors.toList());
		}

		/** The organization's sub-organizations that this account may see. */
		private List<Org> jobsitesOf(Org o)
		{
			return visible().stream().filter(x -> o.id.equals(x.masterOrgId)).collect(Collectors.toList());
		}

		private Org visibleOrg(String id)
		{
			for(Org o : visible()) if(o.id.equals(id)) return o;
			return null;
		}

		/** The SolarNet units (those with stand-in units) of the visible organizations, those of the ids if given. */
		private List<Unit> solarnetUnits(String[] ids)
		{
			List<Unit> l = new ArrayList<>();
			for(Org o : visible()) for(Unit u : o.units)
				if(!u.deleted && "SolarNet".equalsIgnoreCase(u.connectionType) && (ids == null || Arrays.asList(ids).contains(u.id))) l.add(u);
			return l;
		}

		/** The stand-in of a visible organization's SolarNet unit, or null. */
		private StandInUnit standIn(String id)
		{
			return solarnetUnits(new String[] { id }).isEmpty() ? null : StandInUnit.get(id);
		}

		@Override
		public void authenticate(MsgAuthenticate m)
		{
			on(() -> {
				Account a = account(m.organization, m.username);
				MsgResponse r = new MsgResponse(m);
				r.reason = refusal(a, m.password);
				r.success = r.reason == null;
				if(r.success)
				{
					account = a;
					login = current = orgOfAccount(a.id);
					library(current).serve(librarian);
					r.account = publicCopy(a);
					log(login, a, null, LogEntry.TAG_SOLARNET, "Logged in");
				}
				solarnet.sendMessage(r);
			});
		}

		@Override
		public void getOrganizationList(MsgGetOrganizationList m)
		{
			on(() -> {
				MsgOrganizationList r = new MsgOrganizationList();
				r.organizations = visible().stream().map(SolarNetStandIn::row).toArray(MsgOrganizationList.Organization[]::new);
				reply(m, r);
			});
		}

		@Override
		public void setCurrentOrganization(MsgSetCurrentOrganization m)
		{
			on(() -> {
				Org o = visibleOrg(m.organization);
				if(o == null)
				{
					Log.warn(LOG_ID, "%s may not work in organization %s", account.username, m.organization);
					return;
				}
				current = o;
				library(o).serve(librarian);
			});
		}

		@Override
		public void getUnitList(MsgGetUnitList m)
		{
			on(() -> {
				// the units of its jobsites (sub-organizations) too, for the jobsite tree
				for(Org o : jobsitesOf(current)) solarnet.sendMessage(units(o));
				reply(m, units(current));
			});
		}

		/** Creates (no id), changes or deletes (deleted set) a unit; reassignOrganization may name another organization's id. */
		@Override
		public void createUnit(MsgCreateUnit m)
		{
			on(() -> {
				boolean creating = m.id == null || m.id.isEmpty();
				Org from = creating ? null : orgOfUnit(m.id);
				String refused = !account.canConfigureUnit && !account.isSuperUser ? "This account may not configure units."
						: from != null && !visible().contains(from) ? "No such unit." : null;
				if(refused != null)
				{
					Log.warn(LOG_ID, "%s: %s (%s)", account.username, refused, m);
					if(creating)
					{
						MsgResponse r = new MsgResponse(m);
						r.reason = refused;
						solarnet.sendMessage(r);
					}
					return;
				}
				Org to = visibleOrg(m.reassignOrganization);
				if(to == null) to = from;
				if(to == null) to = visibleOrg(m.organization);
				if(to == null) to = current;
				Unit old = null;
				if(from != null) for(Unit u : from.units) if(u.id.equals(m.id)) old = u;
				Unit u = copy(m, Unit.class);
				if(creating) u.id = new ObjectId().toHexString();
				u.organization = null;
				u.reassignOrganization = null;
				if(old != null)
				{
					u.positions = old.positions;
					from.units.remove(old);
				}
				to.units.add(u);
				log(to, account, u.id, LogEntry.TAG_UNIT, "%s unit %s", old == null ? "Created" : u.deleted ? "Deleted" : "Changed", u.name);
				solarnet.sendMessage(wire(u, to));
				if(creating)
				{
					MsgResponse r = new MsgResponse(m);
					r.success = true;
					solarnet.sendMessage(r);
				}
			});
		}

		@Override
		public void getUserList(MsgGetUserList m)
		{
			on(() -> {
				Org o = m.organization == null ? current : visibleOrg(m.organization);
				MsgUserList r = new MsgUserList();
				r.users = new MsgUserAccount[0];
				if(o != null && admin())
				{
					r.organization = o.id;
					r.users = o.accounts.stream().filter(a -> !a.deleted).map(SolarNetStandIn::publicCopy).toArray(MsgUserAccount[]::new);
				}
				reply(m, r);
			});
		}

		/** Creates (no id), changes or deletes (deleted set) an account; an account may change its own personal details. */
		@Override
		public void createAccount(MsgCreateAccount m)
		{
			on(() -> {
				Org from = m.id == null || m.id.isEmpty() ? null : orgOfAccount(m.id);
				Account a = null;
				if(from != null) for(Account x : from.accounts) if(x.id.equals(m.id)) a = x;
				Org to = from != null ? from : m.organization == null ? current : visibleOrg(m.organization);
				if(a != account && (!admin() || to == null || !visible().contains(to)))
				{
					Log.warn(LOG_ID, "%s may not change account %s", account.username, m);
					return;
				}
				if(a == null)
				{
					if(m.username == null || m.username.isEmpty() || account(to.name, m.username) != null)
					{
						Log.warn(LOG_ID, "Account %s refused: no user name, or one in use", m);
						return;
					}
					a = new Account();
					a.id = new ObjectId().toHexString();
					to.accounts.add(a);
				}
				a.fullName = m.fullName;
				a.email = m.email;
				a.notificationWindowMillis = m.notificationWindowMillis;
				if(m.password != null && !m.password.isEmpty()) a.password = m.password;
				if(admin())
				{
					if(m.username != null && !m.username.isEmpty()) a.username = m.username;
					a.enabled = m.enabled;
					a.deleted = m.deleted;
					a.canCreateAccounts = m.canCreateAccounts;
					a.canCreateMessages = m.canCreateMessages;
					a.canScheduleMessages = m.canScheduleMessages;
					a.canConfigureUnit = m.canConfigureUnit;
					a.canCreateOrganizations = m.canCreateOrganizations && power();
					a.isSuperUser = m.isSuperUser && account.isSuperUser;
					a.smartzoneUser = m.smartzoneUser;
					a.becameSmartzoneUser = m.becameSmartzoneUser;
					a.disabledSmartzoneUser = m.disabledSmartzoneUser;
					if(m.unitRestrictionList != null) a.unitRestrictionList = m.unitRestrictionList;
					if(m.subOrganizationRestrictionList != null) a.subOrganizationRestrictionList = m.subOrganizationRestrictionList;
				}
				log(to, account, null, LogEntry.TAG_ADMIN, "%s account %s", a.deleted ? "Deleted" : "Saved", a.username);
			});
		}

		@Override
		public void createOrganization(MsgCreateOrganization m)
		{
			on(() -> {
				Org o = m.id == null ? null : org(m.id);
				Org named = m.name == null ? null : orgByName(m.name);
				if(!power() || m.name == null || named != null && named != o)
				{
					Log.warn(LOG_ID, "Organization %s refused: not allowed, no name, or one in use", m.name);
					return;
				}
				if(o == null)
				{
					o = new Org();
					o.id = new ObjectId().toHexString();
					data.organizations.add(o);
				}
				o.name = m.name;
				o.comment = m.comment;
				o.enabled = m.enabled;
				o.enterprise = m.enterprise;
				o.ntcip = m.ntcip;
				o.smartzone = m.smartzoneEnabled;
				o.masterOrgId = m.masterOrganizationId == null || m.masterOrganizationId.isEmpty() ? null : m.masterOrganizationId;
				o.smartzonePlan = m.smartzonePlan;
				log(o, account, null, LogEntry.TAG_ADMIN, "Saved organization %s", o.name);
			});
		}

		@Override
		public void organizationSettings(MsgOrganizationSettings m)
		{
			on(() -> {
				if(m.query)
				{
					MsgOrganizationSettings r = current.settings == null ? new MsgOrganizationSettings() : copy(current.settings, MsgOrganizationSettings.class);
					r.query = false;
					reply(m, r);
				}
				else if(admin())
				{
					current.settings = m;
					log(current, account, null, LogEntry.TAG_CONFIG, "Changed the organization settings");
				}
			});
		}

		@Override
		public void getNotifications(MsgGetNotifications m)
		{
			on(() -> reply(m, notifications(current)));
		}

		/** Each group adds and removes notifications for its units, or organization-wide if it names none. */
		@Override
		public void setNotifications(MsgSetNotifications m)
		{
			on(() -> {
				for(NotificationGroup g : m.notifications)
				{
					for(String unit : g.unitIDs == null || g.unitIDs.length == 0 ? new String[] { "" } : g.unitIDs)
					{
						List<Notification> list = current.notifications.computeIfAbsent(unit == null ? "" : unit, k -> new ArrayList<>());
						if(g.removeNotifications != null) list.removeAll(Arrays.asList(g.removeNotifications));
						if(g.addNotifications != null) for(Notification n : g.addNotifications)
						{
							list.remove(n);
							list.add(n);
						}
					}
				}
				log(current, account, null, LogEntry.TAG_CONFIG, "Changed notifications");
				reply(m, notifications(current));
			});
		}

		@Override
		public void getLogs(MsgGetLogs m)
		{
			on(() -> {
				long since = System.currentTimeMillis() - m.window;
				MsgLogs r = new MsgLogs();
				r.log = current.logs.stream().filter(e -> e.date >= since).collect(Collectors.toCollection(ArrayList::new));
				r.accounts = new HashMap<>();
				for(Org o : data.organizations) for(Account a : o.accounts) r.accounts.put(a.id, a.username);
				reply(m, r);
			});
		}

		@Override
		public void findUnit(MsgFindUnit m)
		{
			on(() -> {
				List<String> found = new ArrayList<>();
				for(Org o : visible()) for(Unit u : o.units)
				{
					String key = match(m.ipAddress, u.connectionAddress, m.solarcommID, u.solarcommID, m.factorySerialNumber, u.factorySerialNumber,
							m.meid, u.meid, m.swVersion, u.version);
					if(!u.deleted && key != null) found.add(found(key, o, u));
				}
				m.results = found.toArray(new String[0]);
				reply(m, m);
			});
		}

		/** By name, in the organization being viewed, its master organization and their jobsites. */
		@Override
		public void findUnitInOrganization(MsgFindUnitInOrganization m)
		{
			on(() -> {
				List<String> found = new ArrayList<>();
				String master = master(current);
				for(Org o : visible())
				{
					if(o.id.equals(master) || master.equals(o.masterOrgId))
						for(Unit u : o.units) if(!u.deleted && matches(m.name, u.name)) found.add(found(u.name, o, u));
				}
				m.results = found.toArray(new String[0]);
				reply(m, m);
			});
		}

		@Override
		public void positionHistory(MsgPositionHistory m)
		{
			if(!m.query) return;
			on(() -> {
				m.query = false;
				m.positions = new String[0];
				for(Org o : visible()) for(Unit u : o.units) if(u.id.equals(m.unitID) && u.positions != null) m.positions = u.positions;
				// the seed lists a unit's positions oldest first; the message carries them newest first
				List<String> newestFirst = new ArrayList<>(Arrays.asList(m.positions));
				Collections.reverse(newestFirst);
				m.positions = newestFirst.toArray(new String[0]);
				reply(m, m);
			});
		}

		/** The library's board size and font family; with availableFontFamilies, the families to choose from. */
		@Override
		public void libraryDescription(MsgLibraryDescription m)
		{
			on(() -> {
				MsgLibraryDescription lib = current.library == null ? new MsgLibraryDescription() : current.library;
				if(!m.query)
				{
					current.library = lib;
					lib.fontFamily = m.fontFamily;
					if(m.width >= 0)
					{
						lib.width = m.width;
						lib.height = m.height;
					}
					return;
				}
				MsgLibraryDescription r = new MsgLibraryDescription();
				r.query = false;
				r.availableFontFamilies = m.availableFontFamilies;
				r.fontFamily = lib.fontFamily;
				r.fontFamilies = m.availableFontFamilies ? lib.fontFamilies : null;
				r.fonts = fonts.stream().map(FontDescriptionBlock::new).collect(Collectors.toCollection(ArrayList::new));
				r.width = lib.width;
				r.height = lib.height;
				reply(m, r);
			});
		}

		/** A font of the database by its md5 (none where it has no such font). */
		@Override
		public void font(MsgFont m)
		{
			if(!m.request) return;
			on(() -> {
				MsgFont r = new MsgFont();
				r.md5 = m.md5;
				r.font = fonts.stream().filter(f -> Arrays.equals(f.md5, m.md5)).findFirst().orElse(null);
				reply(m, r);
			});
		}

		// Reports on units' histories, from their stand-in units' records: connections, messages shown, sensor readings.

		/**
		 * For each window (an hour unless asked) of the range (from the first record unless asked),
		 * the units connected and not, by protocol and signal strength; with each unit's samples
		 * unless only the summary is asked, and its connection reports if simple.
		 */
		@Override
		public void connectednessHistory(MsgConnectednessHistory m)
		{
			if(!m.query) return;
			on(() -> {
				Org org = visibleOrg(m.organization);
				List<Unit> units = solarnetUnits(m.unit != null ? new String[] { m.unit } : m.units != null ? m.units
						: org != null ? org.units.stream().map(u -> u.id).toArray(String[]::new) : null);
				Map<String, List<StandInUnit.Connection>> spans = new HashMap<>();
				for(Unit u : units) spans.put(u.id, StandInUnit.get(u.id).connections());
				long end = m.endDate > 0 ? m.endDate : System.currentTimeMillis(), window = m.window > 0 ? m.window : 3600000L;
				long start = m.startDate > 0 ? m.startDate : spans.values().stream().mapToLong(l -> l.get(0).connected).min().orElse(end);
				Map<String, List<MsgConnectednessHistory.ConnectednessReport>> reports = new HashMap<>();
				m.query = false;
				m.startDate = start;
				m.endDate = end;
				m.summaryReports = new ArrayList<>();
				m.simpleReports = new ArrayList<>();
				for(long t = start; t <= end; t += window)
				{
					MsgConnectednessHistory.OverallReport s = new MsgConnectednessHistory.OverallReport();
					s.time = t;
					for(Unit u : units)
					{
						StandInUnit.Connection c = at(spans.get(u.id), t);
						if(c == null) continue;
						boolean on = c.covers(t), connectionless = "connectionless".equals(c.protocol);
						int signal = Math.max(0, Math.min(31, c.signal));
						s.unitCount++;
						if(on) s.connected++;
						else s.notConnected++;
						if(on) s.signalStrengths[signal]++;
						(connectionless ? on ? s.connectionlessSignalStrengthsConnected : s.connectionlessSignalStrengthsUnconnected
								: on ? s.secureProtocolSignalStrengthsConnected : s.secureProtocolSignalStrengthsUnconnected)[signal]++;
						if(m.summaryOnly) continue;
						MsgConnectednessHistory.ConnectednessReport r = new MsgConnectednessHistory.ConnectednessReport();
						r.time = t;
						r.connected = on;
						r.solarnet = true;
						r.connectionType = connectionless ? 1 : 0;
						r.signalStrength = c.signal;
						reports.computeIfAbsent(u.id, k -> new ArrayList<>()).add(r);
					}
					m.summaryReports.add(s);
				}
				m.reports = new HashMap<>();
				reports.forEach((id, l) -> m.reports.put(id, l.toArray(new MsgConnectednessHistory.ConnectednessReport[0])));
				if(m.simple) for(Unit u : units) for(MsgReportConnectedness.ConnectionReport e : connectionReports(u.id, start, end))
				{
					MsgConnectednessHistory.SimpleReport r = new MsgConnectednessHistory.SimpleReport();
					r.time = e.time;
					r.connected = e.connected;
					r.disconnectLength = e.disconnectLength;
					m.simpleReports.add(r);
				}
				reply(m, m);
			});
		}

		/**
		 * Hourly samples of the units' connection records over the window: the share of them
		 * connected by protocol (0 secure, 1 connectionless) and signal strength, and each unit's.
		 */
		@Override
		public void connectionProtocolStats(MsgConnectionProtocolStats m)
		{
			if(!m.query) return;
			on(() -> {
				long now = System.currentTimeMillis();
				List<Unit> units = solarnetUnits(m.units);
				m.query = false;
				m.unitCount = units.size();
				m.reports = new HashMap<>();
				m.secureReports = new HashMap<>();
				m.connectionlessReports = new HashMap<>();
				for(Unit u : units)
				{
					List<StandInUnit.Connection> spans = StandInUnit.get(u.id).connections();
					MsgConnectionProtocolStats.ConnectionStatsReport r = new MsgConnectionProtocolStats.ConnectionStatsReport();
					int reads = 0, connected = 0;
					for(long t = now - m.window; t <= now; t += 3600000L)
					{
						StandInUnit.Connection c = at(spans, t);
						if(c == null) continue;
						boolean connectionless = "connectionless".equals(c.protocol);
						// the share connected is counted in connected reads until the end
						MsgConnectionProtocolStats.ConnectionStatsReportSimple s = (connectionless ? m.connectionlessReports : m.secureReports)
								.computeIfAbsent(c.signal, k -> new MsgConnectionProtocolStats.ConnectionStatsReportSimple());
						s.connectionType = r.connectionType = connectionless ? 1 : 0;
						s.totalReads++;
						reads++;
						r.connected = c.covers(t);
						if(r.connected)
						{
							s.connectionPercentage++;
							connected++;
						}
						r.signalStrength = c.signal;
					}
					r.date = now;
					r.name = u.name;
					r.invalid = reads == 0;
					r.connectionPercentage = reads == 0 ? 0 : 100 * connected / reads;
					m.reports.put(u.id, new ArrayList<>(List.of(r)));
				}
				for(Map<Integer, MsgConnectionProtocolStats.ConnectionStatsReportSimple> reports : List.of(m.secureReports, m.connectionlessReports))
					for(MsgConnectionProtocolStats.ConnectionStatsReportSimple s : reports.values()) s.connectionPercentage = 100 * s.connectionPercentage / s.totalReads;
				reply(m, m);
			});
		}

		/** The messages the unit showed between the dates. */
		@Override
		public void displayRecords(MsgUnitDisplayRecord m)
		{
			on(() -> {
				StandInUnit unit = standIn(m.unitID);
				m.messageRecords = unit == null ? new MsgUnitDisplayRecord.MessageData[0]
						: unit.displayed(m.startDate, m.endDate).toArray(new MsgUnitDisplayRecord.MessageData[0]);
				reply(m, m);
			});
		}

		@Override
		public void reportConnectedness(MsgReportConnectedness m)
		{
			if(!m.query) return;
			on(() -> {
				m.query = false;
				m.map = new HashMap<>();
				if(m.units != null) for(String id : m.units) m.map.put(id, new ArrayList<>());
				for(Unit u : solarnetUnits(m.units)) m.map.put(u.id, connectionReports(u.id, m.startDate, m.endDate));
				reply(m, m);
			});
		}

		@Override
		public void reportDisplayHistory(MsgReportDisplayHistory m)
		{
			if(!m.query) return;
			on(() -> {
				m.query = false;
				m.map = new HashMap<>();
				for(String id : m.units == null ? new String[0] : m.units)
				{
					ArrayList<MsgReportDisplayHistory.MessageReport> l = new ArrayList<>();
					StandInUnit unit = standIn(id);
					if(unit != null) for(MsgUnitDisplayRecord.MessageData d : unit.displayed(m.startDate, m.endDate))
					{
						MsgReportDisplayHistory.MessageReport r = new MsgReportDisplayHistory.MessageReport();
						r.unit = id;
						r.message = d.message;
						r.date = d.date;
						l.add(r);
					}
					m.map.put(id, l);
				}
				reply(m, m);
			});
		}

		/** The spans of the range (up to now) in which a unit's radar logged no reading. */
		@Override
		public void reportSensorPerformance(MsgReportSensorPerformance m)
		{
			if(!m.query) return;
			on(() -> {
				m.query = false;
				m.map = new HashMap<>();
				long end = Math.min(m.endDate, System.currentTimeMillis());
				for(String id : m.units == null ? new String[0] : m.units)
				{
					ArrayList<MsgReportSensorPerformance.SensorReport> l = new ArrayList<>();
					StandInUnit unit = standIn(id);
					List<Long> times = new ArrayList<>();
					if(unit != null)
					{
						for(SensorLogDataPoint p : unit.readings("Radar", m.startDate, end)) times.add(p.time);
						times.add(end);
					}
					long last = m.startDate;
					for(long t : times)
					{
						if(t - last > 2 * StandInUnit.READING)
						{
							MsgReportSensorPerformance.SensorReport r = new MsgReportSensorPerformance.SensorReport();
							r.unit = id;
							r.unitType = m.sensorType;
							r.time = last;
							r.disconnectLength = t - last;
							l.add(r);
						}
						last = t;
					}
					m.map.put(id, l);
				}
				reply(m, m);
			});
		}

		// SmartZone legacy jobsites are kept with their organization. Traffic service sensors and partner feeds are kept (in memory) by SmartZoneFeeds.

		@Override
		public void jobsiteList(MsgJobsiteList m)
		{
			if(!m.query && m.jobsites != null && m.jobsites.length > 0) return;
			on(() -> {
				m.query = false;
				m.jobsites = current.jobsites.toArray(new MsgJobsiteList.JobsiteMsg[0]);
				reply(m, m);
			});
		}

		/**
		 * Turns the legacy jobsites of the organization being viewed into its sub-organizations, each
		 * taking the units and ITS sensors the jobsite names; every step is reported as a console line.
		 */
		@Override
		public void convertJobsiteToOrganization(MsgJobsiteToOrganization m)
		{
			on(() -> {
				Org o = current;
				if(!power())
				{
					console(m, "This account may not convert jobsites.");
					return;
				}
				console(m, String.format("Converting %d legacy jobsite(s) of %s", o.jobsites.size(), o.name));
				for(MsgJobsiteList.JobsiteMsg j : o.jobsites)
				{
					Org s = new Org();
					s.id = new ObjectId().toHexString();
					s.name = orgByName(j.title) == null ? j.title : j.title + " (" + o.name + ")";
					s.comment = j.description == null ? "" : j.description;
					s.enabled = true;
					s.smartzone = o.smartzone;
					s.masterOrgId = o.id;
					s.masterServer = o.masterServer;
					s.library = o.library;
					data.organizations.add(s);
					console(m, "Created the jobsite organization " + s.name);
					for(String name : j.getAllUnitNames())
					{
						Unit u = o.units.stream().filter(x -> !x.deleted && name.equals(x.name)).findFirst().orElse(null);
						ItsSensor x = o.sensors.stream().filter(y -> name.equals(y.name)).findFirst().orElse(null);
						if(u != null)
						{
							o.units.remove(u);
							s.units.add(u);
						}
						else if(x != null) moveSensor(o, s, x);
						console(m, u != null || x != null ? "    moved " + name : "    " + name + " is not in " + o.name + ", left out");
					}
					log(o, account, null, LogEntry.TAG_ADMIN, "Converted the legacy jobsite %s to an organization", j.title);
				}
				o.jobsites.clear();
				// clients working in the organization get the sensors as they are now placed
				for(Org j : jobsitesOf(o)) send(o, its(j));
				send(o, its(o));
				console(m, "Done.");
			});
		}

		private void console(MsgJobsiteToOrganization request, String line) throws IOException
		{
			MsgJobsiteToOrganization r = new MsgJobsiteToOrganization();
			r.consoleMessage = line;
			reply(request, r);
		}

		/** The stand-in keeps no radar records of units: the check finds nothing to fix, and says so by naming the unit back. */
		@Override
		public void transientRecords(MsgUnitTransientRadarRecords m)
		{
			on(() -> {
				if(!power() || orgOfUnit(m.unitID) == null || !visible().contains(orgOfUnit(m.unitID))) return;
				MsgUnitTransientRadarRecords r = new MsgUnitTransientRadarRecords();
				r.unitID = m.unitID;
				reply(m, r);
			});
		}

		@Override
		public void trafficServiceSensorList(MsgTrafficServiceSensor m)
		{
			MsgTrafficServiceSensor r = feeds.traffic(current.id, m);
			if(r != null) on(() -> reply(m, r));
		}

		@Override
		public void partnerFeed(MsgPartnerFeed m)
		{
			MsgPartnerFeed r = feeds.partnerFeed(current.id, m);
			if(r != null) on(() -> reply(m, r));
		}

		// ---- SmartZone ----

		/** A query gets the scenario list; updates and deletes change it (or, naming another organization, move scenarios there). */
		@Override
		public void scenarioList(MsgScenarioList m)
		{
			on(() -> {
				if(m.query)
				{
					reply(m, scenarios(current));
					return;
				}
				Org to = m.organization == null ? current : visibleOrg(m.organization);
				if(to == null || m.updates == null && m.deletes == null) return;
				for(MsgScenarioList.ScenarioMsg u : m.updates == null ? new MsgScenarioList.ScenarioMsg[0] : m.updates)
				{
					Org from = current;
					if(to != current) for(Org o : visible()) if(scenario(o, u.scenarioID) != null) from = o;
					MsgScenarioList.ScenarioMsg old = scenario(from, u.scenarioID);
					if(old != null)
					{
						// By identity: ScenarioMsg.equals compares content, and a copy equals its original.
						from.scenarios.removeIf(x -> x == old);
						if(from == to) from.snapshots.add(snapshot(old, "Automatic", null, true));
						u.revision = old.revision + 1;
					}
					to.scenarios.add(u);
					log(to, account, null, LogEntry.TAG_CONFIG, "Saved scenario %s", u.title);
					if(from != to) changed(from);
				}
				if(m.deletes != null) for(String id : m.deletes)
				{
					MsgScenarioList.ScenarioMsg old = scenario(to, id);
					to.scenarios.removeIf(x -> x == old);
				}
				changed(to);
			});
		}

		@Override
		public void scenarioSnapshot(MsgScenarioSnapshot m)
		{
			on(() -> {
				if(m.takeSnapshotOfScenarioId != null)
				{
					MsgScenarioList.ScenarioMsg s = scenario(current, m.takeSnapshotOfScenarioId);
					if(s != null) current.snapshots.add(snapshot(s, m.takeSnapshotName, m.takeSnaptshotDescription, false));
				}
				else if(m.restoreSnapshotId != null)
				{
					Snapshot snap = snapshotById(m.restoreSnapshotId);
					MsgScenarioList.ScenarioMsg s = snap == null ? null : scenario(current, snap.scenarioId);
					if(s == null) return;
					current.snapshots.add(snapshot(s, "Automatic", null, true));
					current.scenarios.removeIf(x -> x == s);
					MsgScenarioList.ScenarioMsg restored = copy(snap.scenario, MsgScenarioList.ScenarioMsg.class);
					restored.revision = s.revision + 1;
					current.scenarios.add(restored);
					changed(current);
				}
				else if(m.querySnapshotId != null)
				{
					Snapshot snap = snapshotById(m.querySnapshotId);
					MsgScenarioSnapshot r = new MsgScenarioSnapshot();
					r.querySnapshotId = m.querySnapshotId;
					if(snap != null)
					{
						r.snapshot = new ScenarioSnapshot();
						r.snapshot.organizationID = current.id;
						r.snapshot.scenario = snap.scenario;
						r.snapshot.date = snap.date;
						r.snapshot.name = snap.name;
						r.snapshot.description = snap.description;
						r.snapshot.automatic = snap.automatic;
						r.snapshot.accountID = snap.accountID;
					}
					reply(m, r);
				}
				else if(m.queryScenarioID != null || m.queryList)
				{
					MsgScenarioSnapshot r = new MsgScenarioSnapshot();
					r.queryList = m.queryList;
					r.queryScenarioID = m.queryScenarioID;
					r.summaries = current.snapshots.stream().filter(x -> m.queryScenarioID == null || m.queryScenarioID.equals(x.scenarioId))
							.sorted((a, b) -> Long.compare(b.date, a.date)).map(x -> copy(x, MsgScenarioSnapshot.SnapshotSummary.class))
							.toArray(MsgScenarioSnapshot.SnapshotSummary[]::new);
					reply(m, r);
				}
			});
		}

		private Snapshot snapshot(MsgScenarioList.ScenarioMsg s, String name, String description, boolean automatic)
		{
			Snapshot snap = new Snapshot();
			snap.id = new ObjectId().toHexString();
			snap.scenarioId = s.scenarioID;
			snap.scenario = copy(s, MsgScenarioList.ScenarioMsg.class);
			snap.name = name;
			snap.description = description;
			snap.date = System.currentTimeMillis();
			snap.accountID = account.id;
			snap.accountName = account.username;
			snap.automatic = automatic;
			return snap;
		}

		private Snapshot snapshotById(String id)
		{
			for(Snapshot x : current.snapshots) if(x.id.equals(id)) return x;
			return null;
		}

		/**
		 * A query gets the organization's sensors and sources. Otherwise the lists change them: units to
		 * use as sensors (addList), sensors to save (sensorCreateList), sources to activate or save,
		 * virtual ones included (createList), and sources and sensors to deactivate.
		 */
		@Override
		public void itsDataSources(MsgItsDataSources m)
		{
			on(() -> {
				Org o = m.orgID == null ? current : visibleOrg(m.orgID);
				if(o == null) return;
				if(m.query)
				{
					// its jobsites' too, for the jobsite tree
					for(Org j : jobsitesOf(o)) solarnet.sendMessage(its(j));
					reply(m, its(o));
					return;
				}
				// sensors moved here from another organization (into or out of a jobsite)
				if(m.sensorReassignList != null) for(String id : m.sensorReassignList) for(Org from : visible())
				{
					ItsSensor s = from == o ? null : sensor(from.sensors, id);
					if(s == null) continue;
					moveSensor(from, o, s);
					log(o, account, null, LogEntry.TAG_CONFIG, "Moved the SmartZone sensor %s from %s", s.name, from.name);
					send(from, its(from));
				}
				if(m.addList != null) for(String id : m.addList)
				{
					Unit u = null;
					for(Unit x : o.units) if(x.id.equals(id)) u = x;
					ItsSensor s = sensor(o.sensorsAvailable, id);
					if(s == null && u != null)
					{
						s = new ItsSensor();
						s.id = u.id;
						s.type = ItsSensor.DOPPLER_RADAR;
						s.name = u.name;
						o.sensorsAvailable.add(s);
					}
					if(s != null) activate(o, s);
				}
				if(m.sensorCreateList != null) for(ItsSensor s : m.sensorCreateList)
				{
					if(s.id == null || s.id.isEmpty()) s.id = s.ipAddress != null && !s.ipAddress.isEmpty() ? s.ipAddress : new ObjectId().toHexString();
					ItsSensor known = sensor(o.sensorsAvailable, s.id);
					if(known != null && s.sourcesProvided == null) s.sourcesProvided = known.sourcesProvided;
					activate(o, s);
				}
				if(m.createList != null) for(ItsSource s : m.createList)
				{
					if(s.isVirtual() && (s.id == null || s.id.isEmpty())) s.id = new ObjectId().toHexString();
					if(s.id == null) continue;
					if(!s.isVirtual() && s.sensorID == null) s.sensorID = ItsSource.extractSensorIdFromSourceId(s.id);
					o.sources.removeIf(x -> x.id.equals(s.id));
					o.sources.add(s);
					log(o, account, null, LogEntry.TAG_CONFIG, "Activated SmartZone source %s", s.name);
				}
				if(m.deactivateSourceList != null) o.sources.removeIf(x -> Arrays.asList(m.deactivateSourceList).contains(x.id));
				for(String[] list : new String[][] { m.nativeSensorRemoveList, m.externalSensorRemoveList })
				{
					if(list == null) continue;
					List<String> ids = Arrays.asList(list);
					o.sensors.removeIf(x -> ids.contains(x.id));
					o.sources.removeIf(x -> !x.isVirtual() && ids.contains(x.getSensorId()));
				}
				send(o, its(o));
			});
		}

		/** Readings of a source or a traffic service sensor, newest first. */
		@Override
		public void sensorHistory(MsgSensorHistory m)
		{
			if(!m.query) return;
			on(() -> {
				ItsSource s = source(current, ItsSource.makeQualifiedSourceId(m.sensorID, m.readingType, m.lane));
				List<Long> dates = new ArrayList<>();
				List<Double> values = new ArrayList<>();
				for(long t = Math.min(m.endDate, System.currentTimeMillis()) / PERIOD * PERIOD; t >= m.startDate; t -= PERIOD)
				{
					Double v = s != null ? value(current, s, t, 0) : feeds.reading(current.id, m.sensorID, m.readingType, t);
					if(v == null) continue;
					dates.add(t);
					values.add(v);
				}
				m.query = false;
				m.dates = dates.stream().mapToLong(Long::longValue).toArray();
				m.values = values.stream().mapToDouble(Double::doubleValue).toArray();
				reply(m, m);
			});
		}

		/** A sensor's 15-minute records (of the last week when no window is given), oldest first. */
		@Override
		public void sensorRecords(MsgSensorRecords m)
		{
			on(() -> {
				long stop = m.stopDate > 0 ? m.stopDate : System.currentTimeMillis(), start = m.startDate > 0 ? m.startDate : stop - 7 * DAY;
				List<ItsSensorRecord> records = new ArrayList<>();
				for(long t = (start + PERIOD - 1) / PERIOD * PERIOD; t <= stop; t += PERIOD)
				{
					ItsSensorRecord r = record(current, m.sensorID, m.sensorType, m.lane, t);
					if(r != null) records.add(r);
				}
				MsgSensorRecords r = new MsgSensorRecords();
				r.sensorID = m.sensorID;
				r.sensorType = m.sensorType;
				r.readingType = m.readingType;
				r.lane = m.lane;
				r.startDate = start;
				r.stopDate = stop;
				if(m.sensorType == ItsSensor.DOPPLER_RADAR) r.doppler_records = records.toArray(new ItsSensorRecord.PeriodicDopplerRadarRecord[0]);
				else if(m.sensorType == ItsSensor.SIDEFIRE_RADAR) r.sidefire_records = records.toArray(new ItsSensorRecord.PeriodicSidefireRadarRecord[0]);
				else if(m.sensorType == ItsSensor.BLUETOOTH) r.bluetooth_records = records.toArray(new ItsSensorRecord.PeriodicTravelTimeRecord[0]);
				else if(m.sensorType == ItsSensor.TRAFFIC_SERVICE) r.traffic_service_records = records.toArray(new ItsSensorRecord.PeriodicTrafficServiceRecord[0]);
				reply(m, r);
			});
		}

		/** Archive metadata: a day's readings of each physical sensor of the organization, for the last three days. */
		@Override
		public void sensorArchive(MsgSensorArchive m)
		{
			if(!m.queryMetadata) return;
			on(() -> {
				Org o = m.orgID == null || "[current]".equals(m.orgID) ? current : visibleOrg(m.orgID);
				MsgSensorArchive r = new MsgSensorArchive();
				r.metadataPresent = true;
				r.orgID = o == null ? null : o.id;
				r.metadata = new ArrayList<>();
				long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
				if(o != null) for(ItsSensor s : o.sensors) for(int day = 1; day <= 3; day++)
				{
					ArchivedSensorMetadata a = new ArchivedSensorMetadata();
					a.sensorID = s.id;
					a.sensorName = s.name;
					a.startDate = today - day * DAY;
					a.compressedSize = archive(o, s.id, a.startDate).length;
					a.b2URL = archiveBase + o.id + "/" + URLEncoder.encode(s.id, StandardCharsets.UTF_8) + "/" + a.startDate;
					r.metadata.add(a);
				}
				reply(m, r);
			});
		}

		/** Demo organizations: created as a copy of the base demo, reset to that copy, deleted; demo units added. */
		@Override
		public void smartZoneDemo(MsgSmartZoneDemo m)
		{
			on(() -> {
				MsgSmartZoneDemo r = new MsgSmartZoneDemo();
				r.create = m.create;
				r.delete = m.delete;
				r.reset = m.reset;
				r.status = m.status;
				r.createUnit = m.createUnit;
				r.unitName = m.unitName;
				Org o = m.orgID == null ? null : visibleOrg(m.orgID);
				r.orgID = m.orgID;
				r.orgName = m.create ? m.orgName : o == null ? null : o.name;
				Org base = org(BASE_DEMO);
				if(!power()) r.result = "This account may not manage SmartZone demos.";
				else if(m.create) r.result = createDemo(m.orgName, m.validDays, base, r);
				else if(o == null) r.result = "No such organization.";
				else if(m.createUnit) r.result = createDemoUnit(o, m.unitName, m.sensorType);
				else if(o.demoOriginal == null) r.result = "This is not a SmartZone demo organization.";
				else if(m.delete)
				{
					data.organizations.remove(o);
					r.result = "success";
				}
				else if(m.reset)
				{
					Demo d = GSON.fromJson(o.demoOriginal, Demo.class);
					d.restore(o);
					changed(o);
					send(o, its(o));
					r.result = "success";
				}
				else r.result = String.format("%d scenarios, %d units", o.scenarios.size(), o.units.size());
				if(r.result == null) r.result = "success";
				log(o != null ? o : current, account, null, LogEntry.TAG_ADMIN, "SmartZone demo %s: %s", r.orgName, r.result);
				reply(m, r);
			});
		}

		private String createDemo(String name, int validDays, Org base, MsgSmartZoneDemo r)
		{
			if(name == null || name.trim().isEmpty() || orgByName(name) != null) return "The name is empty or in use.";
			if(base == null) return "There is no base SmartZone demo to copy.";
			Org o = new Org();
			o.id = new ObjectId().toHexString();
			o.name = name;
			o.enabled = true;
			o.smartzone = true;
			o.masterServer = base.masterServer;
			o.comment = String.format("SmartZone demo until %tF", System.currentTimeMillis() + validDays * DAY);
			o.library = base.library;
			// The copy's units get new ids; every mention of an old id in the content follows them.
			String json = GSON.toJson(new Demo(base));
			for(Unit u : base.units) json = json.replace(u.id, new ObjectId().toHexString());
			Demo d = GSON.fromJson(json, Demo.class);
			long now = System.currentTimeMillis();
			for(int i = 0; i < d.scenarios.size(); i++) d.scenarios.get(i).scenarioID = "demo:" + (now + i);
			o.demoOriginal = GSON.toJson(d);
			d.restore(o);
			Account a = copy(new SmartZoneDemoBase().getUserCreateMessage(o.id), Account.class);
			a.id = new ObjectId().toHexString();
			a.smartzoneUser = true;
			o.accounts.add(a);
			data.organizations.add(o);
			r.orgID = o.id;
			return null;
		}

		/** A message board unit in the organization; a doppler (0) or sidefire (1) sensor type also makes it an active sensor. */
		private String createDemoUnit(Org o, String name, int sensorType) throws IOException
		{
			if(name == null || name.trim().isEmpty()) return "The unit name is empty.";
			Unit u = new Unit();
			u.id = new ObjectId().toHexString();
			u.name = name;
			u.active = true;
			u.connectionType = "ntcip";
			u.mockUnitType = "mock_ntcip";
			u.connectionAddress = "";
			u.description = "";
			o.units.add(u);
			if(sensorType == ItsSensor.DOPPLER_RADAR || sensorType == ItsSensor.SIDEFIRE_RADAR)
			{
				ItsSensor s = new ItsSensor();
				s.id = u.id;
				s.type = sensorType;
				s.name = name;
				o.sensorsAvailable.add(s);
				activate(o, s);
				o.sources.addAll(s.sourcesProvided);
				send(o, its(o));
			}
			return null;
		}

		final CarrierControlPacketHandler carrierHandler = new CarrierControlPacketHandler()
		{
			@Override
			public void logDebugInfo(MsgLogDebugInfo m)
			{
				on(() -> debugLog.text.append(m.log).append('\n'));
			}

			@Override
			public void postClientDetails(MsgClientDetails m)
			{
				Log.info(LOG_ID, "%s / %s runs %s %s on %s %s", login.name, account.username, m.getCommandCenterMode(), m.getCommandCenterVersion(), m.getOs(), m.getOsVersion());
			}

			/** The client announced its data channel, which the control channel has now attached. */
			@Override
			public void connectToUnit(CarrierConnectToUnit m)
			{
				on(() -> greet());
			}

			/** The debug menu's reports, made from the stand-in's data; the other commands have nothing to act on here. */
			@Override
			public void debug(MsgDebug m)
			{
				on(() -> {
					if(!power()) return;
					if(m.getUnitTimes) m.result = unitTimes(m.organizationID == null ? current : visibleOrg(m.organizationID));
					else if(m.upgradeReport) m.result = upgradeReport();
					else if(m.checkForDuplicateSolarcomms) m.result = duplicateReport();
					else if(m.fetchDuplicateSolarcommsInSolarTechOrganization) m.result = duplicatesInSolarTech();
					else if(m.deleteFontFromDatabase) m.result = deleteFont(m.targetDeleteFontMd5);
					else
					{
						Log.info(LOG_ID, "Debug command from %s (nothing to debug in the stand-in): %s", account.username, GSON.toJson(m));
						return;
					}
					control.send(m);
				});
			}

			@Override
			public void statusMessage(MsgSetStatusMessage m)
			{
				on(() -> {
					if(!power()) return;
					data.statusMessage = m.message;
					for(Client c : clients) c.control.send(m);
				});
			}

			@Override
			public void termsAndConditions(MsgSetTermsAndConditions m)
			{
				on(() -> {
					long now = System.currentTimeMillis();
					if(m.agree)
					{
						if(m.smartzone) account.agreedToSmartZoneTermsOfServiceDate = now;
						else account.agreedToTermsOfServiceDate = now;
					}
					else if(m.query)
					{
						m.query = false;
						m.terms = m.smartzone ? data.smartzoneTerms : data.terms;
						if(m.terms == null) m.terms = "";
						control.send(m);
					}
					else if(power() && m.terms != null)
					{
						if(m.smartzone)
						{
							data.smartzoneTerms = m.terms;
							data.smartzoneTermsDate = now;
						}
						else
						{
							data.terms = m.terms;
							data.termsDate = now;
						}
					}
				});
			}

			@Override
			public void revisionNotes(MsgRevisionNotes m)
			{
				on(() -> {
					Notes n = data.releaseNotes;
					if(m.acknowledgeNotes)
					{
						account.acknowledgedNotes = m.version != null ? m.version : n == null ? null : n.version;
					}
					else if(m.setNotes)
					{
						if(!power()) return;
						data.releaseNotes = n = new Notes();
						n.version = m.version;
						n.notes = m.notes;
					}
					else if(m.query)
					{
						m.query = false;
						m.version = n == null ? null : n.version;
						m.notes = n == null ? "" : n.notes;
						control.send(m);
					}
				});
			}

			/** With a log id, that connection's remote log; without, the connections of the window. */
			@Override
			public void getDebugLogs(MsgGetDebugLogs m)
			{
				on(() -> {
					if(!power()) return;
					MsgDebugLog r = new MsgDebugLog();
					if(m.logID != null)
					{
						for(DebugLog d : debugLogs) if(d.description.id.equals(m.logID)) r.log = d.text.toString();
					}
					else
					{
						r.list = new ArrayList<>();
						for(DebugLog d : debugLogs) if(d.description.date >= System.currentTimeMillis() - m.window) r.list.add(d.description);
					}
					control.send(r);
				});
			}

			/** The server's (this process's) log levels: a query gets the non-default ones; a change applies them and gets the new ones. */
			@Override
			public void logLevels(MsgLogLevels m)
			{
				on(() -> {
					if(!power()) return;
					if(!m.query && m.levels != null)
						for(Map.Entry<String, Integer> e : m.levels.entrySet()) if(e.getValue() != null) Log.setLogLevel(e.getValue(), e.getKey());
					MsgLogLevels r = new MsgLogLevels();
					r.levels = Log.getLogLevelsByTag();
					control.send(r);
				});
			}

			/** The visible organizations' units with bad battery incidents, from their stand-in units' battery readings. */
			@Override
			public void badBatteryReport(MsgGetBadBatteryReport m)
			{
				if(!m.isRequest()) return;
				on(() -> {
					List<BadBatteryReportData> report = new ArrayList<>();
					for(Unit u : solarnetUnits(null))
					{
						List<BadBatteryRecordData> records = badBattery(u.id);
						if(!records.isEmpty()) report.add(new BadBatteryReportData(u.id, u.name, orgOfUnit(u.id).name, records));
					}
					m.setReport(report);
					control.send(m);
				});
			}

			@Override
			public void getReleasedTRAFIXSoftwareVersions(MsgGetReleasedTRAFIXVersions m)
			{
				if(!m.isRequest()) return;
				on(() -> {
					m.setVersions(new ArrayList<>(data.releasedTrafixVersions));
					control.send(m);
				});
			}

			/** Units whose software is older than the target; no unit is connected to the stand-in. */
			@Override
			public void getSoftwareVersionReport(MsgSoftwareVersionReport m)
			{
				if(!m.isRequest()) return;
				on(() -> {
					List<SoftwareVersionReportData> report = new ArrayList<>();
					if(m.getIncludeDisconnectedUnits()) for(Org o : visible()) for(Unit u : o.units)
					{
						if(!u.deleted && u.version != null && !Utilities.compareVersions(u.version, m.getTargetSoftwareVersion()))
							report.add(new SoftwareVersionReportData(o.name, u.id, u.name, u.connectionAddress, u.version, u.messageBoardType));
					}
					m.setReport(report);
					control.send(m);
				});
			}

			/** Files are fetched from the update folder by their URL's path, whatever its host. */
			@Override
			public void getRemoteFile(MsgGetRemoteFile m)
			{
				if(!m.isRequest()) return;
				on(() -> {
					try
					{
						m.setData(Files.readAllBytes(updateFile(m.getURL().getPath()).toPath()));
					}
					catch(IOException ex)
					{
						m.setException(ex);
					}
					control.send(m);
				});
			}
		};
	}
}
