package com.seltanex.net;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.info.InfoConfigurationVariablePacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoEmsDataLogRequestPacket;
import com.seltanex.protocols.info.InfoErrorPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerDisplayNotificationPacket;
import com.seltanex.protocols.scheduler.SchedulerInvalidSchedulePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgLostPower;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.NetworkConnectClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A unit reached through the server: a UnitSession for the unit's SolarNet id on the server's
 * multiplexer, which the server forwards to the unit. The replies are handled on the multiplexer's
 * dispatch thread, which must never wait; the blocking calls wait on the caller's thread for the
 * reply that a handler hands over.
 */
public class SolartechCommunicator extends MessageBoardCommunicator
{
	private static final String LOG_ID = "SolartechCommunicator";

	/** The configuration variable that holds the projected runtime (hours). */
	public static final String PROJECTED_RUNTIME = "Projected Runtime";

	private final StatelessUnitMultiplexerProtocol multiplexer;
	private volatile UnitSession session;
	private volatile DisconnectListener disconnectListener;

	/** Blocking requests waiting for their reply, by what they wait for ("config:Key", "ack:Title", ...). */
	private final Map<String, CompletableFuture<Object>> pending = new ConcurrentHashMap<>();
	/** Messages fetched from the unit's library, by title. */
	private final Map<String, Sequence> messages = new ConcurrentHashMap<>();
	private volatile String displayingTitle;

	public SolartechCommunicator(StatelessUnitMultiplexerProtocol multiplexer, UnitData unitData)
	{
		super(unitData);
		this.multiplexer = multiplexer;
	}

	/** The id the server knows the unit by. */
	private String unitID()
	{
		return unitData.solarnetID != null ? unitData.solarnetID : unitData.id;
	}

	@Override
	public synchronized void connect(NetworkConnectClient client, DisconnectListener listener) throws IOException
	{
		if (session != null) return;
		if (multiplexer == null || !multiplexer.isConnected()) throw new IOException("Not connected to the server.");
		if (client != null) client.showConnectingStatus("Connecting to " + unitData.id);
		disconnectListener = listener;
		UnitSession s = new UnitSession(unitID(), new SchedulerHandler());
		s.control.addListener(new ControlHandler());
		s.librarian.addListener(new LibrarianHandler());
		s.addInfoListener(new InfoHandler());
		multiplexer.registerUnit(s);
		s.connect();
		session = s;
		if (client != null) client.showConnectingStatus("Connected to " + unitData.id);
		fire(m -> m.connectionChanged(true));
	}

	@Override
	public boolean isConnected()
	{
		UnitSession s = session;
		return s != null && s.connected();
	}

	@Override
	public void disconnect()
	{
		UnitSession s;
		synchronized (this)
		{
			s = session;
			session = null;
		}
		if (s == null) return;
		s.dispose();
		failAll("", "The connection to the unit was closed.");
		fire(m -> m.connectionChanged(false));
		DisconnectListener l = disconnectListener;
		if (l != null) l.connectionClosed(s);
	}

	@Override
	public void dispose()
	{
		disconnect();
		disconnectListener = null;
	}

	@Override
	public void requestReconnection() throws IOException
	{
		DisconnectListener l = disconnectListener;
		disconnect();
		connect(null, l);
		requestUnitStatus();
	}

	/** The current session with the unit, or null while not connected. */
	public UnitSession getSession()
	{
		return session;
	}

	private UnitSession session() throws IOException
	{
		UnitSession s = session;
		if (s == null) throw new IOException("Not connected to the unit.");
		return s;
	}

	/** Sends a control message about this unit to the server. */
	public void sendSolarNetControlMessage(SolarNetControlMessage msg) throws IOException
	{
		session().control.sendMessage(msg);
	}

	@Override
	public void requestUnitStatus() throws IOException
	{
		sendSolarNetControlMessage(new MsgUnitConnected());
	}

	@Override
	public void requestConnectionStatus() throws IOException
	{
		MsgUnitConnected msg = new MsgUnitConnected();
		msg.verifyConnection = true;
		sendSolarNetControlMessage(msg);
	}

