package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.info.InformationDaemon;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SpecialEffects;
import com.seltanex.smartzone.SmartZoneMapPage;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A message board. Its messages are rendered with its own configuration (the variables heard from
 * the unit, else the default configuration) and its own library, which makes it the
 * OperatingEnvironment for previews of what it shows; the rest comes from Command Center.
 */
public class PowerUnitMessageBoard extends PowerUnitSign<PowerUnitMessageBoard> implements OperatingEnvironment {

	public static final PowerUnitMessageBoard[] NULL_ARRAY = new PowerUnitMessageBoard[0];

	/** The fonts the board's messages are rendered with. */
	public DisplayFontManager fontManager = CommandCenter.displayFontManager;

	private final SpecialEffects specialEffects = new SpecialEffects();
	private final Map<String, String> configuration = new ConcurrentHashMap<>();

	public PowerUnitMessageBoard(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitPage<PowerUnitMessageBoard> page, UnitData d, MessageBoardCommunicator comm) {
		super(mapPage, smartZoneMapPage, page, d, comm);
		new MessageBoardManager(comm, true) {
			@Override
			public void configurationVariable(String key, String value) {
				configuration.put(key, value);
			}
		};
	}

	@Override
	public boolean hasSmartZoneMapComponent() {
		return smartZoneMapPage != null;
	}

	/** The message the unit shows, as last heard (null until known). */
	public Sequence getCurrentlyPlayingMessage() {
		return displayed.message;
	}

	public SpecialEffects getSpecialEffects() {
		return specialEffects;
	}

	/** Sets the variable on the unit; waits until the unit has it. */
	public void setConfigurationVariable(String key, String value) throws IOException {
		communicator.setConfigurationVariable(key, value);
		configuration.put(key, value);
	}

	// OperatingEnvironment: the board's configuration and library; the rest is Command Center's.

	@Override
	public String getConfiguration(String id) {
		String v = configuration.get(id);
		if (v == null) {
			HashMap<String, String> defaults = new HashMap<>();
			InformationDaemon.insertDefaultConfigurationValues(defaults);
			v = defaults.get(id);
		}
		return v != null ? v : "";
	}

	@Override
	public LibrarianProtocol getLibrarian() {
		return communicator.getLibrarian();
	}

	@Override
	public void doneWithLibrarian(LibrarianProtocol lp) {
	}

	@Override
	public boolean canDoLineEffects() {
		return !"charcell".equals(getMessageBoardType());
	}

	@Override
	public Rectangle[][] getCharacterCells() {
		return null;
	}

	@Override
	public boolean useLocalServer() {
		return false;
	}

	@Override
	public LocalSourceProvider getLocalSourceProvider() {
		return null;
	}

	@Override
	public String getRemoteHostName() {
		return CommandCenter.getCommandCenter().getRemoteHostName();
	}

	@Override
	public DirectConnectionManager getConnectionManager() {
		return CommandCenter.getCommandCenter().getConnectionManager();
	}

	@Override
	public boolean useSharedConnection() {
		return CommandCenter.getCommandCenter().useSharedConnection();
	}

	@Override
	public void addListener(EventsPacketHandler h) {
		CommandCenter.getCommandCenter().addListener(h);
	}

	@Override
	public void removeListener(EventsPacketHandler h) {
		CommandCenter.getCommandCenter().removeListener(h);
	}

	@Override
	public void subscribeToDataSource(String[] sourceID, String[] argument) {
		CommandCenter.getCommandCenter().subscribeToDataSource(sourceID, argument);
	}

	@Override
	public void unsubscribeToDataSource(String sourceID, String argument) {
		CommandCenter.getCommandCenter().unsubscribeToDataSource(sourceID, argument);
	}
}
