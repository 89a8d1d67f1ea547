package com.seltanex.display;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.info.InformationDaemon;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInvalidSchedulePacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.NullDisplayPanel;
import com.seltanex.scheduler.DayBasedRecurrentSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.Scheduler;
import com.seltanex.scheduler.SingletonSchedule;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SignPanelStandIn;

/** The unit daemon as its main starts it, with the stand-in sign panel, reached as its clients reach it. */
class UnitDaemonTest
{
	private static final int INDEX = 61; // scheduler server on 40762

	@TempDir
	static Path deviceRoot;

	static SignPanelStandIn panel;
	static Scheduler scheduler;
	static SchedulerProtocol client;
	static final LinkedBlockingQueue<SchedulerPacket> replies = new LinkedBlockingQueue<>();
	static LocalLibrarianProtocol librarian;
	static final LinkedBlockingQueue<Object> libraryReplies = new LinkedBlockingQueue<>();

	@BeforeAll
	static void startDaemon() throws Exception
	{
		System.setProperty(InformationDaemon.DEVICE_ROOT_PROPERTY, deviceRoot.toString());
		System.setProperty(DisplayController.SCHEDULER_INDEX_PROPERTY, Integer.toString(INDEX));
		DisplayController.main(new String[0]);
		panel = SignPanelStandIn.get(0);
		scheduler = DisplayController.dc.displayDrivers[0].getScheduler();

		// A scheduler client connects the way RSTHandler does.
		DirectConnectionManager cm = new DirectConnectionManager("127.0.0.1", 0, DisplayController.dc.networkSecret, false);
		cm.connect(null);
		client = new SchedulerProtocol(cm, DisplayController.dc.networkSecret, false, true, false, new SchedulerPacketHandler() {
			@Override public void sequencePacket(SchedulerSequencePacket p) { replies.add(p); }
			@Override public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p) { replies.add(p); }
		});
		client.connect(cm.getConnection(40701 + INDEX));
		client.start();

