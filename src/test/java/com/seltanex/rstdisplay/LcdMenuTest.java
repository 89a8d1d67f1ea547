package com.seltanex.rstdisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltanex.display.DisplayController;
import com.seltanex.display.SignPanel;
import com.seltanex.formats.Sequence;
import com.seltanex.info.InformationDaemon;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.Scheduler;
import com.seltanex.security.AuthCredential;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.KeypadStandIn;
import stubs.LcdStandIn;
import stubs.SignPanelStandIn;

/**
 * The LCD menu as the unit daemon starts it on a trailer board, driven through the keypad stand-in
 * and read on the LCD stand-in.
 */
class LcdMenuTest
{
	private static final int KEYPAD_PORT = 43249;
	private static final int INDEX = 63; // scheduler server on 40764

	@TempDir
	static Path deviceRoot;

	static LcdStandIn lcd;
	static KeypadStandIn keypad;
	static Scheduler scheduler;
	/** What the stand-in panel says it is. */
	static volatile String trailer = SignPanel.TYPE_RADAR_SPEED_TRAILER;

	@BeforeAll
	static void startUnit() throws Exception
	{
		System.setProperty(InformationDaemon.DEVICE_ROOT_PROPERTY, deviceRoot.toString());
		System.setProperty("seltanex.keypadPort", Integer.toString(KEYPAD_PORT));
		Files.createDirectories(deviceRoot.resolve("fat"));
		Files.createFile(deviceRoot.resolve("fat/rstslt"));
		Files.createDirectories(deviceRoot.resolve("etc"));
		Files.write(deviceRoot.resolve("etc/network.conf"), ("IPV4_MODE=dhcp\nIPV4_ADDRESS=10.0.0.5\n"
			+ "IPV4_NETMASK=255.255.255.0\nIPV4_GATEWAY=10.0.0.1\n").getBytes());
		InformationDaemon.readConfigurationVariables();
		lcd = new LcdStandIn(deviceRoot.toFile());
		keypad = new KeypadStandIn(KEYPAD_PORT);
		SignPanel panel = new SignPanelStandIn(0, 48, 27, trailer, false)
		{
			@Override
			public String getSignType()
			{
				return trailer;
			}
		};
		new DisplayController(new SignPanel[] { panel }, INDEX).start();
		scheduler = DisplayController.dc.displayDrivers[0].getScheduler();
		for (int i = 0; i < 300 && !keypad.isConnected(); i++)
		{
			Thread.sleep(100);
		}
		lcd.awaitQuiet(1000, 30000);
	}

	@BeforeEach
	void fromTheSplash() throws Exception
	{
		trailer = SignPanel.TYPE_RADAR_SPEED_TRAILER;
		for (int i = 0; i < 3 && !lcd.screen().contains("STATUS:"); i++)
		{
			keys("home");
		}
		assertTrue(lcd.screen().contains("STATUS:"), lcd.screen());
	}

	@AfterEach
	void noPin() throws Exception
	{
		AuthCredential.clearAllPasswords();
	}

	/** Presses each key and waits until the LCD has been drawn. */
	static void keys(String keys) throws Exception
	{
		for (String k : keys.split(" "))
		{
			keypad.press(k);
			lcd.awaitQuiet(200, 20000);
		}
	}

	static void assertShows(String text)
	{
		assertTrue(lcd.screen().contains(text), "expected " + text + " on\n" + lcd.screen());
	}

	@Test
	void pinIsSetRefusedWhenWrongAndRemoved() throws Exception
	{
		keys("select down down down select down down select select");
		assertShows("SET LOGIN PIN");
		String pin12 = "select up select up up select select select select select";
		keys(pin12 + " down " + pin12 + " down down select");
		assertTrue(AuthCredential.requireLogin());

		keys("home select");
		assertShows("ENTER PIN");
		keys("select select select select select");
		assertShows("INVALID PIN");
		keys("select select up select up up select select select");
		assertShows("UNIT CONFIG");

		keys("down down down select down down select select down down down select select");
		assertFalse(AuthCredential.requireLogin());
	}

	@Test
	void dateAndTimeAreSet() throws Exception
	{
		String zone = InformationDaemon.getTimeZone();
		keys("select down down down select down down select down select");
		assertShows("DATE & TIME");
		// a year on, in the next time zone, saved
		keys("down down down down down select up select down down select up select");
		keys("up up up up up up up select select");
		long offset = Long.parseLong(InformationDaemon.getConfiguration("Clock Offset"));
		assertTrue(offset > 364 * 86400L && offset < 367 * 86400L, "offset " + offset);
		assertNotEquals(zone, InformationDaemon.getConfiguration("Time Zone"));
		keys("select");
		assertShows("REBOOT REQUIRED");
		keys("down select");
		assertShows("RETURN");
	}

	@Test
	void staticIpAddressIsWritten() throws Exception
	{
		keys("select down down down select down down select down down down down select down select");
		assertShows("IP: 010.000.000.005");
		// into the 12 digits, on to the last one, up by one, confirmed
		keys("select select select select select select select select select select select select up select select");
		String conf = new String(Files.readAllBytes(deviceRoot.resolve("etc/network.conf")));
		assertTrue(conf.contains("IPV4_MODE=static") && conf.contains("IPV4_ADDRESS=10.0.0.6"), conf);
	}

	@Test
	void speedLimitBecomesRadarSchedules() throws Exception
	{
		keys("select select");
		String limit = lcd.screen().replaceAll("(?s).*SPEED LIMIT: (\\d+).*", "$1");
		int expected = Integer.parseInt(limit) + 10;
		keys("up up select select select");
		assertShows("SPEED LIMIT: " + expected);
		Thread.sleep(500);
		EventSchedule normal = null;
		for (Schedule s : scheduler.getSchedules())
		{
			if (s instanceof EventSchedule && "RST_normal".equals(s.getScheduledSequence()))
			{
				normal = (EventSchedule) s;
			}
		}
		assertEquals(expected, normal.maximum);
		assertEquals("Radar", normal.getSourceID());
	}

	@Test
	void sltModeIsEngaged() throws Exception
	{
		trailer = SignPanel.TYPE_SPEED_LIMIT_TRAILER;
		keys("select down select");
		assertShows("SLT MENU");
		keys("down down down select select select up select select");
		assertEquals("40", InformationDaemon.getConfiguration("SLT Active Workzone Speed"));
		keys("home select down select select down down select");
		assertEquals("active", InformationDaemon.getConfiguration("SLT Mode"));
		Sequence shown = scheduler.getDefaultSequence();
		assertEquals("SLT Active Workzone", shown.getTitle());
	}
}
