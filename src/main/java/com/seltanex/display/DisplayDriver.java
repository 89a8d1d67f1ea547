package com.seltanex.display;

import com.seltanex.formats.Sequence;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.info.UnitCompassParser;
import com.seltanex.librarian.Librarian;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.displaydriver.CapabilitiesQueryPacket;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.DisplayIntensityPacket;
import com.seltanex.protocols.displaydriver.DisplayIntensityQueryPacket;
import com.seltanex.protocols.displaydriver.LocalDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.PixelFailureReportRequestPacket;
import com.seltanex.protocols.displaydriver.SequencePacket;
import com.seltanex.protocols.displaydriver.SequenceQueryPacket;
import com.seltanex.protocols.displaydriver.SetTestModePacket;
import com.seltanex.protocols.displaydriver.SignShutdownPacket;
import com.seltanex.protocols.displaydriver.TestModulePacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.scheduler.Scheduler;
import com.seltanex.util.Utilities;

import java.awt.Rectangle;
import java.io.IOException;

/**
 * Drives one sign panel: its Scheduler chooses the sequence, a SequenceRenderer plays it, and the
 * frames go to the panel while the sign is on and not in test mode. In test mode the panel shows
 * test patterns instead. Other programs of the unit reach the driver as display driver protocol
 * clients (addLocalClient).
 *
 * The driver is also what the renderer draws on and the environment it renders in.
 */
public class DisplayDriver implements BoardDisplayPanel, OperatingEnvironment
{
	private static final String LOG_ID = "DISPLAY_DRIVER";
	/** The pause between the steps of moving text, in ms. */
	private static final int DRAW_DELAY = 40;

	public final int index;
	private final SignPanel panel;
	private final Scheduler scheduler;
	private final SequenceRenderer renderer;

	private volatile boolean signOn = true;
	private volatile boolean testMode = false;
	private volatile int intensity = 255;
	private volatile int bitrate = 9600;
	private volatile Sequence sequence;
	/** Set once the panel has been asked for its failed pixels. */
	public volatile boolean pixelFailureDataAvailable = false;

	public DisplayDriver(int index, int schedulerIndex, SignPanel panel, DisplayFontManager fontManager, Librarian librarian)
	{
		this.index = index;
		this.panel = panel;
		scheduler = new Scheduler(schedulerIndex, this, librarian);
		renderer = new SequenceRenderer("SequenceRenderer-" + index, this, fontManager, DRAW_DELAY, this, new SpecialEffects(), false);
	}

	/** Starts playing and choosing what to play. */
	public void start()
	{
		renderer.start();
		scheduler.start();
	}

	public Scheduler getScheduler()
	{
		return scheduler;
	}

	/** Plays s from now on. */
	public void display(Sequence s)
	{
		sequence = s;
		renderer.setSequence(s);
	}

	public static boolean getVoltageEmergency()
	{
		return voltageEmergency;
	}

	/** Set when the batteries are too low to power the sign: it stays dark meanwhile. */
	private static volatile boolean voltageEmergency = false;

	public static void setVoltageEmergency(boolean emergency)
	{
		voltageEmergency = emergency;
		DisplayController dc = DisplayController.dc;
		for (int i = 0; dc != null && i < dc.displayDrivers.length; i++)
		{
			dc.displayDrivers[i].update();
		}
	}

	public boolean getSignOff()
	{
		return !signOn;
	}

	public void setSignOn(boolean on)
	{
		signOn = on;
		Log.info(LOG_ID, "Sign %d turned %s", index, on ? "on" : "off");
		update();
	}

	/** Plays sequences when the sign is on and not testing, else blanks the panel. */
	private void update()
	{
		boolean play = signOn && !testMode && !voltageEmergency;
		renderer.setRender(play);
		if (!play && !testMode)
		{
			synchronized (this)
			{
				panel.draw(new int[panel.boardHeight()][panel.boardWidth()], 0);
			}
		}
	}

	public void setTestMode(boolean on)
	{
		testMode = on;
		if (on)
		{
			renderer.setRender(false);
			testModules(0);
		}
		else
		{
			update();
		}
	}

	/** Enters test mode and shows the pattern; a negative pattern blanks the panel. */
	public void setTestMode(int pattern)
	{
		testMode = true;
		renderer.setRender(false);
		testModules(pattern);
	}

