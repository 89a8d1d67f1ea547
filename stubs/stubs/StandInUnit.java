// Stand-in for a sign unit as the SolarNet server reaches it (the unit and the server's link to it
// can't be had here). It keeps the unit's state in memory: configuration variables (starting from
// the default configuration), clock, photocell limits, the message shown, schedules, files, the
// sensor and battery logs, and its message library (a Librarian in a temporary folder). It answers
// Command Center's unit sessions from that state with the unit-side ends of the project's own
// protocols: the info packets, EmbededSchedulerProtocol and LibrarianServer, over a
// SolartechCommunicator.UnitSession. While "disconnected" it answers every unit request with
// MsgUnitConnected(connected=false), as the server does for a unit it cannot reach.
// The unit's devices are not here either: the Digi modem report (MsgUnitSensorDebug) is made from
// the modem variables ("Remote Digi Modem IDs", "Remote DigiRadioModem Functional"), and the live
// output of the radar on the auxiliary port (MsgRadarSensorProxy) is one Houston-style "SPD n"
// line a second with made-up speeds (25-54 mph, in the "Radar Gun Units"), while the
// "AUX Sensor" is the PD300. The PD300 keeps its lane ("near:far" feet) and detection window
// (seconds) here; it answers the "Command Get/Set PD300 Lane1 / Detection Window" variables on the
// session's events channel as the unit's radar source ("PD300-1") does (lane: "near,far" to a
// get, "near:far" to a set, as the auxiliary sensor dialog reads them).
// A unit the server seeds (seed) has its sensors read every five minutes, with ten days of readings
// made the same way at the start, into its sensor and battery logs: the battery at a resting level
// the seed gives, charged toward 13.8 V from 08:00 to 10:00 UTC and held until 17:00 (a worn battery
// rests low and rises fast), and, on a unit with a radar, a vehicle's speed. Its compass is the
// project's compass code (UnitCompassParser) fed axis readings of the heading the seed gives; the
// module is calibrated as at the factory, and "Command Compass Install Calibrate" runs the install
// calibration. The unit also keeps the spans it was connected to the server (with protocol and
// signal strength; the seed may give earlier ones), each message it showed with its time, the font
// set it was sent ("Font Set"), created directories and file modes.
//
// Entry point for the SolarNet stand-in server: in its StatelessUnitMultiplexerProtocol unit
// provider, return StandInUnit.session(unitID, multiplexer) for every id but the control
// session's (""). The unit id is the unit's SolarNet id (MsgCreateUnit.id). A unit is created on
// first use; StandInUnit.get(id) gives it to change its state (setConnected, lostPower, log, ...).
package stubs;

