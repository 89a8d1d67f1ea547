package com.seltanex.commandcenter;

import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.net.SolartechCommunicator.UnitSession;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoErrorPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontListPacket;
import com.seltanex.protocols.info.InfoPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.solarnetcontrol.MsgRadarSensorProxy;
import com.seltanex.protocols.solarnetcontrol.MsgUnitSensorDebug;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.ObjectNotifiable;
import com.seltanex.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The tab that manages one unit; every item of the "CMS Unit" menu acts on the selected one. It
 * works through the communicator Command Center made for the unit's asset: configuration
 * variables, info packets (time, photocell limits, fonts, files), the unit's scheduler and
 * librarian, and SolarNet control messages about the unit. Replies are shown in the tab's
 * activity log, in the dialog that asked, and (for settings) as the selected CMS Unit menu items.
 * The info protocol has no command packet, so unit commands (resets, reboot, tests) travel as
 * the configuration variable "Command NAME" holding the parameter; the unit acts on it.
 * Units are reached through the server, so commPort and commSpeed (a direct serial link) are not
 * used. Disconnecting closes the unit's session only if this tab opened it.
 */
public class CmsUnitManagementPane extends JLayeredPane implements ControlCenterTab, CmsUnitManager
{
	private static final long serialVersionUID = 1L;
	private static final String LOG_ID = "CMS_PANE";

	/** Prefix of the configuration variables that carry commands to the unit. */
	public static final String COMMAND = "Command ";
	/** Size of the sign panel's LED modules, in pixels. */
	static final int MODULE_WIDTH = 8, MODULE_HEIGHT = 10;
	/** Where fetched files are saved, in a folder per unit. */
	static final File FETCH_FOLDER = new File("unit_files");
	static final String HR_ANALYZER_FILE = "/var/log/hr_analyzer.csv";
	static final String DEBUG_LOG_FILE = "/var/log/debug.log";
	static final String FORENSIC_LOG_FILE = "/var/log/forensic.log";
	/** The settings shown as selected CMS Unit menu items, asked for whenever the tab is shown. */
	static final String[] MENU_SETTINGS = { "Module Type", "Flashing Beacons Control", "NTCIP Interface Control",
		"Power Saving Mode", "Failsafe Behavior", "Incremental Pixel Failure Detection Mode", "PFD Filter",
		"Scrolling Enabled", "Radar Gun Units", "Radar Type Command-Line Arguments", "Intensity Curve", "Intensity Curve Name" };

	final CommandCenter controlCenter;
	public final UnitData unitData;
	public final String unitName;
	public int boardWidth, boardHeight, modulesPerRow, rowCount;
	public String intensityCurveName = "";
	public int[] intensityCurve;
	public AuxiliaryPortSensorDialog auxSensorDialog;
	/** One-shot actions run with a configuration variable's value when the unit reports it. */
	public final MappedActionQueue<String> configurationVariableQueue = new MappedActionQueue<>();

	final PowerUnit asset;
	final MessageBoardCommunicator communicator;
	final JTextArea activity = new JTextArea();
	private final JLabel status = new JLabel();
	/** The last value the unit reported for each configuration variable. */
	private final Map<String, String> configuration = new ConcurrentHashMap<>();
	private final List<ObjectNotifiable> timeListeners = new CopyOnWriteArrayList<>();
	private final Map<String, AugmentedRunnable<InfoFileManagementPacket>> fileRequests = new ConcurrentHashMap<>();
	private final Map<String, Integer> fileActions = new ConcurrentHashMap<>();
	private final Manager manager;
	private final Handlers handlers = new Handlers();
	private volatile UnitSession attachedSession;
	private volatile boolean resettingLibrary, resettingSchedules, closed, openedConnection;
	private volatile String timeZone = "";
	private DigiModemDialog digiModemDialog;

	public CmsUnitManagementPane(CommandCenter cc, UnitData cmsData, String commPort, String commSpeed, boolean disconnect)
	{
		controlCenter = cc;
		unitData = cmsData;
		unitName = cmsData.id;
		boardWidth = cmsData.boardWidth;
		boardHeight = cmsData.boardHeight;
		modulesPerRow = Math.max(1, (boardWidth + MODULE_WIDTH - 1) / MODULE_WIDTH);
		rowCount = Math.max(1, (boardHeight + MODULE_HEIGHT - 1) / MODULE_HEIGHT);
		asset = cc.assets.get(cmsData.solarnetID);
		communicator = asset == null ? null : asset.communicator;

		setLayout(new BorderLayout());
		add(status, BorderLayout.NORTH);
		activity.setEditable(false);
		add(new JScrollPane(activity), BorderLayout.CENTER);
		status.setText(" " + unitName);

		manager = communicator == null ? null : new Manager(communicator);
		if (communicator == null)
			report(TR.get("This unit is not among the organization's units, so it cannot be reached."));
		else if (communicator.isConnected())
			attach();
		else if (!disconnect)
			connect();
	}