	/**
	 * Shows a test pattern on the whole panel: 0 all off, 1 and 255 all on, 2 a checkerboard, 3
	 * the other checkerboard, 4 every other row; anything else all off.
	 */
	public synchronized void testModules(int pattern)
	{
		int w = panel.boardWidth(), h = panel.boardHeight();
		int[][] buf = new int[h][w];
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				boolean lit = pattern == 1 || pattern == 255 || (pattern == 2 && (x + y) % 2 == 0)
					|| (pattern == 3 && (x + y) % 2 == 1) || (pattern == 4 && y % 2 == 0);
				buf[y][x] = lit ? 255 : 0;
			}
		}
		panel.draw(buf, 255);
	}

	/** Lights one module fully and leaves the rest dark. */
	public void testModule(int column, int row)
	{
		int w = panel.boardWidth(), h = panel.boardHeight();
		int[][] buf = new int[h][w];
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				buf[y][x] = x / panel.getModuleWidth() == column && y / panel.getModuleHeight() == row ? 255 : 0;
			}
		}
		panel.draw(buf, 255);
	}

	/** Runs the panel link at this bitrate from now on. */
	public void testAtBitrate(int bitrate)
	{
		Log.info(LOG_ID, "Sign %d link at %d bps", index, bitrate);
		this.bitrate = bitrate;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public int getModulesPerRow()
	{
		return (panel.boardWidth() + panel.getModuleWidth() - 1) / panel.getModuleWidth();
	}

	public int getRowCount()
	{
		return (panel.boardHeight() + panel.getModuleHeight() - 1) / panel.getModuleHeight();
	}

	/** The number of the module holding the pixel, counted along the rows from 0. */
	public int translatePointToModule(int x, int y)
	{
		return y / panel.getModuleHeight() * getModulesPerRow() + x / panel.getModuleWidth();
	}

	public String getSignType()
	{
		return panel.getSignType();
	}

	public boolean looksLikeRadarSpeedTrailer()
	{
		return SignPanel.TYPE_RADAR_SPEED_TRAILER.equals(panel.getSignType());
	}

	public boolean isCharacterCell()
	{
		return SignPanel.TYPE_CHARACTER_CELL.equals(panel.getSignType());
	}

	/** On a character-cell sign each module is a cell: [row][column]; null on other signs. */
	public Rectangle[][] getCharacterCells()
	{
		if (!isCharacterCell())
		{
			return null;
		}
		Rectangle[][] cells = new Rectangle[getRowCount()][getModulesPerRow()];
		for (int r = 0; r < cells.length; r++)
		{
			for (int c = 0; c < cells[r].length; c++)
			{
				cells[r][c] = new Rectangle(c * panel.getModuleWidth(), r * panel.getModuleHeight(), panel.getModuleWidth(), panel.getModuleHeight());
			}
		}
		return cells;
	}

	/** Whether the panel reports no failed pixels. */
	public boolean isWorkingPerfectly()
	{
		int[][] failed = panel.getFailedPixels();
		return failed == null || failed.length == 0;
	}

	/**
	 * Calibrates the compass for the sign facing the given octant ("N" ... "NW"), from the compass
	 * readings the sign sends while calibrating; waits up to 2 minutes for them.
	 */
	public boolean compassInstallCalibration(String octant)
	{
		UnitCompassParser compass = DisplayController.dc.positionalDataGatherer.compassGatherer;
		compass.startCalibrating(octant);
		for (long end = System.currentTimeMillis() + 120000; compass.isCalibrating && System.currentTimeMillis() < end; )
		{
			Utilities.sleep(500);
		}
		if (compass.isCalibrating)
		{
			compass.stopCalibrating();
			return false;
		}
		return compass.isInstallCalibrated();
	}

	/** Serves a display driver protocol client of this unit. */
	public void addLocalClient(LocalDisplayDriverProtocol client)
	{
		new LocalDisplayDriverProtocol(client).addListener(new ClientHandler());
	}

	/** Answers a client's packets. */
	private final class ClientHandler extends PacketHandler
	{
		private DisplayDriverProtocol protocol;

		@Override
		public void setProtocolHandler(DisplayDriverProtocol protocol)
		{
			this.protocol = protocol;
		}

		@Override
		public void sequencePacket(SequencePacket packet)
		{
			display(packet.sequence);
		}

		@Override
		public void sequenceQueryPacket(SequenceQueryPacket packet)
		{
			try
			{
				if (sequence != null)
				{
					protocol.sendSequence(sequence);
				}
			}
			catch (IOException ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}

		@Override
		public void capabilitiesQueryPacket(CapabilitiesQueryPacket packet)
		{
			try
			{
				protocol.sendCapabilities(panel.boardWidth(), panel.boardHeight(), panel.getDrawTime(), 8, 1);
			}
			catch (IOException ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}

		@Override
		public void displayIntensityPacket(DisplayIntensityPacket packet)
		{
			intensity = Math.max(0, Math.min(255, packet.intensity));
		}

		@Override
		public void displayIntensityQueryPacket(DisplayIntensityQueryPacket packet)
		{
			try
			{
				protocol.sendDisplayIntensity(intensity);
			}
			catch (IOException ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}

		@Override
		public void signShutdownPacket(SignShutdownPacket packet)
		{
			setSignOn(packet.on);
		}

		@Override
		public void setTestModePacket(SetTestModePacket packet)
		{
			setTestMode(packet.on);
		}

		@Override
		public void testModulePacket(TestModulePacket packet)
		{
			testModule(packet.column, packet.row);
		}

		@Override
		public void pixelFailureReportRequestPacket(PixelFailureReportRequestPacket packet)
		{
			int[][] failed = panel.getFailedPixels();
			PixelFailureReportPacket.Report[] reports = new PixelFailureReportPacket.Report[failed == null ? 0 : failed.length];
			for (int i = 0; i < reports.length; i++)
			{
				reports[i] = new PixelFailureReportPacket.Report(failed[i][0], failed[i][1]);
			}
			pixelFailureDataAvailable = true;
			try
			{
				protocol.sendPixelFailureReport(packet.initiateTest, reports, new PixelFailureReportPacket.Rectangle[0]);
			}
			catch (IOException ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}
	}

	// BoardDisplayPanel: what the renderer draws on. Frames reach the panel only while playing.

	@Override
	public int getDrawTime()
	{
		return panel.getDrawTime();
	}

	@Override
	public synchronized void draw(int[][] buf, int intensity)
	{
		if (signOn && !testMode && !voltageEmergency)
		{
			panel.draw(buf, intensity * this.intensity / 255);
		}
	}

	@Override
	public synchronized void draw(DisplayFrame frame, int intensity)
	{
		if (signOn && !testMode && !voltageEmergency)
		{
			panel.draw(frame, intensity * this.intensity / 255);
		}
	}

	@Override
	public void setLedColor(int red, int green, int blue)
	{
		panel.setLedColor(red, green, blue);
	}

	@Override
	public int boardWidth()
	{
		return panel.boardWidth();
	}

	@Override
	public int boardHeight()
	{
		return panel.boardHeight();
	}

	@Override
	public void selectPanel(boolean select)
	{
		panel.selectPanel(select);
	}

	// OperatingEnvironment: the unit renders with its own sources, configuration and library.

	@Override
	public boolean useLocalServer()
	{
		return true;
	}

	@Override
	public LocalSourceProvider getLocalSourceProvider()
	{
		return DisplayController.dc == null ? null : DisplayController.dc.sourceDaemon;
	}

	@Override
	public String getRemoteHostName()
	{
		return "localhost";
	}

	@Override
	public DirectConnectionManager getConnectionManager()
	{
		return DisplayController.dc == null ? null : DisplayController.dc.connectionManager;
	}

	@Override
	public boolean useSharedConnection()
	{
		return false;
	}

	/** The sources are read in this process; no events arrive over a connection. */
	@Override
	public void addListener(EventsPacketHandler h)
	{
	}

	@Override
	public void removeListener(EventsPacketHandler h)
	{
	}

	@Override
	public void subscribeToDataSource(String[] sourceID, String[] argument)
	{
	}

	@Override
	public void unsubscribeToDataSource(String sourceID, String argument)
	{
	}

	@Override
	public String getConfiguration(String id)
	{
		return InformationDaemon.getConfiguration(id);
	}

	@Override
	public boolean canDoLineEffects()
	{
		return true;
	}

	@Override
	public String getMessageBoardType()
	{
		return isCharacterCell() ? SignPanel.TYPE_CHARACTER_CELL : SignPanel.TYPE_FULL_MATRIX;
	}

	@Override
	public LibrarianProtocol getLibrarian()
	{
		LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
		DisplayController.dc.librarianServer.addLocalClient(llp);
		return llp;
	}

	@Override
	public void doneWithLibrarian(LibrarianProtocol lp)
	{
		if (lp instanceof LocalLibrarianProtocol)
		{
			DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol)lp);
		}
	}
}