import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.events.RadarSource;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.info.UnitCompassParser;
import com.seltanex.librarian.Librarian;
import com.seltanex.librarian.LibrarianServer;
import com.seltanex.net.SolartechCommunicator.UnitSession;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.info.InfoConfigurationVariablePacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoEmsDataLogRequestPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontListPacket;
import com.seltanex.protocols.info.InfoPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;
import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerDisplayNotificationRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerSignShutdownPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgLostPower;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgRadarSensorProxy;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUnitDisplayRecord;
import com.seltanex.protocols.solarnetcontrol.MsgUnitSensorDebug;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.scheduler.Schedule;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class StandInUnit
{
	private static final String LOG_ID = "StandInUnit";
	/** How often the sensors are read, and the magnetic field's strength in compass units. */
	public static final long READING = 5 * 60000L;
	private static final double FIELD = 400;
	private static final Map<String, StandInUnit> units = new ConcurrentHashMap<>();
	private static final ScheduledExecutorService radarClock = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "StandInUnit radar");
		t.setDaemon(true);
		return t;
	});

	public final String unitID;
	private final Map<String, String> configuration = new HashMap<>();
	private final Map<String, byte[]> files = new TreeMap<>();
	private final List<SensorLogDataPoint> sensorLog = new ArrayList<>();
	private final List<Double> batteryLog = new ArrayList<>();
	private final List<Schedule> schedules = new ArrayList<>();
	private final Map<String, String> modes = new HashMap<>();
	private final List<Connection> connections = new ArrayList<>();
	private final List<MsgUnitDisplayRecord.MessageData> displayed = new ArrayList<>();
	private final LibrarianServer library;
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	/** The sessions that have the radar's live output, and its clock for each. */
	private final Map<Session, ScheduledFuture<?>> radarOutputs = new ConcurrentHashMap<>();
	private final Random random = new Random();
	private long clockOffset = 0;
	private String timeZone = "UTC";
	private String overrideSequence = "";
	private String defaultSequence = "";
	private boolean signOn = true;
	private String pd300Lane = "0:0", pd300Window = "0";
	private volatile boolean connected = true;
	private volatile long lostConnectionTime;
	private double battery, heading;
	private boolean radar, seeded;
	private UnitCompassParser compass;

	/** A span the unit was connected to the server, over "secure" or "connectionless"; disconnected is 0 while it lasts. */
	public static class Connection
	{
		public long connected = System.currentTimeMillis(), disconnected;
		public String protocol = "secure";
		public int signal = -1;

		public boolean covers(long t)
		{
			return connected <= t && (disconnected == 0 || t < disconnected);
		}
	}

	private StandInUnit(String unitID) throws IOException
	{
		this.unitID = unitID;
		InformationDaemon.insertDefaultConfigurationValues(configuration);
		connections.add(new Connection());
		library = new LibrarianServer(new Librarian(Files.createTempDirectory("standin-unit-").toString()));
	}

	/** The stand-in for the unit, created on first use. */
	public static StandInUnit get(String unitID)
	{
		return units.computeIfAbsent(unitID, id -> {
			try
			{
				return new StandInUnit(id);
			}
			catch (IOException ex)
			{
				throw new IllegalStateException(ex);
			}
		});
	}

	/** The serving end of a client's session with the unit, for a multiplexer's unit provider. */
	public static UnitSession session(String unitID, StatelessUnitMultiplexerProtocol multiplexer)
	{
		return get(unitID).attach(multiplexer);
	}

	public UnitSession attach(StatelessUnitMultiplexerProtocol multiplexer)
	{
		Session s = new Session();
		s.setMultiplexer(multiplexer);
		s.connect();
		sessions.add(s);
		return s;
	}

	// ------------------------------------------------------------------------------------------
	// The unit's state, as the server (or a test) changes it.

	/**
	 * The server's seed of the unit (once): its battery's resting voltage, its heading (degrees),
	 * whether it has a radar, and its earlier connections (the last one open), or null.
	 */
	public synchronized void seed(double battery, double heading, boolean radar, List<Connection> history)
	{
		if (seeded) return;
		seeded = true;
		this.battery = battery;
		this.heading = heading;
		this.radar = radar;
		if (history != null && !history.isEmpty())
		{
			connections.clear();
			connections.addAll(history);
		}
		long now = System.currentTimeMillis();
		for (long t = now - 10 * 86400000L; t <= now; t += READING)
			sense(t);
		radarClock.scheduleAtFixedRate(() -> sense(System.currentTimeMillis()), READING, READING, TimeUnit.MILLISECONDS);
	}

	/** The unit's sensors read at t: the battery, charging by day, and a vehicle's speed on a radar. */
	private synchronized void sense(long t)
	{
		double hour = t % 86400000L / 3600000.0, charge = hour < 8 || hour >= 17 ? 0 : Math.min(1, (hour - 8) / 2);
		log(t, "Battery Voltage", Math.round((battery + (13.8 - battery) * charge + random.nextGaussian() * 0.03) * 100) / 100.0);
		if (radar) log(t, "Radar", speed());
	}

	/** The server gains or loses the unit; every client session hears of it. */
	public void setConnected(boolean connected)
	{
		synchronized (this)
		{
			Connection last = connections.get(connections.size() - 1), now = new Connection();
			if (!connected && last.disconnected == 0) last.disconnected = now.connected;
			now.protocol = last.protocol;
			now.signal = last.signal;
			if (connected && last.disconnected != 0) connections.add(now);
		}
		this.connected = connected;
		if (!connected) lostConnectionTime = System.currentTimeMillis();
		broadcast(s -> s.control.sendMessage(connectionStatus()));
	}

	public void lostPower(double voltage, boolean lost)
	{
		MsgLostPower msg = new MsgLostPower();
		msg.unitId = unitID;
		msg.time = System.currentTimeMillis();
		msg.lostPower = lost;
		msg.voltage = voltage;
		broadcast(s -> s.control.sendMessage(msg));
	}

	/** Logs a sensor reading now; "Battery Voltage" readings also go to the battery log. */
	public void log(String sensor, double value)
	{
		log(System.currentTimeMillis(), sensor, value);
	}

	private synchronized void log(long time, String sensor, double value)
	{
		sensorLog.add(new SensorLogDataPoint(time, sensor, value));
		if ("Battery Voltage".equals(sensor)) batteryLog.add(value);
	}

	/** The sensor's readings from one time up to (not including) another, oldest first. */
	public synchronized List<SensorLogDataPoint> readings(String sensor, long from, long to)
	{
		return sensorLog.stream().filter(p -> p.sensor.equals(sensor) && p.time >= from && p.time < to).collect(Collectors.toList());
	}

	/** The spans the unit was connected to the server, oldest first. */
	public synchronized List<Connection> connections()
	{
		return new ArrayList<>(connections);
	}

	/** The messages the unit showed from one time up to (not including) another, oldest first (a blank sign: ""). */
	public synchronized List<MsgUnitDisplayRecord.MessageData> displayed(long from, long to)
	{
		return displayed.stream().filter(d -> d.date >= from && d.date < to).collect(Collectors.toList());
	}

	public synchronized String getConfiguration(String key)
	{
		String v = configuration.get(key);
		return v == null ? "" : v;
	}

	public synchronized void setConfiguration(String key, String value)
	{
		configuration.put(key, value);
	}

	/** The title of the message shown: the override, else the default sequence ("" for none). */
	public synchronized String getDisplayedTitle()
	{
		if (!signOn) return "_blank";
		return overrideSequence.isEmpty() ? defaultSequence : overrideSequence;
	}

	/** The unit's clock now, in milliseconds, and its time zone. */
	public synchronized long getTime()
	{
		return System.currentTimeMillis() + clockOffset * 1000;
	}

	public synchronized String getTimeZone()
	{
		return timeZone;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public Librarian getLibrarian()
	{
		return library.getLibrarian();
	}

	// ------------------------------------------------------------------------------------------

	private MsgUnitConnected connectionStatus()
	{
		MsgUnitConnected msg = new MsgUnitConnected();
		msg.query = false;
		msg.connected = connected;
		msg.lostConnectionTime = connected ? 0 : lostConnectionTime;
		return msg;
	}

	private interface Send
	{
		void to(Session s) throws IOException;
	}

	/** Sends to every open session; a closed one is dropped. */
	private void broadcast(Send send)
	{
		for (Session s : sessions)
		{
			try
			{
				send.to(s);
			}
			catch (Exception ex)
			{
				Log.debug(LOG_ID, "%s: dropping a closed session (%s)", unitID, ex);
				sessions.remove(s);
			}
		}
	}

	private void notifyDisplay()
	{
		String title = getDisplayedTitle();
		synchronized (this)
		{
			MsgUnitDisplayRecord.MessageData shown = new MsgUnitDisplayRecord.MessageData();
			shown.message = "_blank".equals(title) ? "" : title;
			shown.date = System.currentTimeMillis();
			if (displayed.isEmpty() || !displayed.get(displayed.size() - 1).message.equals(shown.message)) displayed.add(shown);
		}
		broadcast(s -> s.scheduler.displayNotification(0, 0, title.isEmpty() ? null : title));
	}

	private static void reply(Session s, SolarNetControlMessage request, SolarNetControlMessage reply)
	{
		reply.setCorrelationId(request.getMessageId());
		try
		{
			s.control.sendMessage(reply);
		}
		catch (IOException ex)
		{
			Log.warn(LOG_ID, ex);
		}
	}

	/** A packet sent as it is written (for replies made with a packet's static writePacket). */
	private interface Writer
	{
		void write(DataOutput out, int version) throws IOException;
	}

	private static InfoPacket packet(Writer w)
	{
		return new InfoPacket() {
			@Override public void write(DataOutput out, int version) throws IOException { w.write(out, version); }
			@Override public void runHandler(InfoPacketHandler h) {}
		};
	}

	/** One client's session with the unit. */
	private class Session extends UnitSession
	{
		Session()
		{
			super(unitID, new Scheduler());
			control.addListener(new Control(this));
			addInfoListener(new Info(this));
			library.serve(librarian);
		}

		/** Unit requests get no answer but the server's "not connected" while the unit is away. */
		@Override
		public void readPacket() throws IOException
		{
			if (connected)
			{
				super.readPacket();
				return;
			}
			if (in.readUnsignedByte() == CONTROL)
				control.readPacket(in, protocolVersion);
			else
				control.sendMessage(connectionStatus());
		}
	}

	private class Control extends SolarNetControlPacketHandler
	{
		private final Session s;

		Control(Session s)
		{
			this.s = s;
		}

		@Override
		public void connectedToUnit(MsgUnitConnected msg)
		{
			if (msg.query) reply(s, msg, connectionStatus());
		}

		@Override
		public void positionHistory(MsgPositionHistory msg)
		{
			if (!msg.query) return;
			MsgPositionHistory r = new MsgPositionHistory();
			r.unitID = unitID;
			String gps = getConfiguration("GPS Data");
			r.positions = gps.isEmpty() ? new String[0] : new String[] { gps };
			reply(s, msg, r);
		}

		@Override
		public void atennaHistory(MsgAntennaHistory msg)
		{
			if (!msg.query) return;
			MsgAntennaHistory r = new MsgAntennaHistory();
			r.data = new MsgAntennaHistory.AntennaData[0];
			reply(s, msg, r);
		}

		/** These go on to the unit itself, so an unreachable unit gets the server's "not connected". */
		private boolean unreachable(SolarNetControlMessage msg)
		{
			if (!connected) reply(s, msg, connectionStatus());
			return !connected;
		}

		@Override
		public void unitSensorDebug(MsgUnitSensorDebug msg)
		{
			if (!msg.queryDigiModem || unreachable(msg)) return;
			MsgUnitSensorDebug r = new MsgUnitSensorDebug();
			String ids = getConfiguration("Remote Digi Modem IDs").trim();
			r.result = "Remote Digi modems: " + (ids.isEmpty() ? "(none)" : String.join(", ", ids.split("\t"))) + "\n"
				+ "Remote Digi radio modem functional: " + getConfiguration("Remote DigiRadioModem Functional") + "\n";
			reply(s, msg, r);
		}

		@Override
		public void radarSensorProxy(MsgRadarSensorProxy msg)
		{
			if ((!msg.isStartup && !msg.isTeardown) || unreachable(msg)) return;
			MsgRadarSensorProxy r = new MsgRadarSensorProxy();
			r.port = msg.port;
			ScheduledFuture<?> running = radarOutputs.remove(s);
			if (running != null) running.cancel(false);
			if (msg.isTeardown)
				r.result = "Disconnected from the auxiliary port sensor.";
			else if (!RadarSource.PD300_PROGRAM.equals(getConfiguration("AUX Sensor")))
				r.result = "The auxiliary port sensor is not a radar.";
			else
			{
				r.result = "Connected to the radar on the auxiliary port.";
				radarOutputs.put(s, radarClock.scheduleAtFixedRate(() -> radarOutput(s, msg.port), 1, 1, TimeUnit.SECONDS));
			}
			reply(s, msg, r);
		}
	}

	/** One line of the radar's output to the session; it stops when the session has gone. */
	private void radarOutput(Session s, int port)
	{
		if (!connected) return;
		int speed = speed();
		MsgRadarSensorProxy data = new MsgRadarSensorProxy();
		data.isDataPacket = true;
		data.port = port;
		data.data = ("SPD " + speed + "\r\n").getBytes(StandardCharsets.US_ASCII);
		try
		{
			s.control.sendMessage(data);
		}
		catch (IOException ex)
		{
			ScheduledFuture<?> f = radarOutputs.remove(s);
			if (f != null) f.cancel(false);
		}
	}

	/** A passing vehicle's speed (25-54 mph), in the "Radar Gun Units". */
	private int speed()
	{
		int mph = 25 + random.nextInt(30);
		return "KPH".equals(getConfiguration("Radar Gun Units")) ? (int)Math.round(mph * 1.609) : mph;
	}

	/**
	 * The compass variables from the unit's compass, read at its heading; the install calibration
	 * (facing north unless the command names an octant) when asked. The compass code keeps its
	 * settings in the unit daemon's store (in memory here) and its install calibration file under
	 * the device root (a folder of the stand-in's unless one is set).
	 */
	private synchronized void compass(String key, String value) throws IOException
	{
		double h = Math.toRadians(heading), m[] = { 300, -FIELD * Math.sin(h), FIELD * Math.cos(h) };
		synchronized (UnitCompassParser.class)
		{
			if (compass == null)
			{
				if (System.getProperty(InformationDaemon.DEVICE_ROOT_PROPERTY) == null)
					System.setProperty(InformationDaemon.DEVICE_ROOT_PROPERTY, Files.createTempDirectory("standin-unit-root-").toString());
				InformationDaemon.readConfigurationVariablesForTesting();
				compass = new UnitCompassParser();
				compass.computeCallibration(new double[] { -FIELD, FIELD, -FIELD, FIELD, -FIELD, FIELD });
				configuration.put("CompassCalibration", InformationDaemon.getConfiguration("CompassCalibration"));
			}
			if ("Command Compass Install Calibrate".equals(key))
			{
				compass.startCalibrating(value);
				while (compass.isCalibrating)
					compass.isCalibrating = compass.calculateInstall(0, -1000, 0, m[0], m[1], m[2]);
				configuration.put("CompassInstallCalibration", InformationDaemon.getConfiguration("CompassInstallCalibration"));
			}
		}
		// the module reports many times a second: the bearing once its filter has settled
		double bearing = 0;
		for (int i = 0; i < 100; i++)
			bearing = compass.calculateBearingFullFilter(0, -1000, 0, m[0], m[1], m[2]);
		configuration.put("Compass Data", Double.toString(Math.round(bearing * 10) / 10.0 % 360));
		configuration.put("Compass Reading", compass.bearingToOctant(bearing));
	}

	private class Info extends InfoPacketHandler
	{
		private final Session s;

		Info(Session s)
		{
			this.s = s;
		}

		private void send(InfoPacket p)
		{
			try
			{
				s.send(p);
			}
			catch (IOException ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}

		@Override
		public void configurationVariablePacket(InfoConfigurationVariablePacket p)
		{
			if (!p.isQuery()) setConfiguration(p.getKey(), p.getValue());
			if (p.getKey().contains("Compass"))
			{
				try
				{
					compass(p.getKey(), p.getValue());
				}
				catch (IOException ex)
				{
					Log.warn(LOG_ID, ex);
				}
			}
			send(new InfoConfigurationVariablePacket(p.getKey(), getConfiguration(p.getKey())));
			if (!p.isQuery() && RadarSource.PD300_PROGRAM.equals(getConfiguration("AUX Sensor"))) pd300(p.getKey(), p.getValue());
		}

		/** The PD300's answer to a lane or detection window command, from its settings. */
		private void pd300(String key, String value)
		{
			String command, answer;
			synchronized (StandInUnit.this)
			{
				if ("Command Set PD300 Lane1".equals(key)) pd300Lane = value;
				if ("Command Set PD300 Detection Window".equals(key)) pd300Window = value;
				boolean set = key.startsWith("Command Set");
				if (key.endsWith(" PD300 Lane1"))
				{
					command = set ? "setLane1" : "getLane1";
					answer = set ? pd300Lane : pd300Lane.replace(':', ',');
				}
				else if (key.endsWith(" PD300 Detection Window"))
				{
					command = set ? "setDetectionWindow" : "getDetectionWindow";
					answer = pd300Window;
				}
				else
					return;
			}
			try
			{
				s.send(new EventsSourceConfigurationCommandPacket(RadarSource.PD300_ID, command, answer));
			}
			catch (IOException ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}

		/** The unit uses the font set it is sent, and says which. */
		@Override
		public void fontListPacket(InfoFontListPacket p)
		{
			setConfiguration("Font Set", p.getText());
			send(new InfoConfigurationVariablePacket("Font Set", getConfiguration("Font Set")));
		}

		@Override
		public void setTimePacket(InfoSetTimePacket p)
		{
			synchronized (StandInUnit.this)
			{
				if (!p.isQuery())
				{
					clockOffset = p.getTime() - System.currentTimeMillis() / 1000;
					timeZone = p.getTimeZone();
				}
				send(new InfoSetTimePacket(System.currentTimeMillis() / 1000 + clockOffset, timeZone));
			}
		}

		@Override
		public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p)
		{
			if (!p.isQuery()) setConfiguration("Current Photocell Limits", p.getMin() + "-" + p.getMax());
			String[] limits = getConfiguration("Current Photocell Limits").split("-");
			send(new InfoSetPhotocellLimitsPacket(Integer.parseInt(limits[0].trim()), Integer.parseInt(limits[1].trim())));
		}

		@Override
		public void emsDataLogRequestPacket(InfoEmsDataLogRequestPacket p)
		{
			double[] volts;
			synchronized (StandInUnit.this)
			{
				volts = batteryLog.stream().mapToDouble(Double::doubleValue).toArray();
			}
			int count = p.limit > 0 ? Math.min(p.limit, volts.length) : volts.length;
			send(packet((out, version) -> InfoEmsDataLogPacket.writePacket(out, version, volts, null, null, null, count, volts.length - count, 0)));
		}

		@Override
		public void sensorLogPacket(InfoSensorLogPacket p)
		{
			if (!p.isQuery()) return;
			synchronized (StandInUnit.this)
			{
				send(new InfoSensorLogPacket(p.since, sensorLog.stream().filter(d -> d.time >= p.since).toArray(SensorLogDataPoint[]::new)));
			}
		}

		@Override
		public void fileManagementPacket(InfoFileManagementPacket p)
		{
			String name = p.getFile();
			byte[] data;
			synchronized (files)
			{
				switch (p.getAction())
				{
				case InfoFileManagementPacket.ACTION_PUT_FILE:
					files.put(name, p.getData());
					data = size(files.get(name));
					break;
				case InfoFileManagementPacket.ACTION_APPEND:
					byte[] old = files.getOrDefault(name, new byte[0]), add = p.getData();
					byte[] joined = java.util.Arrays.copyOf(old, old.length + add.length);
					System.arraycopy(add, 0, joined, old.length, add.length);
					files.put(name, joined);
					data = size(joined);
					break;
				case InfoFileManagementPacket.ACTION_GET_FILE:
					data = files.get(name);
					break;
				case InfoFileManagementPacket.ACTION_GET_FILE_SIZE:
					data = files.containsKey(name) ? size(files.get(name)) : null;
					break;
				case InfoFileManagementPacket.ACTION_DELETE_FILE:
					data = files.remove(name) == null ? null : size(new byte[0]);
					break;
				case InfoFileManagementPacket.ACTION_GET_MD5:
					data = files.containsKey(name) ? md5(files.get(name)) : null;
					break;
				case InfoFileManagementPacket.ACTION_DIRECTORY_LISTING:
					String dir = name.endsWith("/") ? name : name + "/";
					data = String.join("\n", files.keySet().stream().filter(f -> f.startsWith(dir) && !f.equals(dir)).toArray(String[]::new)).getBytes(StandardCharsets.UTF_8);
					break;
				case InfoFileManagementPacket.ACTION_CREATE_DIRECTORY:
					files.putIfAbsent(name.endsWith("/") ? name : name + "/", new byte[0]);
					data = size(new byte[0]);
					break;
				case InfoFileManagementPacket.ACTION_SET_PERMISSIONS:
					data = files.containsKey(name) ? size(files.get(name)) : null;
					if (data != null) modes.put(name, new String(p.getData(), StandardCharsets.UTF_8));
					break;
				default:
					fileReply(InfoFileManagementPacket.ACTION_ERROR, name, ("Unsupported action " + p.getAction()).getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			if (data == null)
				fileReply(InfoFileManagementPacket.ACTION_ERROR, name, ("No such file: " + name).getBytes(StandardCharsets.UTF_8));
			else if (p.getAction() == InfoFileManagementPacket.ACTION_GET_MD5)
				fileReply(InfoFileManagementPacket.ACTION_REPORT_MD5, name, data);
			else if (p.getAction() == InfoFileManagementPacket.ACTION_GET_FILE || p.getAction() == InfoFileManagementPacket.ACTION_DIRECTORY_LISTING)
				fileReply(p.getAction(), name, data);
			else
				fileReply(InfoFileManagementPacket.ACTION_REPORT_FILE_SIZE, name, data);
		}

		private byte[] md5(byte[] file)
		{
			try
			{
				return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(file)).getBytes(StandardCharsets.UTF_8);
			}
			catch (NoSuchAlgorithmException ex)
			{
				throw new IllegalStateException(ex);
			}
		}

		private byte[] size(byte[] file)
		{
			return ByteBuffer.allocate(8).putLong(file.length).array();
		}

		private void fileReply(int action, String name, byte[] data)
		{
			try
			{
				send(new InfoFileManagementPacket(action, name, data.length, data));
			}
			catch (IOException ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}
	}

	/** The unit's scheduler, as one session sees it. */
	private class Scheduler extends SchedulerPacketHandler
	{
		private SchedulerProtocol protocol;

		@Override
		public void setProtocolHandler(SchedulerProtocol protocol)
		{
			this.protocol = protocol;
		}

		private void send(SchedulerPacket p)
		{
			try
			{
				protocol.send(p);
			}
			catch (IOException ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}

		private void addSchedule(SchedulerPacket p)
		{
			synchronized (StandInUnit.this)
			{
				schedules.add(p.getSchedule());
			}
			send(p);
		}

		@Override public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p) { addSchedule(p); }
		@Override public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p) { addSchedule(p); }
		@Override public void recurrentPacket(SchedulerRecurrentPacket p) { addSchedule(p); }
		@Override public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p) { addSchedule(p); }
		@Override public void terminatedEventPacket(SchedulerTerminatedEventPacket p) { addSchedule(p); }
		@Override public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p) { addSchedule(p); }

		@Override
		public void cancellationPacket(SchedulerCancellationPacket p)
		{
			synchronized (StandInUnit.this)
			{
				schedules.remove(p.getSchedule().getEmbededSchedule());
			}
			send(p);
		}

		@Override
		public void informationRequestPacket(SchedulerInformationRequestPacket p)
		{
			Schedule[] list;
			synchronized (StandInUnit.this)
			{
				list = schedules.toArray(new Schedule[0]);
			}
			try
			{
				protocol.sendScheduleList(list);
			}
			catch (IOException ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}

		@Override
		public void overrideSequencePacket(SchedulerOverrideSequencePacket p)
		{
			String title = p.getSequenceTitle();
			if (!title.isEmpty() && !"_blank".equals(title) && getLibrarian().getItem(title) == null)
			{
				try
				{
					protocol.refuseSchedule("The unit has no message \"" + title + "\".", p);
				}
				catch (IOException ex)
				{
					Log.warn(LOG_ID, ex);
				}
				return;
			}
			synchronized (StandInUnit.this)
			{
				overrideSequence = title;
				signOn = true;
			}
			broadcast(s -> s.scheduler.send(p));
			notifyDisplay();
		}

		@Override
		public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket p)
		{
			send(new SchedulerOverrideSequencePacket(overrideSequence));
		}

		@Override
		public void sequencePacket(SchedulerSequencePacket p)
		{
			synchronized (StandInUnit.this)
			{
				defaultSequence = p.getSequenceTitle();
			}
			broadcast(s -> s.scheduler.send(p));
			notifyDisplay();
		}

		@Override
		public void defaultSequenceQueryPacket(com.seltanex.protocols.scheduler.SchedulerDefaultSequenceQueryPacket p)
		{
			send(new SchedulerSequencePacket(defaultSequence));
		}

		@Override
		public void signShutdownPacket(SchedulerSignShutdownPacket p)
		{
			synchronized (StandInUnit.this)
			{
				signOn = p.getOn();
			}
			broadcast(s -> s.scheduler.send(p));
			notifyDisplay();
		}

		@Override
		public void displayNotificationRequest(SchedulerDisplayNotificationRequestPacket p)
		{
			String title = getDisplayedTitle();
			try
			{
				protocol.displayNotification(0, 0, title.isEmpty() ? null : title);
			}
			catch (IOException ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}
	}
}