	/** Opens the unit's session (the manager attaches the handlers once it is open). */
	private void connect()
	{
		try
		{
			openedConnection = true;
			asset.connect();
		}
		catch (Exception ex)
		{
			report(TR.get("Unable to connect to the unit:") + " " + ex.getMessage());
		}
	}

	/** Registers the handlers with the unit's current session and its protocols. */
	private synchronized void attach()
	{
		UnitSession s = currentSession();
		if (s == null || s == attachedSession)
			return;
		attachedSession = s;
		s.addInfoListener(handlers.info);
		s.control.addListener(handlers.control);
		s.scheduler.addListener(handlers.scheduler);
		s.librarian.addListener(handlers.librarian);
		s.addEventsListener(handlers.events);
		status.setText(" " + unitName + " - " + TR.get("Connected"));
	}

	/** The unit's session; implied: SolartechCommunicator.getSession() (null while not connected). */
	private UnitSession currentSession()
	{
		return communicator instanceof SolartechCommunicator ? ((SolartechCommunicator)communicator).getSession() : null;
	}

	private MessageBoardCommunicator communicator() throws IOException
	{
		if (communicator == null || closed)
			throw new IOException(TR.get("Not connected to the unit."));
		return communicator;
	}

	private UnitSession session() throws IOException
	{
		communicator();
		UnitSession s = currentSession();
		if (s == null)
			throw new IOException(TR.get("Not connected to the unit."));
		attach();
		return s;
	}

	/** The unit's message library. */
	LibrarianProtocol librarian() throws IOException
	{
		return session().librarian;
	}

	void send(InfoPacket p) throws IOException
	{
		session().send(p);
	}

	private void control(SolarNetControlMessage msg) throws IOException
	{
		session().control.sendMessage(msg);
	}

	/** Adds a line to the activity log. */
	void report(String text)
	{
		Log.info(LOG_ID, "%s: %s", unitName, text);
		SwingUtilities.invokeLater(() -> activity.append(String.format("%tT  %s%n", new Date(), text)));
	}

	/** Shows an error without holding up the caller. */
	public void alert(String text)
	{
		report(text);
		SwingUtilities.invokeLater(() -> CommandCenter.alert(text));
	}

	private JFrame frame()
	{
		return controlCenter.mainFrame;
	}

	// ---------------------------------------------------------------------------------------------
	// ControlCenterTab and CmsUnitManager

	@Override
	public void activeTab()
	{
		controlCenter.enableCmsUnitMenu(communicator != null);
		controlCenter.enableNtcipMenu(true);
		controlCenter.enableRadarMenu(true);
		for (String key : MENU_SETTINGS)
		{
			try
			{
				communicator().requestConfigurationVariable(key);
			}
			catch (IOException ex)
			{
				Log.debug(LOG_ID, "%s: %s", unitName, ex.getMessage());
			}
		}
		requestPhotocellLimits();
	}

	@Override
	public void inactiveTab()
	{
	}

	@Override
	public boolean hasUncommittedChanges()
	{
		return false;
	}

	@Override
	public UnitData getUnitData()
	{
		return unitData;
	}

	@Override
	public Component getComponent()
	{
		return this;
	}

	/** Removes the tab (which disconnects); a pane in no tab just disconnects. */
	@Override
	public void close()
	{
		if (getParent() != null)
			controlCenter.removeUnit(this);
		else
		{
			disconnect();
			finish();
		}
	}

	@Override
	public void disconnect()
	{
		if (closed)
			return;
		closed = true;
		if (manager != null)
			communicator.removeListener(manager);
		if (openedConnection)
			asset.connectionClosed();
		status.setText(" " + unitName + " - " + TR.get("Disconnected"));
		report(TR.get("Disconnected"));
	}

	/** Lets go of the unit's session; the session's info and control handlers fall silent once closed. */
	@Override
	public void finish()
	{
		UnitSession s = attachedSession;
		if (s != null)
		{
			s.scheduler.removeListener(handlers.scheduler);
			s.librarian.removeListener(handlers.librarian);
		}
		timeListeners.clear();
		fileRequests.clear();
		if (digiModemDialog != null)
			digiModemDialog.dialog.dispose();
	}

	// ---------------------------------------------------------------------------------------------
	// Configuration variables and commands

	public void requestConfigurationVariable(String key)
	{
		try
		{
			communicator().requestConfigurationVariable(key);
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to request") + " " + key + ": " + ex.getMessage());
		}
	}

	/** The unit's value of the variable, or null (after telling the user) when it can't be had. */
	public String waitForConfigVariable(String key)
	{
		try
		{
			return communicator().getConfigurationVariable(key);
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to read") + " " + key + ": " + ex.getMessage());
			return null;
		}
	}