	@Override
	public void requestPosition() throws IOException
	{
		MsgPositionHistory msg = new MsgPositionHistory();
		msg.query = true;
		msg.unitID = unitID();
		sendSolarNetControlMessage(msg);
	}

	@Override
	public void requestBatteryVoltage() throws IOException
	{
		session().send(new InfoEmsDataLogRequestPacket(0x1, 1, 0));
	}

	@Override
	public void requestProjectedRuntime() throws IOException
	{
		requestConfigurationVariable(PROJECTED_RUNTIME);
	}

	/** The unit's EMS log carries no times, so the whole battery log is asked for whatever since is. */
	@Override
	public void requestBatteryHistory(long since) throws IOException
	{
		session().send(new InfoEmsDataLogRequestPacket(0x1, 0, 0));
	}

	@Override
	public void requestAntennaHistory() throws IOException
	{
		MsgAntennaHistory msg = new MsgAntennaHistory();
		msg.query = true;
		sendSolarNetControlMessage(msg);
	}

	@Override
	public void requestSensorLogs(long since) throws IOException
	{
		session().send(new InfoSensorLogPacket(since, null));
	}

	@Override
	public void requestConfigurationVariable(String key) throws IOException
	{
		session().send(new InfoConfigurationVariablePacket(key, null));
	}

	@Override
	public String getConfigurationVariable(String key) throws IOException
	{
		return (String)await("config:" + key, s -> s.send(new InfoConfigurationVariablePacket(key, null)));
	}

	@Override
	public void setConfigurationVariable(String key, String value) throws IOException
	{
		await("config:" + key, s -> s.send(new InfoConfigurationVariablePacket(key, value == null ? "" : value)));
	}

	/** A blank message is shown by title "_blank"; any other is put into the unit's library first. */
	@Override
	public void setDisplayingMessage(Sequence message) throws IOException
	{
		String title = Sequence.isBlank(message) ? "_blank" : message.getTitle();
		if (!"_blank".equals(title))
		{
			await("ack:" + title, s -> s.librarian.sendItem(message));
			messages.put(title, message);
		}
		await("override:" + title, s -> s.scheduler.setOverrideSequence(title));
	}

	@Override
	public void requestDisplayingMessage() throws IOException
	{
		session().scheduler.requestDisplayNotification(true, false);
	}

	@Override
	public Sequence getDisplayingMessage() throws IOException
	{
		String title = (String)await("display", s -> s.scheduler.requestDisplayNotification(true, false));
		if (title == null || title.isEmpty()) return null;
		if ("_blank".equals(title)) return new BlankSequence();
		Sequence cached = messages.get(title);
		if (cached != null) return cached;
		return (Sequence)await("get:" + title, s -> s.librarian.requestItem(title));
	}

	@Override
	public void putFile(String path, byte[] data) throws IOException
	{
		long size = (Long)await("file:" + path, s -> s.send(new InfoFileManagementPacket(InfoFileManagementPacket.ACTION_PUT_FILE, path, data.length, data)));
		if (size != data.length) throw new IOException("The unit stored " + size + " of " + data.length + " bytes of " + path + ".");
	}

	@Override
	public LibrarianProtocol getLibrarian()
	{
		UnitSession s = session;
		return s == null ? null : s.librarian;
	}

	private interface Request
	{
		void send(UnitSession s) throws IOException;
	}

	/** Sends the request and waits for the reply that a handler completes under key. */
	private Object await(String key, Request request) throws IOException
	{
		CompletableFuture<Object> reply = pending.computeIfAbsent(key, k -> new CompletableFuture<>());
		try
		{
			request.send(session());
			return reply.get(TIMEOUT, TimeUnit.MILLISECONDS);
		}
		catch (TimeoutException ex)
		{
			throw new IOException("The unit did not answer in time.");
		}
		catch (ExecutionException ex)
		{
			throw new IOException(ex.getCause().getMessage(), ex.getCause());
		}
		catch (InterruptedException ex)
		{
			throw new IOException("Interrupted while waiting for the unit.");
		}
		finally
		{
			pending.remove(key, reply);
		}
	}

	private void complete(String key, Object value)
	{
		CompletableFuture<Object> f = pending.get(key);
		if (f != null) f.complete(value);
	}

