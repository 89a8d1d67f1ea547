package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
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
import com.seltanex.util.NotificationConditions;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;

/**
 * A message board. Its messages are rendered with its own configuration (the variables heard from
 * the unit, else the default configuration) and its own library, which makes it the
 * OperatingEnvironment for previews of what it shows; the rest comes from Command Center.
 */
public class PowerUnitMessageBoard extends PowerUnit implements OperatingEnvironment {

	public static final PowerUnitMessageBoard[] NULL_ARRAY = new PowerUnitMessageBoard[0];

	/** The fonts the board's messages are rendered with. */
	public DisplayFontManager fontManager = CommandCenter.displayFontManager;

	private final PowerUnitPage<PowerUnitMessageBoard> page;
	private final DisplayedMessage displayed;
	private final SpecialEffects specialEffects = new SpecialEffects();
	private final Map<String, String> configuration = new ConcurrentHashMap<>();
	private JComponent listComponent;

	public PowerUnitMessageBoard(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitPage<PowerUnitMessageBoard> page, UnitData d, MessageBoardCommunicator comm) {
		super(mapPage, smartZoneMapPage, d, comm);
		this.page = page;
		displayed = new DisplayedMessage(this);
		new MessageBoardManager(comm, true) {
			@Override
			public void configurationVariable(String key, String value) {
				configuration.put(key, value);
			}
		};
	}

	/**
	 * Keeps the message a sign unit shows, as its communicator hears of it, and repaints the unit
	 * when it changes.
	 */
	static class DisplayedMessage extends MessageBoardManager {
		private final PowerUnit unit;
		volatile String title;
		volatile Sequence message;

		DisplayedMessage(PowerUnit unit) {
			super(unit.communicator, true);
			this.unit = unit;
		}

		@Override
		public void displayingMessage(String title, Sequence message) {
			this.title = title;
			this.message = message;
			unit.repaint();
		}

		/** The message's title for the unit's row ("" while unknown). */
		String describe() {
			return title == null ? "" : "_blank".equals(title) ? TR.get("Blank") : title;
		}
	}

	@Override
	public void makeInitialRequests() throws IOException {
		super.makeInitialRequests();
		communicator.requestDisplayingMessage();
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

	@Override
	public JComponent getListComponent() {
		if (listComponent == null) listComponent = new PowerUnitPage.UnitRow<>(this, page, displayed::describe);
		return listComponent;
	}

	@Override
	public void setSelected(boolean s) {
		boolean changed = s != isSelected();
		super.setSelected(s);
		if (changed && page != null) {
			if (s) page.selectUnit(this);
			else page.unselectUnit(this);
		}
	}

	@Override
	public void unitConnectedToServer(boolean connected) {
		repaint();
	}

	@Override
	public void unitLostPower(double voltage, boolean lostPower) {
		repaint();
	}

	@Override
	public Set<String> getSupportedNotifications() {
		return signNotifications(this);
	}

	/** The notifications of a sign: all but NTCIP's, which only NTCIP units have. */
	static Set<String> signNotifications(PowerUnit unit) {
		Set<String> s = new LinkedHashSet<>();
		s.add(NotificationConditions.NOTIFICATION_ID_DISPLAY_ERROR);
		s.add(NotificationConditions.NOTIFICATION_ID_LED_FAILURE);
		s.add(NotificationConditions.NOTIFICATION_ID_BAD_PHOTOCELL);
		s.add(NotificationConditions.NOTIFICATION_ID_LOW_BATTERY_VOLTAGE);
		s.add(NotificationConditions.NOTIFICATION_ID_DIGI_RADIO_MODEM_NOT_FUNCTIONAL);
		s.add(NotificationConditions.NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME);
		s.add(NotificationConditions.NOTIFICATION_ID_MESSAGE_CHANGED);
		s.add(NotificationConditions.NOTIFICATION_ID_UNIT_MOVES);
		s.add(NotificationConditions.NOTIFICATION_ID_LOST_COMMUNICATION);
		if (unit.isNtcipUnit()) s.add(NotificationConditions.NOTIFICATION_ID_NTCIP);
		return s;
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
