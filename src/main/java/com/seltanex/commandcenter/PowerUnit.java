package com.seltanex.commandcenter;

import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.gui.ListDialog;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgLostPower;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.SmartZoneSensorIDs;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * PowerUnit represents a single object that consumes and/or produces power and is capable of connecting to the server.
 */
public abstract class PowerUnit implements NetworkConnectClient, Comparable<PowerUnit> {

	private final static String LOG_ID = "UNIT";

	private final boolean debug = false;
	
	public static final int COMPACT_MODE  = 0;
	public static final int NORMAL_MODE   = 1;
	public static final int DETAIL_MODE   = 2;

	public static final int ARROW_HEIGHT = 20;
	public static final int ARROW_WIDTH = 16;
	
	protected static final int PIN_ARROW_HEIGHT = 11;
	protected static final int PIN_ARROW_WIDTH = 9;
	
	public static final int CORNER_RADIUS = 15;


	protected static final Color ORANGE = new Color(255, 128, 0);

	public static final Color SELECTED_BACKGROUND = new Color(0x20, 0x20, 0x80, 208);
	public static final Color UNSELECTED_BACKGROUND = new Color(0x20, 0x20, 0x20, 224);
	public static final Color SELECTED_COLOR = new Color(0x00, 0x00, 0xE0);
	public static final Color UNSELECTED_COLOR = new Color(0x00, 0x00, 0x00);
	
	public static final Dimension TINY = new Dimension(1, 1);
	
	public static final PowerUnit[] NULL_ARRAY = new PowerUnit[0];
	
	protected static final Color BLANK_PANEL_COLOR = new Color(0x70, 0x70, 0x70);
	
	public static final Cursor MAP_COMPONENT_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	public static final Cursor CAMERA_THUMBNAIL_CURSOR = 
			Toolkit.getDefaultToolkit().createCustomCursor(EasyIcon.getIcon("images/mag_cursor.png").getImage(), new Point(0,0), "large view");
	
	/** All the connection and position info for this unit. */
	public UnitData unitData;

	/** The solartech communicator for this unit. */
	public MessageBoardCommunicator communicator;

	/** Automatically handles unit connected and position messages with listeners. */
	Manager manager;
	
	/** The unit's position. GpsPosition has much info. geoPosition is simpler, just lat/long. */
	public GpsPosition position;
	
	/** Whether or not the server is connected to the unit. Starts out true. */
	public volatile boolean unitConnectedToServer = true;

	/** Used for keeping time the lost connection happened. */
	public MsgUnitConnected connectionStatus;

	/** Used for keeping time and voltage when power was lost. */
	public MsgLostPower lostPowerStatus;

	/** True if power was lost for any amount of time. Goes to false if power returned and we're connected. */
	public volatile boolean lostPowerState = false;
	
	protected final MapComponentSupport mapComponentSupport = new MapComponentSupport();

	public JList containingList;
	protected int listDisplayMode = COMPACT_MODE;
	
	public GeoPosition geoPosition = new GeoPosition(0,0);
	public MsgSetNotifications.NotificationGroup.Notification[] notifications;
	public String solarnetID;
	protected MapPage mapPage;
	protected SmartZoneMapPage smartZoneMapPage;
	protected double batteryVoltage;
	public double[] batteryHistory;

	private boolean selected;
	
	// For the purpose of connecting to the same controller board at the same time
	// The unit who web sockets to the controller directly becomes the "host"
	// and all the other units with the same data source link would become the
	// "attached" units
	private final ArrayList<PowerUnit> attachedUnits = new ArrayList<PowerUnit>();
	
	/**
	 * Handlers of received sensor log packets.  The command center clients
	 * have to explicitly register for receiving a sensor log.  Most of the time
	 * the listener set should have 0 or 1 size, but in general, we need this
	 * to be thread-safe, so synchronize as necessary.
	 */
	private final ArrayList<Consumer<SensorLogDataPoint[]>> sensorLogListeners = new ArrayList<>();
	