	/** Fails every waiting request whose key starts with prefix. */
	private void failAll(String prefix, String why)
	{
		pending.forEach((key, f) -> {
			if (key.startsWith(prefix)) f.completeExceptionally(new IOException(why));
		});
	}

	private class ControlHandler extends SolarNetControlPacketHandler
	{
		@Override
		public void connectedToUnit(MsgUnitConnected msg)
		{
			if (!msg.connected) failAll("", msg.explanation != null && !msg.explanation.isEmpty() ? msg.explanation : NOT_CONNECTED);
			fire(m -> m.connectionStatus(msg));
		}

		@Override
		public void lostPower(MsgLostPower msg)
		{
			fire(m -> m.lostPower(msg));
		}

		@Override
		public void atennaHistory(MsgAntennaHistory msg)
		{
			fire(m -> m.antennaHistory(msg));
		}

		@Override
		public void positionHistory(MsgPositionHistory msg)
		{
			if (msg.positions != null && msg.positions.length > 0)
			{
				GpsPosition pos = GpsPosition.parseInfoDaemonVariable(msg.positions[0]);
				fire(m -> m.position(pos));
			}
		}
	}

	private class InfoHandler extends InfoPacketHandler
	{
		@Override
		public void configurationVariablePacket(InfoConfigurationVariablePacket p)
		{
			if (p.isQuery()) return;
			complete("config:" + p.getKey(), p.getValue());
			fire(m -> m.configurationVariable(p.getKey(), p.getValue()));
		}

		@Override
		public void emsDataLogPacket(InfoEmsDataLogPacket p)
		{
			double[] volts = p.getBatteryVolts();
			if (volts == null || volts.length == 0) return;
			fire(m -> m.batteryVoltage(volts[volts.length - 1]));
			if (volts.length > 1) fire(m -> m.batteryHistory(volts));
		}

		@Override
		public void emsCurrentDataPacket(InfoEmsCurrentDataPacket p)
		{
			fire(m -> m.energyData(p.batteryVolts, p.loadAmps, p.solarVolts, p.solarAmps));
		}

		@Override
		public void sensorLogPacket(InfoSensorLogPacket p)
		{
			if (!p.isQuery()) fire(m -> m.sensorLogs(p));
		}

		@Override
		public void fileManagementPacket(InfoFileManagementPacket p)
		{
			if (p.getAction() == InfoFileManagementPacket.ACTION_REPORT_FILE_SIZE)
				complete("file:" + p.getFile(), p.getDataAsLong());
			else if (p.getAction() == InfoFileManagementPacket.ACTION_ERROR)
				failAll("file:" + p.getFile(), new String(p.getData(), StandardCharsets.UTF_8));
		}

		@Override
		public void errorPacket(InfoErrorPacket p)
		{
			Log.warn(LOG_ID, "%s: error %d from the unit: %s", unitData.id, p.getCode(), p.getError());
		}
	}

	private class SchedulerHandler extends SchedulerPacketHandler
	{
		@Override
		public void overrideSequencePacket(SchedulerOverrideSequencePacket p)
		{
			complete("override:" + p.getSequenceTitle(), p.getSequenceTitle());
		}

		@Override
		public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p)
		{
			failAll("override:", p.getReason());
		}

