package com.seltanex.display;

import com.seltanex.events.BatterySource;
import com.seltanex.events.SourceDaemon2;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.info.PositionalDataGatherer;
import com.seltanex.librarian.Librarian;
import com.seltanex.librarian.LibrarianServer;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.rstdisplay.RSTSLTInterface;
import com.seltanex.scheduler.Scheduler;
import com.seltanex.scheduler.SchedulerServer;
import com.seltanex.util.SchedulerProcess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;

/**
 * The unit daemon: it makes the unit's parts and sets them going. One display driver (with its
 * scheduler and the scheduler server on port 40701 + the scheduler's index) per sign panel; the
 * librarian server over the unit's library; the data sources; the GPS and compass reader; and, on
 * a radar or speed limit trailer board, the LCD menu. The running daemon is DisplayController.dc.
 */
public class DisplayController
{
	private static final String LOG_ID = "DISPLAY_CONTROLLER";

	/** Setting: the class of the sign panel (a SignPanel with an (int index) constructor). */
	public static final String SIGN_PANEL_PROPERTY = "seltanex.signPanel";
	/** Here the sign panel is a stand-in (stubs/); a unit names its own. */
	public static final String DEFAULT_SIGN_PANEL = "stubs.SignPanelStandIn";
	/** Setting: the first scheduler's index, so its server listens on 40701 + it (default 0). */
	public static final String SCHEDULER_INDEX_PROPERTY = "seltanex.schedulerIndex";

	private static final String NETWORK_SECRET_FILE = "/etc/solartech/network_secret";
	private static final String RST_SLT_MARKER = "/fat/rstslt";

	public static volatile DisplayController dc;
	public static final ProcessScheduler processScheduler = new ProcessScheduler();

	public final byte[] networkSecret;
	public final DirectConnectionManager connectionManager;
	public final LibrarianServer librarianServer;
	public final SourceDaemon2 sourceDaemon;
	public final BatterySource batteryMonitor;
	public final DisplayDriver[] displayDrivers;
	public final SchedulerServer[] schedulerServers;
	public final PositionalDataGatherer positionalDataGatherer;
	/** Whether the panels have told what kind of sign they are. */
	public volatile boolean haveSomeIdeaWhatSignPanelWereConnectedTo = false;

	/**
	 * Makes the parts, keeping the unit's data under the device root.
	 * @param panels the sign panels, one display driver each
	 * @param firstSchedulerIndex the index of the first panel's scheduler: its server listens on
	 *        40701 + this index
	 */
	public DisplayController(SignPanel[] panels, int firstSchedulerIndex) throws IOException
	{
		networkSecret = readNetworkSecret();
		connectionManager = new DirectConnectionManager("127.0.0.1", 0, networkSecret, false);
		Librarian librarian = new Librarian(InformationDaemon.deviceFile("/st/library").getPath());
		librarianServer = new LibrarianServer(librarian);
		sourceDaemon = new SourceDaemon2(connectionManager, networkSecret);
		batteryMonitor = sourceDaemon.battery;
		DisplayFontManager fonts = new LocalDisplayFontManager(InformationDaemon.deviceFile("/st/fonts").getPath());
		displayDrivers = new DisplayDriver[panels.length];
		schedulerServers = new SchedulerServer[panels.length];
		for (int i = 0; i < panels.length; i++)
		{
			displayDrivers[i] = new DisplayDriver(i, firstSchedulerIndex + i, panels[i], fonts, librarian);
			schedulerServers[i] = new SchedulerServer("Scheduler" + i, connectionManager, displayDrivers[i].getScheduler());
		}
		positionalDataGatherer = new PositionalDataGatherer();
	}

	/** The unit's secret, which its protocol clients must know; made once and kept. */
	private static byte[] readNetworkSecret() throws IOException
	{
		File f = InformationDaemon.deviceFile(NETWORK_SECRET_FILE);
		if (f.isFile())
		{
			return Files.readAllBytes(f.toPath());
		}
		byte[] secret = new byte[32];
		new SecureRandom().nextBytes(secret);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), secret);
		return secret;
	}

	/** Sets the parts going; from now on this is DisplayController.dc. */
	public void start()
	{
		dc = this;
		for (DisplayDriver d : displayDrivers)
		{
			Scheduler s = d.getScheduler();
			sourceDaemon.addDataListener(s::sourceData);
			haveSomeIdeaWhatSignPanelWereConnectedTo |= d.getSignType() != null;
			d.start();
		}
		sourceDaemon.start();
		for (SchedulerServer s : schedulerServers)
		{
			s.start();
		}
		connectionManager.start();
		positionalDataGatherer.start();
		processScheduler.addProcess(new SchedulerProcess(0, 1000, false, DigitalOutputPins::applyFlashingBeaconsSetting, "Flashing Beacons"));
		if (isRstSltBoard())
		{
			startLcdMenu();
		}
		Log.info(LOG_ID, "The unit daemon is running with %d sign panel(s).", displayDrivers.length);
	}

	/** Makes the LCD menu for the first panel's size and runs it on a thread. */
	private void startLcdMenu()
	{
		new Thread(RSTSLTInterface.getInstance(displayDrivers[0].boardWidth(), displayDrivers[0].boardHeight()), "RSTSLTInterface").start();
	}

	/** A radar or speed limit trailer board: it has the marker file. */
	public static boolean isRstSltBoard()
	{
		return InformationDaemon.deviceFile(RST_SLT_MARKER).exists();
	}

	private static String firstSignType()
	{
		DisplayController d = dc;
		return d == null || d.displayDrivers.length == 0 ? null : d.displayDrivers[0].getSignType();
	}

	public static boolean isSpeedLimitTrailer()
	{
		return SignPanel.TYPE_SPEED_LIMIT_TRAILER.equals(firstSignType());
	}

	public static boolean isRadarSpeedTrailer()
	{
		return SignPanel.TYPE_RADAR_SPEED_TRAILER.equals(firstSignType());
	}

	public static boolean isCharacterCell()
	{
		return SignPanel.TYPE_CHARACTER_CELL.equals(firstSignType());
	}

	/** Whether every panel reports no failures. */
	public static boolean workingPerfectly()
	{
		for (DisplayDriver d : dc.displayDrivers)
		{
			if (!d.isWorkingPerfectly())
			{
				return false;
			}
		}
		return true;
	}

	/** The bitrate of the first panel's link. */
	public static int getSignPanelCurrentBitrate()
	{
		return dc.displayDrivers[0].getBitrate();
	}

	/**
	 * Starts the daemon with the sign panel that the seltanex.signPanel setting names, its
	 * scheduler server on 40701 + the seltanex.schedulerIndex setting.
	 */
	public static void main(String[] args) throws Exception
	{
		InformationDaemon.readConfigurationVariables();
		String panelClass = System.getProperty(SIGN_PANEL_PROPERTY, DEFAULT_SIGN_PANEL);
		SignPanel panel = (SignPanel)Class.forName(panelClass).getConstructor(int.class).newInstance(0);
		new DisplayController(new SignPanel[] { panel }, Integer.getInteger(SCHEDULER_INDEX_PROPERTY, 0)).start();
	}
}