	/**
     * Runnable for connecting to the unit asynchronously.
     */
	public final Runnable connector = new Runnable() {
		// run cannot throw checked exceptions, so connection failures are logged here instead.
		@Override
		public void run() {
			try {
				connect();
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}
	};
       
	public abstract JComponent getListComponent();

	public AbstractMapComponent getMapComponent() {
		return null;
	}
	
	public boolean hasSmartZoneMapComponent() {
		return false;
	}
	
	public AbstractMapComponent getSmartZoneMapComponent() {
		return null;
	}

	/**
	 * Revalidation is skipped when the mode is unchanged.
	 */
	public void setDisplayMode(int mode) {
		if (mode == listDisplayMode) return;
		this.listDisplayMode = mode;
		getListComponent().revalidate();
	}

	public PowerUnit(MapPage mapPage, SmartZoneMapPage smartZoneMapPage,UnitData d, MessageBoardCommunicator comm) {
		this.mapPage = mapPage;
		this.smartZoneMapPage = smartZoneMapPage;
		unitData = d;
		solarnetID = unitData.solarnetID;

		this.communicator = comm;
		this.manager = new Manager(comm);
	}
	
	/**
	 * Request info that is relevant to every sort of unit.
	 */
	public void makeInitialRequests() throws IOException {
		// The battery-info message at the end casts the communicator, so any communicator that is
		// not a SolartechCommunicator throws ClassCastException.
		communicator.requestUnitStatus(); // connectionStatus
		communicator.requestPosition(); // position
		communicator.requestBatteryVoltage(); // battery voltage
		communicator.requestProjectedRuntime();
		communicator.requestBatteryHistory(Long.MIN_VALUE); // batteryHistory
		communicator.requestAntennaHistory(); // antennaHistory
		((SolartechCommunicator) communicator).sendSolarNetControlMessage(new MsgBatteryInfo());
	}

	public abstract void unitConnectedToServer(boolean connected);

	public abstract void unitLostPower(double voltage, boolean lostPower);
	
	/** Triggers when we recieve a control message from the server. */
	protected class Manager extends MessageBoardManager  {

		/**
		 * Each Manager registers itself with the communicator, so every status message for this
		 * unit reaches these handlers.
		 */
		public Manager(MessageBoardCommunicator comm) {
			super(comm, false);
			comm.addListener(this);
		}

		@Override
		public void connectionChanged(boolean connected) {
		}

		@Override
		public void connectionStatus(MsgUnitConnected msg) {
			connectionStatus = msg;
			
			// A connected report ends the lost-power state even if no power-returned message
			// arrived.
			if (lostPowerState && msg.connected) {
				lostPowerState = false;
			}
			
			// Initial requests are re-sent only on a change from disconnected to connected, so
			// this check has to run before unitConnectedToServer is assigned below. Since the flag
			// starts true, the first connected report does not trigger them.
			if (!unitConnectedToServer && msg.connected) {
				try {
					makeInitialRequests();
				} catch (IOException ex) {
					Log.error(LOG_ID, ex);
				}
			}
			unitConnectedToServer = msg.connected;
			unitConnectedToServer(msg.connected);
			SwingUtilities.invokeLater(PowerUnit.this::repaint);
		}

		@Override
		public void lostPower(MsgLostPower msg) {
			lostPowerStatus = msg;
			lostPowerState = msg.lostPower;
			if (lostPowerState) {
				Log.info(LOG_ID,"Unit Lost Power, id: " + unitData.id + "  Voltage: " + msg.voltage + "  Time: " + msg.time + " Disconnect?: " + msg.lostPower);
				// Clearing the flag here means the next connected status re-sends the initial
				// requests.
				unitConnectedToServer = false;
				unitLostPower(msg.voltage, msg.lostPower);
			}
		}

		@Override
		public void batteryVoltage(double voltage) {
			batteryVoltage = voltage;
			SwingUtilities.invokeLater(PowerUnit.this::repaint);
		}

		@Override
		public void position(GpsPosition pos) {
			// Every position update is re-posted to the Swing thread, so position, geoPosition and
			// the map components only change there.
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(() -> this.position(pos));
				return;
			}
			// This must be read before position is overwritten. Only the first fix recenters the
			// map, and only the first fix is flagged to scheduleMapUpdate.
			boolean firstPosition = position == null;
			position = pos;
			geoPosition = new GeoPosition(position.lat, position.lon);
			positionInformationChanged();
			if (unitData.active) {
				// The marker is hidden when latitude is -400 or lower, or when both latitude and
				// longitude lie within 0.0001 of zero. For example, (0.00005, -0.00002) is hidden,
				// but (0.00005, 12.3) is shown. The starting geoPosition of (0,0) falls in the
				// hidden range.
				if (position.lat > -400 && !(-0.0001 < position.lat && position.lat < 0.0001 && -0.0001 < position.lon && position.lon < 0.0001)) {
					if (getMapComponent() != null) {
						getMapComponent().setVisible(true);
						if(firstPosition) {
							mapPage.recenterMap();
						}
					}
				} else {
					if (getMapComponent() != null) {
						getMapComponent().setVisible(false);
					}
				}
			}
			
			if (getSmartZoneMapComponent() != null) {
				smartZoneMapPage.scheduleMapUpdate(firstPosition);
			}
		}

		@Override
		public void batteryHistory(double[] history) {
			batteryHistory = history;
			SwingUtilities.invokeLater(PowerUnit.this::repaint);
		}

		@Override
		public void energyData(double batVoltage, double ampsConsumed, double solarVoltage, double solarCurrent) {
			batteryVoltage = batVoltage;
			SwingUtilities.invokeLater(PowerUnit.this::repaint);
		}
		
		@Override
		public void sensorLogs(InfoSensorLogPacket report) {
				ArrayList<Consumer<SensorLogDataPoint[]>> listeners;
				// The listeners are copied and cleared under the lock, then called outside it.
				// Every handler registered since the last packet gets this packet exactly once. A
				// handler that calls requestSensorLogs again is kept for the next packet.
				synchronized (sensorLogListeners) {
					// copy the listeners local, and then remove them from
					// the list as they are required to be one shot listeners
					listeners = new ArrayList<Consumer<SensorLogDataPoint[]>>(sensorLogListeners);
					sensorLogListeners.clear();
				}
				
				for (Consumer<SensorLogDataPoint[]> l : listeners) {
					l.accept(report.data);
				}
		}

		@Override
		public void antennaHistory(MsgAntennaHistory msg) {
		}
	}
	
	
	public static interface SpeedLimitReferenceProvider {
		int getSpeedLimit();
	}

