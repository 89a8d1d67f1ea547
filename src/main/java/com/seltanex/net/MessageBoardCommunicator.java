package com.seltanex.net;

import com.seltanex.commandcenter.MessageBoardManager;
import com.seltanex.commandcenter.UnitData;
import com.seltanex.formats.Sequence;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.util.NetworkConnectClient;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Command Center's link to one unit. Requests go out at once; what comes back (from the unit, or
 * from the server about the unit) reaches the registered MessageBoardManagers. The blocking calls
 * wait at most TIMEOUT for the unit's answer and fail with an IOException that says why.
 */
public abstract class MessageBoardCommunicator
{
	/** The answer the unit's requests fail with while the server has no connection to the unit. */
	public static final String NOT_CONNECTED = "The server is not currently connected to the unit.";

	/** How long blocking requests wait for the unit, in ms (setting seltanex.unitReplyTimeout). */
	public static final long TIMEOUT = Long.getLong("seltanex.unitReplyTimeout", 30000);

	public final UnitData unitData;

	private final CopyOnWriteArrayList<MessageBoardManager> listeners = new CopyOnWriteArrayList<>();

	protected MessageBoardCommunicator(UnitData unitData)
	{
		this.unitData = unitData;
	}

	/** The communicator for a unit that is reached through the server's multiplexer. */
	public static MessageBoardCommunicator getCommunicator(StatelessUnitMultiplexerProtocol multiplexer, UnitData unitData)
	{
		return new SolartechCommunicator(multiplexer, unitData);
	}

	public void addListener(MessageBoardManager m)
	{
		listeners.addIfAbsent(m);
	}

	public void removeListener(MessageBoardManager m)
	{
		listeners.remove(m);
	}

	/** Tells every listener; a listener that throws does not keep the others from hearing it. */
	protected void fire(Consumer<MessageBoardManager> event)
	{
		for (MessageBoardManager m : listeners)
		{
			try
			{
				event.accept(m);
			}
			catch (Exception | Error ex)
			{
				com.seltanex.info.Log.error("MessageBoardCommunicator", ex);
			}
		}
	}

	/**
	 * Opens the session with the unit.
	 * @param client told how connecting goes (may be null)
	 * @param listener told when the session closes (may be null)
	 */
	public abstract void connect(NetworkConnectClient client, DisconnectListener listener) throws IOException;

	public abstract boolean isConnected();

	/** Closes the session; a later connect opens a new one. */
	public abstract void disconnect();

	/** Closes the session for good and forgets the listeners. */
	public abstract void dispose();

	/** Closes the session and opens a new one. */
	public abstract void requestReconnection() throws IOException;

	/** Asks the server whether it is connected to the unit (answer: connectionStatus). */
	public abstract void requestUnitStatus() throws IOException;

	/** Like requestUnitStatus, but the server checks the connection before it answers. */
	public abstract void requestConnectionStatus() throws IOException;

	/** Answer: position. */
	public abstract void requestPosition() throws IOException;

	/** Answer: batteryVoltage. */
	public abstract void requestBatteryVoltage() throws IOException;

	/** Answer: configurationVariable("Projected Runtime", hours). */
	public abstract void requestProjectedRuntime() throws IOException;

	/** Answer: batteryHistory (and batteryVoltage, the latest). */
	public abstract void requestBatteryHistory(long since) throws IOException;

	/** Answer: antennaHistory. */
	public abstract void requestAntennaHistory() throws IOException;

	/** Answer: sensorLogs, the points logged at or after since (ms since the epoch). */
	public abstract void requestSensorLogs(long since) throws IOException;

	/** Answer: configurationVariable. */
	public abstract void requestConfigurationVariable(String key) throws IOException;

	/** The unit's value of a configuration variable ("" when unset). Blocks. */
	public abstract String getConfigurationVariable(String key) throws IOException;

	/** Sets a configuration variable on the unit and waits until the unit has taken it. */
	public abstract void setConfigurationVariable(String key, String value) throws IOException;

	/** Has the unit show this message (a blank one blanks the sign); waits until it does. */
	public abstract void setDisplayingMessage(Sequence message) throws IOException;

	/** Answer: displayingMessage. */
	public abstract void requestDisplayingMessage() throws IOException;

	/** The message the unit is showing now, or null when it shows none. Blocks. */
	public abstract Sequence getDisplayingMessage() throws IOException;

	/** Stores the file on the unit and waits until the unit reports its size. */
	public abstract void putFile(String path, byte[] data) throws IOException;

	/** The unit's message library. */
	public abstract LibrarianProtocol getLibrarian();
}