	/** Sets the variable and waits until the unit has taken it; returns whether it did. */
	public boolean sendConfigurationVariable(String key, String value)
	{
		try
		{
			communicator().setConfigurationVariable(key, value);
			report(key + " " + TR.get("set to") + " \"" + value + "\"");
			return true;
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to set") + " " + key + ": " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Has the unit carry out a command, waiting until it has taken it. A command without a
	 * parameter carries the time it was sent, so that every one is a change the unit notices.
	 */
	public void sendCommand(String command, String parameter) throws IOException
	{
		boolean none = parameter == null || parameter.isEmpty();
		communicator().setConfigurationVariable(COMMAND + command, none ? Long.toString(System.currentTimeMillis()) : parameter);
		report(TR.get("Sent command") + " " + command + (none ? "" : " " + parameter));
	}

	private void command(String command, String parameter)
	{
		try
		{
			sendCommand(command, parameter);
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to send") + " " + command + ": " + ex.getMessage());
		}
	}

	/** Asks the unit for the variable; fill gets its value on the event thread when it comes. */
	void load(String key, java.util.function.Consumer<String> fill)
	{
		configurationVariableQueue.add(key, value -> SwingUtilities.invokeLater(() -> fill.accept(value)));
		requestConfigurationVariable(key);
	}

	/** The last value the unit reported for the variable, or null. */
	String configuration(String key)
	{
		return configuration.get(key);
	}

	/** What the unit reported for a variable: kept, handed to the queued actions, and shown. */
	private void configurationVariable(String key, String value)
	{
		configuration.put(key, value);
		if ("Intensity Curve Name".equals(key))
			intensityCurveName = value;
		if ("Intensity Curve".equals(key))
		{
			try
			{
				intensityCurve = value.isEmpty() ? null : Arrays.stream(value.split(",")).mapToInt(v -> Integer.parseInt(v.trim())).toArray();
			}
			catch (NumberFormatException ex)
			{
				intensityCurve = null;
			}
		}
		if ("Remote Digi Modem IDs".equals(key) && digiModemDialog != null)
			digiModemDialog.remoteModemIDs(value);
		if ("Remote DigiRadioModem Functional".equals(key) && digiModemDialog != null)
			digiModemDialog.setModemStatusText(TR.get("Remote Digi radio modem functional:") + " " + value + "\n");
		configurationVariableQueue.runQueue(key, value);
		report(key + " = \"" + value + "\"");
		JMenuItem item = menuItemFor(key, value);
		if (item != null && getParent() != null && controlCenter.getCurrentPane() == this)
			SwingUtilities.invokeLater(() -> item.setSelected(true));
	}

	/** The CMS Unit menu item that shows this value of a setting (null for none). */
	private JMenuItem menuItemFor(String key, String value)
	{
		CommandCenter c = controlCenter;
		switch (key + "=" + value)
		{
		case "Module Type=V3": return c.menuItemV3;
		case "Module Type=V4": return c.menuItemV4;
		case "Module Type=V5": return c.menuItemV5;
		case "Module Type=V3 HD": return c.menuItemV3HD;
		case "Module Type=V4 HD": return c.menuItemV4HD;
		case "Module Type=V6 19mm": return c.menuItemV6_19;
		case "Module Type=V6 38mm": return c.menuItemV6_38;
		case "Flashing Beacons Control=on": return c.menuItemFlashingBeaconsOn;
		case "Flashing Beacons Control=auto": return c.menuItemFlashingBeaconsAuto;
		case "Flashing Beacons Control=off": return c.menuItemFlashingBeaconsOff;
		case "NTCIP Interface Control=on": return c.menuItemNtcipOn;
		case "NTCIP Interface Control=off": return c.menuItemNtcipOff;
		case "NTCIP Interface Control=disabled": return c.menuItemNtcipDisabled;
		case "Power Saving Mode=on": return c.menuItemAdaptiveBlankingForce;
		case "Power Saving Mode=true": return c.menuItemAdaptiveBlankingOn;
		case "Power Saving Mode=off": return c.menuItemAdaptiveBlankingOff;
		case "Failsafe Behavior=off": return c.menuItemFailsafeOff;
		case "Failsafe Behavior=on": return c.menuItemFailsafeIndicateFailure;
		case "Incremental Pixel Failure Detection Mode=always": return c.menuItemIPFDAlways;
		case "Incremental Pixel Failure Detection Mode=optimal": return c.menuItemIPFDOptimal;
		case "Incremental Pixel Failure Detection Mode=off": return c.menuItemIPFDOff;
		case "PFD Filter=on": return c.menuItemPfdFilterOn;
		case "PFD Filter=test": return c.menuItemPfdFilterTest;
		case "PFD Filter=off": return c.menuItemPfdFilterRaw;
		case "Scrolling Enabled=true": return c.menuItemScrollingEnabledOn;
		case "Scrolling Enabled=false": return c.menuItemScrollingEnabledOff;
		case "Radar Gun Units=MPH": return c.menuItemRadarMph;
		case "Radar Gun Units=KPH": return c.menuItemRadarKph;
		case "Radar Type Command-Line Arguments=": return c.menuItemSmartzoneSensorRadarTypeDR600;
		case "Radar Type Command-Line Arguments=--speedlanepro": return c.menuItemSmartzoneSensorRadarTypeSpeedLanePro;
		default: return null;
		}
	}

	public void setModuleType(String type)
	{
		sendConfigurationVariable("Module Type", type);
	}

	public void setFlashingBeaconsControl(String mode)
	{
		sendConfigurationVariable("Flashing Beacons Control", mode);
	}

	public void setNtcipControl(String mode)
	{
		sendConfigurationVariable("NTCIP Interface Control", mode);
	}

	public void setNtcipCommunityString(String communityString)
	{
		sendConfigurationVariable("NTCIP Administrator Community String", communityString);
	}

	public void setRadarUnits(String units)
	{
		sendConfigurationVariable("Radar Gun Units", units);
	}

	/** Has the unit use a font set (a DisplayFontManager FONTSET_ID). */
	public void sendFontList(String fontset)
	{
		try
		{
			send(new InfoFontListPacket(fontset));
			unitData.fontset = fontset;
			report(TR.get("Font set sent:") + " " + fontset);
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to set the font set:") + " " + ex.getMessage());
		}
	}

	/** The curve's 16 values are kept comma-separated in "Intensity Curve". */
	public void setIntensityCurve(String name, int[] curve)
	{
		if (sendConfigurationVariable("Intensity Curve", Utilities.join(",", curve))
			&& sendConfigurationVariable("Intensity Curve Name", name))
		{
			intensityCurveName = name;
			intensityCurve = curve;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Time, photocell and the other info packets

	public void addTimeListener(ObjectNotifiable listener)
	{
		timeListeners.add(listener);
	}

	public void removeTimeListener(ObjectNotifiable listener)
	{
		timeListeners.remove(listener);
	}

	/** Asks for the unit's clock; the time listeners get the InfoSetTimePacket. */
	public void requestTime()
	{
		try
		{
			send(new InfoSetTimePacket(-1, ""));
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to request the unit's time:") + " " + ex.getMessage());
		}
	}

	/** Sets the unit's clock (seconds since the epoch) and time zone; the unit answers with it. */
	public void setTime(long seconds, String zone) throws IOException
	{
		send(new InfoSetTimePacket(seconds, zone));
		report(String.format("%s %tc (%s)", TR.get("Setting the unit's time to"), new Date(seconds * 1000), zone));
	}

	/** The unit's time zone as last reported ("" before it has been). */
	public String getTimeZone()
	{
		return timeZone;
	}

	/** The unit answers with its limits, which arrive as "Current Photocell Limits" ("min-max"). */
	void requestPhotocellLimits()
	{
		try
		{
			send(new InfoSetPhotocellLimitsPacket(-1, -1));
		}
		catch (IOException ex)
		{
			Log.debug(LOG_ID, "%s: %s", unitName, ex.getMessage());
		}
	}

	public void setPhotocellLimits(int min, int max)
	{
		try
		{
			send(new InfoSetPhotocellLimitsPacket(min, max));
			report(TR.get("Setting the photocell limits to") + " " + min + "-" + max);
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to set the photocell limits:") + " " + ex.getMessage());
		}
	}

	/** Overrides the display intensity (kept 0-255 in "Display Intensity Override"; "" follows the photocell). */
	public void launchPhotocellOverrideDialog()
	{
		String current = waitForConfigVariable("Display Intensity Override");
		if (current == null)
			return;
		int percent = 50;
		try
		{
			percent = Math.max(1, 100 * Integer.parseInt(current.trim()) / 255);
		}
		catch (NumberFormatException ex)
		{
			current = "";
		}
		JCheckBox override = new JCheckBox(TR.get("Override the photocell intensity control"), !current.isEmpty());
		JSlider slider = new JSlider(1, 100, percent);
		slider.setMajorTickSpacing(25);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		if (JOptionPane.showConfirmDialog(frame(), new Object[] { override, TR.get("Display intensity (%):"), slider },
			TR.get("Override Photocell Intensity Control"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
			sendConfigurationVariable("Display Intensity Override", override.isSelected() ? Integer.toString(255 * slider.getValue() / 100) : "");
	}

	// ---------------------------------------------------------------------------------------------
	// Resets

	public void resetRuntimeCounter()
	{
		sendConfigurationVariable("Current Runtime", "0");
	}

	public void resetSignType()
	{
		command("Reset Sign Type", "");
	}

	/** Deletes every message and library of the unit's message library, and the schedules with them. */
	public void resetMessageLibrary()
	{
		try
		{
			LibrarianProtocol librarian = session().librarian;
			resettingLibrary = true;
			librarian.requestLibraryList();
			librarian.requestItemList();
			report(TR.get("Resetting the message library."));
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to reset the message library:") + " " + ex.getMessage());
		}
		resetSchedulesAndEvents();
	}

	/** Cancels every schedule and event the unit lists. */
	public void resetSchedulesAndEvents()
	{
		try
		{
			UnitSession s = session();
			resettingSchedules = true;
			s.scheduler.requestScheduleList();
			report(TR.get("Clearing the schedules and events."));
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to clear the schedules:") + " " + ex.getMessage());
		}
	}

	public void restoreFactorySettings()
	{
		command("Restore Factory Settings", "");
	}

	public void masterReset()
	{
		resetMessageLibrary();
		resetRuntimeCounter();
		command("Master Reset", "");
	}

	public void reprogramDisplayModules()
	{
		command("Reprogram Display Modules", "");
	}

	public void rebootUnit()
	{
		command("Reboot", "");
	}

	// ---------------------------------------------------------------------------------------------
	// Radar

	private static boolean isRadar(SensorLogDataPoint p)
	{
		return p.sensor.toLowerCase().startsWith("radar");
	}

	/** Writes the radar readings of the unit's sensor log (time, reading) as CSV. */
	public void retrieveRadarStatistics(File file, boolean notify)
	{
		sensorLog(TR.get("radar statistics"), file, notify, (out, points) -> {
			out.println("time,sensor,speed");
			for (SensorLogDataPoint p : points)
				if (isRadar(p))
					out.printf("%tF %<tT,%s,%s%n", new Date(p.time), p.sensor, p.value);
		});
	}

	/** Writes how many radar readings fell in each 5-unit speed band, as CSV. */
	public void retrieveRadarHistogram(File file, boolean notify)
	{
		sensorLog(TR.get("vehicle histogram"), file, notify, (out, points) -> {
			TreeMap<Integer, Integer> bands = new TreeMap<>();
			for (SensorLogDataPoint p : points)
				if (isRadar(p))
					bands.merge((int)(p.value / 5) * 5, 1, Integer::sum);
			out.println("speed from,speed to,vehicles");
			bands.forEach((from, count) -> out.println(from + "," + (from + 5) + "," + count));
		});
	}

	private interface CsvWriter
	{
		void write(PrintWriter out, SensorLogDataPoint[] points);
	}

	private void sensorLog(String what, File file, boolean notify, CsvWriter writer)
	{
		if (asset == null || closed)
		{
			alert(TR.get("Not connected to the unit."));
			return;
		}
		report(TR.get("Retrieving the") + " " + what + "...");
		asset.requestSensorLogs(points -> {
			try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8))
			{
				writer.write(out, points == null ? new SensorLogDataPoint[0] : points);
				saved(what, file, notify);
			}
			catch (IOException ex)
			{
				alert(TR.get("Unable to write") + " " + file + ": " + ex.getMessage());
			}
		});
	}

	private void saved(String what, File file, boolean notify)
	{
		String text = TR.get("Saved") + " " + what + " " + TR.get("to") + " " + file;
		report(text);
		if (notify)
			CommandCenter.info(text);
	}

	/** Saves the unit's Houston Radar analyzer data file. */
	public void retrieveRadarHRAnalyzer(File file, boolean notify)
	{
		fetchFile(HR_ANALYZER_FILE, p -> save(p, file, notify));
	}

	/** Saves the statistics, the histogram and the analyzer data into the folder. */
	public void retrieveRadarAll(File folder)
	{
		retrieveRadarStatistics(new File(folder, unitName + " Radar Statistics.csv"), false);
		retrieveRadarHistogram(new File(folder, unitName + " Vehicle Histogram.csv"), false);
		retrieveRadarHRAnalyzer(new File(folder, unitName + " HR Analyzer Data.csv"), false);
	}

	/** Starts the unit's live radar output (MsgRadarSensorProxy), shown by the auxiliary sensor dialog. */
	public void startRadarDebug()
	{
		radarProxy(true);
	}

	public void stopRadarDebug()
	{
		radarProxy(false);
	}

	private void radarProxy(boolean start)
	{
		MsgRadarSensorProxy msg = new MsgRadarSensorProxy();
		msg.isStartup = start;
		msg.isTeardown = !start;
		try
		{
			control(msg);
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to reach the radar:") + " " + ex.getMessage());
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Passwords and users

	public void setCommSecret(byte[] secret)
	{
		sendConfigurationVariable("Communications Passphrase", new String(secret, StandardCharsets.UTF_8));
	}

	public void setWebPassword(String username, String password)
	{
		if (sendConfigurationVariable("Web Interface Username", username))
			sendConfigurationVariable("Web Interface Password", password == null ? "" : password);
	}

	public void removeUnitPassword(MsgUserAccount account)
	{
		if (sendConfigurationVariable("Communications Passphrase", ""))
			report(TR.get("Password cleared by") + " " + (account == null ? "?" : account.username));
	}

	/** Whether the unit's software is older than version; false while its version is unknown. */
	public boolean softwareVersionEarlierThan(String version)
	{
		String v = unitData.version;
		return v != null && !v.isEmpty() && !Utilities.compareVersions(v, version);
	}

	/**
	 * Edits the unit's local TRAFIX users ("Trafix Users": one "LEVEL. username:password" a line,
	 * LEVEL indexing TrafixUserManagementDialog.CREDENTIAL_NAMES) with the dialog and sends them back.
	 */
	public void modifyTrafixUsers(String users)
	{
		if (users == null)
			return;
		List<String> list = new ArrayList<>();
		for (String line : users.split("\n"))
			if (!line.trim().isEmpty())
				list.add(line.trim());
		TrafixUserManagementDialog d = new TrafixUserManagementDialog(frame(), list.toArray(new String[0]));
		if (d.isCanceled() || d.getUsername() == null)
			return;
		String name = d.getUsername();
		list.removeIf(line -> line.indexOf(':') > 0 && line.substring(line.indexOf(". ") + 2, line.indexOf(':')).equals(name));
		if (!d.isDelete())
			list.add(Arrays.asList(d.CREDENTIAL_NAMES).indexOf(d.getPermission()) + ". " + name + ":" + d.getPassword());
		sendConfigurationVariable("Trafix Users", String.join("\n", list));
	}

	// ---------------------------------------------------------------------------------------------
	// Digi radio modems

	public void showDigiModemDialog()
	{
		if (digiModemDialog == null)
			digiModemDialog = new DigiModemDialog(this);
		else
			digiModemDialog.show();
		requestConfigurationVariable("Remote Digi Modem IDs");
	}

	/** Asks the unit for its modems' state (MsgUnitSensorDebug) and whether the remote modem works. */
	public void fetchDigiModemStatus()
	{
		MsgUnitSensorDebug msg = new MsgUnitSensorDebug();
		msg.queryDigiModem = true;
		try
		{
			control(msg);
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to ask for the modem status:") + " " + ex.getMessage());
			return;
		}
		requestConfigurationVariable("Remote DigiRadioModem Functional");
	}

	// ---------------------------------------------------------------------------------------------
	// Files on the unit

	private void fileRequest(int action, String path, byte[] data)
	{
		try
		{
			fileActions.put(path, action);
			send(new InfoFileManagementPacket(action, path, data == null ? 0 : data.length, data));
		}
		catch (IOException ex)
		{
			fileActions.remove(path);
			fileRequests.remove(path);
			alert(TR.get("Unable to reach the unit's file") + " " + path + ": " + ex.getMessage());
		}
	}

	/** Fetches the file into unit_files/UNIT/ in the working folder. */
	public void fetchFile(String path)
	{
		File dir = new File(FETCH_FOLDER, unitName.replaceAll("[^A-Za-z0-9._-]", "_"));
		fetchFile(path, p -> {
			dir.mkdirs();
			save(p, new File(dir, new File(path).getName()), false);
		});
	}

	/** Fetches the file; the unit's answer (a packet holding the file) goes to handler. */
	public void fetchFile(String path, AugmentedRunnable<InfoFileManagementPacket> handler)
	{
		fileRequests.put(path, handler);
		fileRequest(InfoFileManagementPacket.ACTION_GET_FILE, path, null);
	}

	private void save(InfoFileManagementPacket p, File file, boolean notify)
	{
		try
		{
			FileUtils.writeFile(file, p.getData());
			saved(p.getFile(), file, notify);
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to write") + " " + file + ": " + ex.getMessage());
		}
	}

	/** Stores the local file on the unit as path and waits until the unit reports its size. */
	public void putFile(String path, File file)
	{
		try
		{
			communicator().putFile(path, Files.readAllBytes(file.toPath()));
			report(TR.get("Uploaded") + " " + file + " " + TR.get("to") + " " + path);
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to upload") + " " + file + ": " + ex.getMessage());
		}
	}

	public void setFileExecutable(String path)
	{
		fileRequest(InfoFileManagementPacket.ACTION_SET_PERMISSIONS, path, "755".getBytes(StandardCharsets.UTF_8));
	}

	public void deleteFile(String path)
	{
		fileRequest(InfoFileManagementPacket.ACTION_DELETE_FILE, path, null);
	}

	public void getFileMD5(String path)
	{
		fileRequest(InfoFileManagementPacket.ACTION_GET_MD5, path, null);
	}

	public void getDirectoryList(String path)
	{
		fileRequest(InfoFileManagementPacket.ACTION_DIRECTORY_LISTING, path, null);
	}

	public void createDirectory(String path)
	{
		fileRequest(InfoFileManagementPacket.ACTION_CREATE_DIRECTORY, path, null);
	}

	public void getFileSize(String path)
	{
		fileRequest(InfoFileManagementPacket.ACTION_GET_FILE_SIZE, path, null);
	}

	/** Shows what the unit answered to a file request. */
	private void fileReply(InfoFileManagementPacket p)
	{
		String path = p.getFile();
		Integer asked = fileActions.remove(path);
		byte[] data = p.getData() == null ? new byte[0] : p.getData();
		String text = new String(data, StandardCharsets.UTF_8);
		switch (p.getAction())
		{
		case InfoFileManagementPacket.ACTION_GET_FILE:
			AugmentedRunnable<InfoFileManagementPacket> handler = fileRequests.remove(path);
			if (handler != null)
				handler.run(p);
			break;
		case InfoFileManagementPacket.ACTION_DIRECTORY_LISTING:
			report(TR.get("Files in") + " " + path + ":\n" + text);
			break;
		case InfoFileManagementPacket.ACTION_REPORT_MD5:
			report("MD5 " + path + ": " + text.trim());
			break;
		case InfoFileManagementPacket.ACTION_REPORT_FILE_SIZE:
			if (asked != null && asked == InfoFileManagementPacket.ACTION_DELETE_FILE)
				report(TR.get("Deleted") + " " + path);
			else if (asked != null && asked == InfoFileManagementPacket.ACTION_GET_FILE_SIZE)
				report(path + ": " + p.getDataAsLong() + " " + TR.get("bytes"));
			break;
		case InfoFileManagementPacket.ACTION_ERROR:
			fileRequests.remove(path);
			report(TR.get("The unit refused") + " " + path + ": " + text);
			break;
		default:
			report(path + ": " + text);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Power-user tools

	/** Fetches the unit's debug log, keeping the lines with one of the tags (the last limit of them). */
	public void fetchDebugLog(long since, String[] tags, int limit)
	{
		fetchLog(DEBUG_LOG_FILE, tags, limit);
	}

	public void fetchForensicLog(int limit)
	{
		fetchLog(FORENSIC_LOG_FILE, new String[0], limit);
	}

	private void fetchLog(String path, String[] tags, int limit)
	{
		fetchFile(path, p -> {
			List<String> lines = new ArrayList<>();
			for (String line : new String(p.getData(), StandardCharsets.UTF_8).split("\n"))
				if (tags.length == 0 || Arrays.stream(tags).anyMatch(t -> line.contains(t.trim())))
					lines.add(line);
			if (limit > 0 && lines.size() > limit)
				lines = lines.subList(lines.size() - limit, lines.size());
			File dir = new File(FETCH_FOLDER, unitName.replaceAll("[^A-Za-z0-9._-]", "_"));
			dir.mkdirs();
			File f = new File(dir, new File(path).getName());
			try
			{
				FileUtils.writeFile(f, String.join("\n", lines));
				saved(path, f, false);
				SwingUtilities.invokeLater(() -> new com.seltanex.gui.TextDialog(unitName + " " + path, FileUtils.slurpAnyway(f)));
			}
			catch (IOException ex)
			{
				alert(TR.get("Unable to write") + " " + f + ": " + ex.getMessage());
			}
		});
	}

	public void clearDebugLog()
	{
		deleteFile(DEBUG_LOG_FILE);
	}

	/** Forgets what the unit reported and the files fetched from it. */
	public void clearLocalCache()
	{
		configuration.clear();
		FileUtils.deleteDirectory(new File(FETCH_FOLDER, unitName.replaceAll("[^A-Za-z0-9._-]", "_")));
		report(TR.get("Cleared the local unit data cache."));
	}

	public void testCompassReading()
	{
		requestConfigurationVariable("Compass Reading");
		requestConfigurationVariable("Compass Data");
	}

	public void testCompassCalibration()
	{
		requestConfigurationVariable("CompassCalibration");
	}

	public void testCompassInstall()
	{
		command("Compass Install Calibrate", "");
		requestConfigurationVariable("CompassInstallCalibration");
	}

	/** Stores the unit's factory serial number on it. */
	public void launchProvisionDialog()
	{
		String serial = JOptionPane.showInputDialog(frame(), TR.get("Factory serial number of the unit:"), unitData.factorySerialNumber);
		if (serial != null && sendConfigurationVariable("Factory Serial Number", serial.trim()))
			unitData.factorySerialNumber = serial.trim();
	}

	public void installKeyboard(File file)
	{
		installFile(file, "/usr/share/keyboards/", "Install Keyboard");
	}

	/** Uploads the upgrade to the unit and has the unit apply it. */
	public void upgrade(File file)
	{
		installFile(file, "/download/", "Apply Upgrade");
	}

	private void installFile(File file, String folder, String command)
	{
		new Thread(() -> {
			try
			{
				upload(folder + file.getName(), Files.readAllBytes(file.toPath()), command);
			}
			catch (IOException ex)
			{
				alert(TR.get("Unable to read") + " " + file + ": " + ex.getMessage());
			}
		}, "Upload to " + unitName).start();
	}

	private void upload(String path, byte[] data, String command)
	{
		try
		{
			communicator().putFile(path, data);
			sendCommand(command, path);
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to upload") + " " + path + ": " + ex.getMessage());
		}
	}

	/**
	 * Looks the unit's version up in the upgrade map of its major version (first line: newest
	 * version, tab, URL) and, if the user agrees, has the server fetch the upgrade for the unit.
	 */
	public void checkForUpgrade(boolean notify, boolean inhouse)
	{
		String version = unitData.version;
		String[] map = null;
		try
		{
			map = controlCenter.fetchUpgradeMap(Integer.parseInt(version.split("\\.")[0].trim()), inhouse);
		}
		catch (RuntimeException ex)
		{
			Log.warn(LOG_ID, ex);
		}
		if (map == null || map.length == 0 || map[0].split("\t").length < 2)
		{
			if (notify)
				alert(TR.get("Unable to retrieve upgrade information."));
			return;
		}
		String[] newest = map[0].split("\t");
		if (Utilities.compareVersions(version, newest[0]))
		{
			if (notify)
				CommandCenter.info(unitName + " " + TR.get("is up to date") + " (" + version + ").");
			return;
		}
		if (JOptionPane.showConfirmDialog(frame(), unitName + ": " + TR.get("upgrade from") + " " + version + " " + TR.get("to") + " " + newest[0] + "?",
			TR.get("Upgrade Unit"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		String url = newest[1].trim();
		new Thread(() -> {
			try
			{
				byte[] data = new UpgradeManager.SynchronizedRemoteFileRequest(CommandCenter.carrierControlProtocol, url).getResponse();
				if (data == null)
					alert(TR.get("Unable to fetch the upgrade") + " " + url);
				else
					upload("/download/" + url.substring(url.lastIndexOf('/') + 1), data, "Apply Upgrade");
			}
			catch (IOException ex)
			{
				alert(TR.get("Unable to fetch the upgrade") + " " + url + ": " + ex.getMessage());
			}
		}, "Upgrade " + unitName).start();
	}

	// ---------------------------------------------------------------------------------------------

	/** Hears the communicator's reports about the unit. */
	private class Manager extends MessageBoardManager
	{
		Manager(MessageBoardCommunicator comm)
		{
			super(comm, true);
		}

		@Override
		public void connectionChanged(boolean connected)
		{
			if (connected)
				attach();
			status.setText(" " + unitName + " - " + TR.get(connected ? "Connected" : "Disconnected"));
		}

		@Override
		public void configurationVariable(String key, String value)
		{
			CmsUnitManagementPane.this.configurationVariable(key, value);
		}
	}

	/** The handlers registered with the unit's session. */
	private class Handlers
	{
		final InfoPacketHandler info = new InfoPacketHandler() {
			@Override
			public void setTimePacket(InfoSetTimePacket p)
			{
				if (p.isQuery() || closed)
					return;
				timeZone = p.getTimeZone();
				report(String.format("%s %tc (%s)", TR.get("Unit time:"), new Date(p.getTime() * 1000), p.getTimeZone()));
				for (ObjectNotifiable l : timeListeners)
					SwingUtilities.invokeLater(() -> l.notify(p));
			}

			@Override
			public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p)
			{
				if (!p.isQuery() && !closed)
					configurationVariable("Current Photocell Limits", p.getMin() + "-" + p.getMax());
			}

			@Override
			public void fileManagementPacket(InfoFileManagementPacket p)
			{
				if (!closed)
					fileReply(p);
			}

			@Override
			public void errorPacket(InfoErrorPacket p)
			{
				if (!closed)
					report(TR.get("Error from the unit:") + " " + p.getError());
			}
		};

		final SolarNetControlPacketHandler control = new SolarNetControlPacketHandler() {
			@Override
			public void radarSensorProxy(MsgRadarSensorProxy msg)
			{
				if (auxSensorDialog != null && !closed)
					auxSensorDialog.sensorStatus(msg);
			}

			@Override
			public void unitSensorDebug(MsgUnitSensorDebug msg)
			{
				if (closed)
					return;
				if (digiModemDialog != null)
					digiModemDialog.sensorStatus(msg);
				report(String.valueOf(msg.result));
			}
		};

		/** The PD300 radar's answers to the auxiliary sensor dialog's lane and detection window commands. */
		final EventsPacketHandler events = p -> {
			if (auxSensorDialog != null && !closed)
				auxSensorDialog.updateRadarData(p);
		};

		final SchedulerPacketHandler scheduler = new SchedulerPacketHandler() {
			@Override
			public void informationPacket(SchedulerInformationPacket p)
			{
				if (!resettingSchedules)
					return;
				resettingSchedules = false;
				try
				{
					for (SchedulerPacket s : p.getSchedulerPackets())
						session().scheduler.cancelSchedule(s.getSchedule());
					report(p.getSchedulerPackets().length + " " + TR.get("schedules and events cleared."));
				}
				catch (IOException ex)
				{
					alert(TR.get("Unable to clear the schedules:") + " " + ex.getMessage());
				}
			}
		};

		final LibrarianPacketHandler librarian = new LibrarianPacketHandler() {
			@Override
			public void libraryListPacket(LibrarianLibraryListPacket p)
			{
				if (!resettingLibrary)
					return;
				try
				{
					for (String library : p.getLibraries())
						if (!com.seltanex.librarian.Librarian.DEFAULT_LIBRARY.equals(library))
							session().librarian.deleteLibrary(library);
				}
				catch (IOException ex)
				{
					alert(TR.get("Unable to reset the message library:") + " " + ex.getMessage());
				}
			}

			@Override
			public void itemListPacket(LibrarianItemListPacket p)
			{
				if (!resettingLibrary)
					return;
				resettingLibrary = false;
				try
				{
					for (String item : p.getItems())
						session().librarian.deleteItem(item);
					report(p.getItems().length + " " + TR.get("messages deleted from the message library."));
				}
				catch (IOException ex)
				{
					alert(TR.get("Unable to reset the message library:") + " " + ex.getMessage());
				}
			}
		};
	}
}