		librarian = new LocalLibrarianProtocol(null, true);
		DisplayController.dc.librarianServer.addLocalClient(librarian);
		librarian.addListener(new LibrarianPacketHandler() {
			@Override public void itemListPacket(LibrarianItemListPacket p) { libraryReplies.add(p); }
			@Override public void itemInsertionPacket(LibrarianItemInsertionPacket p) { libraryReplies.add(p); }
			@Override public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) { libraryReplies.add(p); }
		});
		for (String title : new String[] { "DEFAULT", "OVERRIDE", "SCHEDULED", "LATER" })
		{
			librarian.sendItem(message(title));
		}
		waitFor(() -> DisplayController.dc.librarianServer.getLibrarian().getItem("LATER") != null);
	}

	@AfterAll
	static void forgetSettings()
	{
		System.clearProperty(InformationDaemon.DEVICE_ROOT_PROPERTY);
		System.clearProperty(DisplayController.SCHEDULER_INDEX_PROPERTY);
	}

	static Sequence message(String title)
	{
		return new Message(new MultiString(title.substring(0, 3)), title, 0);
	}

	/** The first frame of the message as the unit's font renders it. */
	static int[][] rendered(String title)
	{
		LocalDisplayFontManager fonts = new LocalDisplayFontManager(null);
		DisplayBuffer b = new DisplayBuffer(new NullDisplayPanel(panel.boardWidth(), panel.boardHeight()), fonts);
		return message(title).frameIterator(b.width, b.height, b, fonts, DisplayController.dc.displayDrivers[0], 40).next().toIntensityArray();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean(); Thread.sleep(50))
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	static void assertShows(String title) throws InterruptedException
	{
		int[][] expected = rendered(title);
		waitFor(() -> Arrays.deepEquals(expected, panel.getFrame()));
	}

	@Test
	void mainStartsTheDaemonWithTheStandInPanel() throws Exception
	{
		replies.clear();
		client.requestDefaultSequence();
		SchedulerSequencePacket answer = (SchedulerSequencePacket)replies.poll(5, TimeUnit.SECONDS);
		assertTrue(answer != null && panel != null && DisplayController.dc.displayDrivers.length == 1);
	}

	@Test
	void overrideIsShownAndTheDefaultReturnsWhenAScheduleEnds() throws Exception
	{
		client.setDefaultSequence("DEFAULT");
		assertShows("DEFAULT");
		client.setOverrideSequence("OVERRIDE");
		assertShows("OVERRIDE");
		client.setOverrideSequence("");
		assertShows("DEFAULT");

		long now = InformationDaemon.getCurrentTime();
		client.send(new SingletonSchedule(1, now - 1, now + 2, "SCHEDULED"));
		assertShows("SCHEDULED");
		assertShows("DEFAULT");
		assertFalse(Arrays.asList(scheduler.getSchedules()).toString().contains("SCHEDULED"), "an ended schedule is dropped");
	}

	@Test
	void theLibrarianServesTheUnitsMessages() throws Exception
	{
		libraryReplies.clear();
		librarian.requestItemList();
		String[] items = ((LibrarianItemListPacket)libraryReplies.poll(5, TimeUnit.SECONDS)).getItems();
		assertTrue(Arrays.asList(items).containsAll(Arrays.asList("DEFAULT", "OVERRIDE")));

		librarian.requestItem("OVERRIDE");
		assertEquals("OVERRIDE", ((LibrarianItemInsertionPacket)libraryReplies.poll(5, TimeUnit.SECONDS)).getItem().getTitle());

		replies.clear();
		client.setOverrideSequence("NOT IN THE LIBRARY");
		assertTrue(replies.poll(5, TimeUnit.SECONDS) instanceof SchedulerInvalidSchedulePacket);
	}

	@Test
	void aScheduleOutsideItsActiveTimeIsNotShown() throws Exception
	{
		client.setDefaultSequence("DEFAULT");
		long now = InformationDaemon.getCurrentTime();
		Schedule later = new SingletonSchedule(1, now + 3600, now + 7200, "LATER");
		client.send(later);
		waitFor(() -> Arrays.asList(scheduler.getSchedules()).contains(later));
		Thread.sleep(1500); // a recalculation later
		assertEquals("DEFAULT", scheduler.getCurrentMessage().getTitle());
		assertArrayEquals(rendered("DEFAULT"), panel.getFrame());
	}

	@Test
	void aConflictingScheduleIsRefusedAsMyConflictsSays() throws Exception
	{
		long now = InformationDaemon.getCurrentTime();
		Schedule first = new SingletonSchedule(5, now + 10000, now + 20000, "LATER");
		Schedule overlapping = new SingletonSchedule(5, now + 15000, now + 25000, "DEFAULT");
		Schedule otherPriority = new SingletonSchedule(6, now + 15000, now + 25000, "DEFAULT");
		replies.clear();
		client.send(first);
		client.send(overlapping);
		client.send(otherPriority);
		assertTrue(replies.poll(5, TimeUnit.SECONDS) instanceof SchedulerInvalidSchedulePacket);
		waitFor(() -> Arrays.asList(scheduler.getSchedules()).contains(otherPriority));
		assertTrue(Arrays.asList(scheduler.getSchedules()).contains(first));
		assertFalse(Arrays.asList(scheduler.getSchedules()).contains(overlapping));
	}

	@Test
	void multiStringMainRendersItsArgumentInAWindow() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		MultiString.main(new String[] { "HI" });
		waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> "Test".equals(f.getTitle()) && f.isVisible()));
		JFrame window = (JFrame)Arrays.stream(Frame.getFrames()).filter(f -> "Test".equals(f.getTitle())).findFirst().get();
		BufferJPanel board = (BufferJPanel)window.getContentPane().getComponent(0);
		waitFor(() -> Arrays.stream(board.getBuffer()).flatMapToInt(Arrays::stream).anyMatch(v -> v > 0));
		window.dispose();
	}

	@Test
	void aDayBasedScheduleRunningPastMidnightConflictsWithTheNextDay()
	{
		int sunday = 1, monday = 2, saturday = 1 << 6;
		Schedule sundayNight = new DayBasedRecurrentSchedule(5, sunday, 23 * 3600, 2 * 3600, "LATER");
		Schedule mondayMorning = new DayBasedRecurrentSchedule(5, monday, 3600, 3 * 3600, "DEFAULT");
		assertTrue(sundayNight.conflicts(mondayMorning));
		assertTrue(mondayMorning.conflicts(sundayNight));
		assertFalse(sundayNight.conflicts(new DayBasedRecurrentSchedule(5, monday, 2 * 3600, 3 * 3600, "DEFAULT")));
		Schedule saturdayNight = new DayBasedRecurrentSchedule(5, saturday, 23 * 3600, 2 * 3600, "LATER");
		assertTrue(saturdayNight.conflicts(new DayBasedRecurrentSchedule(5, sunday, 3600, 3 * 3600, "DEFAULT")));
	}
}