	/**
	 * Repaints the containing list, the list component and the map components on the Swing thread.
	 */
	public void repaint() {
		// repaint is safe to call from any thread because it re-posts itself to the Swing thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> repaint());
			return;
		}
		if (containingList != null) containingList.repaint();

		getListComponent().repaint();
		
		mapComponentSupport.repaint();
	}

	protected void positionInformationChanged() {}

	public MsgUnitConnected getLostConnectionMessage() {
		return connectionStatus;
	}

	public MsgLostPower getLostPowerMessage() {
		return lostPowerStatus;
	}

	/**
	 * Returns true when power loss is flagged and the connection is reported down. Returns false
	 * when no power loss is flagged. Otherwise it compares times. With the connection lost at
	 * 1,000,000 ms, power lost at 900,000 gives a gap of 100,000, under 120,000, so the result is
	 * true. Power lost at 850,000 gives a gap of 150,000, so the result is false. Any Error or
	 * Exception yields false.
	 */
	public boolean unitLostPower() {
		try {
			MsgLostPower powerLoss = getLostPowerMessage();
			MsgUnitConnected connectionLoss = getLostConnectionMessage();
			// If we recieve lost power message only
			if (lostPowerState && !connectionLoss.connected) {
				return true;
			}
			// If we recieve power returned message and lost connection message
			if (!lostPowerState) {
				return false;
			}
			// A zero lost-connection time is stamped with the current time on the stored message
			// itself, so later calls compare against that same stamp.
			if(connectionLoss.lostConnectionTime == 0) {
				connectionLoss.lostConnectionTime = System.currentTimeMillis();
			}
			// If we recieve only lost connection message
			if (powerLoss == null || connectionLoss == null) {
				return false;
			}

			// Power was lost at or after the time the connection was lost
			if (powerLoss.time >= connectionLoss.lostConnectionTime) {
				return true;
			}
			// Power was lost less than two minutes before the connection was lost
			if (connectionLoss.lostConnectionTime - powerLoss.time < 120_000) {
				return true;
			}

			return false;
		} catch (Error | Exception e) {
			// Any error in this method is not important
			return false;
		}
	}

	public boolean update(MsgCreateUnit msg) {
		// Both reactivated and the comparison below must be worked out before msg is copied into
		// unitData, which overwrites the old values.
		boolean reactivated = !unitData.active && msg.active;

		UnitData ud = new UnitData();
		msg.copyInto(ud);

		boolean changed = reactivated || !ud.equals(unitData);
		msg.copyInto(unitData);

		if (msg.connectionStatus != null) {
			// Going through the manager applies the same reconnect and lost-power rules as a live
			// status message.
			manager.connectionStatus(msg.connectionStatus);
		}

		if (reactivated) {
			try{
			
			makeInitialRequests();
			
			} catch(IOException ex) {
				Log.error(LOG_ID, ex);
			}
		}

		repaint();
		
		// true only when the unit parameters have changed
		return changed;
	}

	public boolean isActive() {
		return unitData.active;
	}

	public boolean isDeleted() {
		return unitData.deleted;
	}

	/**
	 * Initial requests are sent only after a fresh connection of an active unit. An inactive or
	 * already connected unit is left alone.
	 */
	public void connect() throws Exception {
		if (!communicator.isConnected() && unitData.active) {
			Log.debug(LOG_ID, "%s connecting.", unitData.id);
			communicator.connect(this, null);
			makeInitialRequests();
		}
	}

	public void connectionClosed() {
		communicator.disconnect();
	}

	public boolean isConnected() {
		return communicator.isConnected();
	}
	
	public boolean isServerConnectedToUnit(){
			return unitConnectedToServer;
	}

	@Override
	public void showConnectingStatus(String info) {
		SwingUtilities.invokeLater(this::repaint);
	}

	/**
	 * The early return also ends the mutual calls between a host and its attached units, which
	 * select each other.
	 */
	public void setSelected(boolean s) {
		if (selected == s) return;
		this.selected = s;
		
		if (getHost() != null) {
			getHost().setSelected(s);
		}
		
		for (PowerUnit attachedUnit : getAttachedUnits()) {
			attachedUnit.setSelected(s);
		}

		// Map selection changes are deferred to the Swing thread. They only run for units that
		// have the matching map component.
		SwingUtilities.invokeLater(() -> {
			if (getMapComponent() != null) {
				if (isSelected()) {
					mapPage.selectUnit(this);
				} else {
					mapPage.unselectUnit(this);
				}
				mapPage.mapKit.getMainMap().repaint();
			}
		});
		
		SwingUtilities.invokeLater(() -> {
			if (this.hasSmartZoneMapComponent()) {
				if (isSelected()) {
					smartZoneMapPage.selectUnit(this);
				} else {
					smartZoneMapPage.unselectUnit(this);
				}
				smartZoneMapPage.mapKit.getMainMap().repaint();
			}
		});
	}

	public boolean isSelected() {
		return selected;
	}

	@Override
	public int compareTo(PowerUnit o) {
		// Ids that differ only in letter case compare as equal.
		return unitData.id.compareToIgnoreCase(o.unitData.id);
	}

	public abstract Set<String> getSupportedNotifications();

	public void acquireHostRuntime() {

	}

	/**
	 * The list changes on the caller's thread at once, while the map components follow later on
	 * the Swing thread.
	 */
	public final void addAttachedUnit(PowerUnit unit) {
		attachedUnits.add(unit);
		SwingUtilities.invokeLater(() -> {
			AbstractMapComponent mc = getMapComponent();
			if (mc != null) mc.addAttachedUnit(unit);
		});
		SwingUtilities.invokeLater(() -> {
			AbstractMapComponent smc = getSmartZoneMapComponent();
			if (smc != null) smc.addAttachedUnit(unit);
		});
	}

	public PowerUnit getHost() {
		return null;
	}

	public final void removeAttachedUnit(PowerUnit unit) {
		attachedUnits.remove(unit);
		SwingUtilities.invokeLater(() -> {
			AbstractMapComponent mc = getMapComponent();
			if (mc != null) mc.removeAttachedUnit(unit);
		});
		SwingUtilities.invokeLater(() -> {
			AbstractMapComponent smc = getSmartZoneMapComponent();
			if (smc != null) smc.removeAttachedUnit(unit);
		});
	}

	/**
	 * This returns the live list, not a copy.
	 */
	public List<PowerUnit> getAttachedUnits() {
		return attachedUnits;
	}
	
	public void requestConnectionInfoRefresh() {
		try {
			this.manager.communicator.requestConnectionStatus();
		}
		catch (Exception | Error ex) {
			Log.warn(LOG_ID, ex);
		}
	}
	
	/**
	 * All SmartZone units has short name identifiers (RSU1234, for an example)
	 * @return the unit's id
	 */
	public String getUnitName() {
		return unitData.id;
	}

	public void requestReconnection() {
		try {
			communicator.requestReconnection();
		} catch (Exception ex) {
			Log.error(LOG_ID, ex);
		}
	}
	
	public void requestSensorLogs(Consumer<SensorLogDataPoint[]> handler) {
		Log.info(LOG_ID, "requesting the sensor logs!");
		try {
			// lock the list of listeners, since the responses are handled
			// on the communication thread
			synchronized (sensorLogListeners) {
				// The handler is added before the request goes out, so a reply on the
				// communication thread cannot miss it.
				sensorLogListeners.add(handler);
			}
			manager.communicator.requestSensorLogs(-813934592L);
		}
		catch (Exception | Error ex) {
			Log.warn(LOG_ID, ex);
		}
	}
	
	@Override
	public String toString() {
		return unitData.id;
	}

	public boolean isSolartechUnit() {
		// This is true for any connection type other than "ntcip", including null.
		return !"ntcip".equals(unitData.connectionType);
	}
	
	public boolean isNtcipUnit() {
		return "ntcip".equals(unitData.connectionType);
	}
	
	public boolean isSolarCommDevice() {
		// A null solarcommID also counts as a SolarComm device.
		return !"".equals(unitData.solarcommID);
	}
	
	public boolean isForeignSensor() {
		return (unitData.assetType == 7);
	}
	
	public void dispose() {
		communicator.dispose();
	}
	
	public void manageSmartzoneRadarSensor() {
		// to be implemented on subclasses
	}
	
	public String getMessageBoardType() {
		return unitData.mbType;
	}
	
	public void setSmartzoneSensorType() {
		ListDialog<String> dialog = new ListDialog<String>();
		String sensorSelection = unitData.sensorType;
		
		// With no sensor type set, "None" is preselected in the dialog.
		if(sensorSelection == null)
			sensorSelection = "None";
		dialog.setListSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		String type = dialog.getSelection(TR.get("Please select the sensor type from the list below:"), 
				"Select", SmartZoneSensorIDs.ALL_IDS, sensorSelection, null);
		
		// A null selection sends no message.
		if(type != null) {
			MsgItsDataSources msg = new MsgItsDataSources();
			msg.setSensorType = new HashMap<String,String>();
			msg.setSensorType.put(unitData.solarnetID, type);
			try {
				CommandCenter.sendControlMessage(msg);
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}
	
	/**
	 * This only updates the local unit data; nothing is sent to the server.
	 */
	public void setSmartzoneSensorType(String sensorType) {
		unitData.sensorType = sensorType;
	}
	
}