		@Override
		public void displayNotification(SchedulerDisplayNotificationPacket p)
		{
			String title = p.messageTitle;
			displayingTitle = title;
			complete("display", title == null ? "" : title);
			Sequence message = title == null ? null : "_blank".equals(title) ? new BlankSequence() : messages.get(title);
			fire(m -> m.displayingMessage(title, message));
			UnitSession s = session;
			// The message itself follows from the unit's library (see LibrarianHandler).
			if (message == null && title != null && s != null)
			{
				try
				{
					s.librarian.requestItem(title);
				}
				catch (IOException ex)
				{
					Log.warn(LOG_ID, ex);
				}
			}
		}
	}

	private class LibrarianHandler extends LibrarianPacketHandler
	{
		@Override
		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
		{
			complete("ack:" + p.getTitle(), p.getTitle());
		}

		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p)
		{
			Sequence item = p.getItem();
			String title = item.getTitle();
			messages.put(title, item);
			complete("get:" + title, item);
			if (title.equals(displayingTitle)) fire(m -> m.displayingMessage(title, item));
		}

		@Override
		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
		{
			failAll("get:" + p.getSequenceName(), "The unit has no message \"" + p.getSequenceName() + "\".");
		}
	}

	/**
	 * A session with one unit over the server's multiplexer, carrying the unit's embedded protocols:
	 * info (INFO), scheduler (SCHEDULER), SolarNet control messages about the unit (CONTROL) and the
	 * unit's librarian (LIBRARIAN), and the unit's events (EVENTS: its data sources' answers to
	 * configuration commands). Both ends use it: Command Center here, the unit (or a stand-in
	 * for it) with its own handlers.
	 */
	public static class UnitSession extends StatelessUnitMultiplexedSecureProtocol
	{
		public static final int INFO = 1;
		public static final int SCHEDULER = 2;
		public static final int EVENTS = 3;
		public static final int CONTROL = 4;
		public static final int LIBRARIAN = 5;
		/** The scheduler protocol version both ends write; every scheduler packet supports it. */
		public static final int SCHEDULER_VERSION = 18;

		public final SolarNetControlProtocol control;
		public final EmbededLibrarianProtocol librarian;
		public final EmbededSchedulerProtocol scheduler;
		private final CopyOnWriteArrayList<InfoPacketHandler> infoListeners = new CopyOnWriteArrayList<>();
		private final CopyOnWriteArrayList<EventsPacketHandler> eventsListeners = new CopyOnWriteArrayList<>();

		public UnitSession(String unitID, SchedulerPacketHandler schedulerHandler)
		{
			super(unitID);
			control = new SolarNetControlProtocol(this, CONTROL);
			setSolarNetControlProtocol(control);
			librarian = new EmbededLibrarianProtocol(this, LIBRARIAN);
			setSolarNetLibrarianProtocol(librarian);
			scheduler = new EmbededSchedulerProtocol(this, SCHEDULER, schedulerHandler);
			scheduler.setInput(in, SCHEDULER_VERSION);
		}

		public void addInfoListener(InfoPacketHandler h)
		{
			infoListeners.addIfAbsent(h);
		}

		public void send(InfoPacket p) throws IOException
		{
			synchronized (sendLock)
			{
				if (out == null) throw new IOException("The session is closed.");
				startPacket(INFO);
				p.write(out, protocolVersion);
				finishPacket(INFO);
			}
		}

		public void addEventsListener(EventsPacketHandler h)
		{
			eventsListeners.addIfAbsent(h);
		}

		public void send(EventsSourceConfigurationCommandPacket p) throws IOException
		{
			synchronized (sendLock)
			{
				if (out == null) throw new IOException("The session is closed.");
				startPacket(EVENTS);
				p.write(out);
				finishPacket(EVENTS);
			}
		}

		@Override
		public void readPacket() throws IOException
		{
			int identifier = in.readUnsignedByte();
			switch (identifier)
			{
			case INFO:
				InfoPacket p = InfoPacket.readPacket(in, protocolVersion);
				for (InfoPacketHandler h : infoListeners)
				{
					try
					{
						p.runHandler(h);
					}
					catch (Exception | Error ex)
					{
						Log.error(LOG_ID, ex);
					}
				}
				break;
			case SCHEDULER:
				scheduler.readPacket();
				break;
			case EVENTS:
				int type = in.readUnsignedByte();
				if (type != EventsSourceConfigurationCommandPacket.PACKET_TYPE) throw new IOException("Unknown events packet type " + type);
				EventsSourceConfigurationCommandPacket e = new EventsSourceConfigurationCommandPacket(in);
				for (EventsPacketHandler h : eventsListeners) e.runHandler(h);
				break;
			case CONTROL:
				control.readPacket(in, protocolVersion);
				break;
			case LIBRARIAN:
				librarian.readPacket(in, protocolVersion);
				break;
			default:
				throw new IOException("Packet for unknown embedded protocol " + identifier);
			}
		}
	}
}
