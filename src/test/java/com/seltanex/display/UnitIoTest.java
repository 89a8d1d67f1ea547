package com.seltanex.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.PositionalDataGatherer;
import com.seltanex.util.FileUtils;
import com.seltanex.util.GpsPosition;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.DigiModemStandIn;
import stubs.GpioFilesStandIn;
import stubs.GpsStandIn;
import stubs.PinLogServerStandIn;
import stubs.SwitchClosureStandIn;

/** The unit's I/O as the unit daemon joins it, against the stand-in devices under a temporary device root. */
class UnitIoTest
{
	static final double LAT = 45.5231, LON = -122.6765;

	@TempDir
	static Path tmp;
	static File root;
	static GpsStandIn gps;
	static SwitchClosureStandIn switches;
	static DigiModemStandIn modem;
	static PinLogServerStandIn pinLogServer;
	static int ggaSent;

	@BeforeAll
	static void startDaemon() throws Exception
	{
		root = tmp.toFile();
		System.setProperty("java.awt.headless", "true");
		System.setProperty(InformationDaemon.DEVICE_ROOT_PROPERTY, root.getPath());
		System.setProperty(DisplayController.SCHEDULER_INDEX_PROPERTY, "62");
		System.setProperty(DigitalPinLogger.BIND_ADDRESS_PROPERTY, "127.0.0.2");
		System.setProperty(DigiRadioModem.HOST_PROPERTY, "127.0.0.1");
		GpioFilesStandIn.create(root);
		for (String dir : new String[] { "var/log/smartzone", "etc/smartzone", "st" })
		{
			new File(root, dir).mkdirs();
		}
		FileUtils.writeFile(new File(root, "etc/smartzone/servers"), "127.0.0.1\n");
		FileUtils.writeFile(new File(root, "etc/smartzone/bind_ethernet"), "");
		FileUtils.writeFile(new File(root, "st/configuration.properties"), "Digital\\ Pin\\ Logging=on\n"
			+ "CompassCalibration=0.0_0.0_0.0_1.0_1.0_1.0\nCompassInstallCalibration=0.0_0.0_0.0\n");
		gps = new GpsStandIn(GpsStandIn.PORT);
		switches = new SwitchClosureStandIn(SwitchClosureStandIn.PORT);
		modem = new DigiModemStandIn(DigiModemStandIn.PORT);
		pinLogServer = new PinLogServerStandIn();
		DisplayController.main(new String[0]);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean(); Thread.sleep(20))
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	static void sendGga(String sentence)
	{
		gps.send(sentence);
		ggaSent++;
	}

	/** The gatherer's position count once it has read every GGA sentence sent. */
	static int settledPositions(PositionalDataGatherer g) throws InterruptedException
	{
		waitFor(() -> g.getLinesReadCount() == ggaSent);
		Thread.sleep(100);
		return g.getPositionsCount();
	}

	@Test
	void digiModemMainTogglesP7() throws Exception
	{
		Thread main = new Thread(() -> {
			try
			{
				DigiRadioModem.main(new String[0]);
			}
			catch (Exception ex)
			{
				// interrupted at the end of the test
			}
		});
		main.start();
		waitFor(() -> modem.getCommandCount() > 0);
		main.interrupt();
		assertTrue(modem.getP7());
	}

	@Test
	void theDaemonSetsTheBeaconsThroughTheOutputPins() throws Exception
	{
		File beacons = GpioFilesStandIn.valueFile(root, "flashing_beacons");
		InformationDaemon.setConfiguration("Flashing Beacons", "on");
		waitFor(() -> "1".equals(FileUtils.slurpAnyway(beacons)));
		assertTrue(DigitalOutputPins.getFlashingBeacons());

		InformationDaemon.setConfiguration("Flashing Beacons Control", "off");
		waitFor(() -> "0".equals(FileUtils.slurpAnyway(beacons)));
		InformationDaemon.setConfiguration("Flashing Beacons Control", "auto");
	}

	@Test
	void aSwitchClosureReachesTheInputPins() throws Exception
	{
		assertTrue(DigitalInputPins.haveSignControlSwitchClosures());
		waitFor(() -> switches.clientCount() > 0);
		switches.set(0b101);
		assertEquals(5, assertTimeoutPreemptively(Duration.ofSeconds(8), DigitalInputPins::readSignControlSwitchClosures));
	}

	@Test
	void positionsReachTheGathererAndTheServerQueue() throws Exception
	{
		PositionalDataGatherer g = DisplayController.dc.positionalDataGatherer;
		waitFor(() -> gps.clientCount() > 0);
		gps.send(GpsStandIn.gsa());
		for (int i = 0; i < 40; i++)
		{
			sendGga(GpsStandIn.gga(LAT, LON));
		}
		waitFor(() -> g.getOfficialPosition() != null);
		GpsPosition p = g.getOfficialPosition();
		assertEquals(LAT, p.lat, 1e-5);
		assertEquals(LON, p.lon, 1e-5);
		assertEquals(1, p.lockQuality);
	}

	@Test
	void aMalformedSentenceIsIgnored() throws Exception
	{
		PositionalDataGatherer g = DisplayController.dc.positionalDataGatherer;
		waitFor(() -> gps.clientCount() > 0);
		while (ggaSent < 32) // the first 31 are skipped anyway
		{
			sendGga(GpsStandIn.gga(LAT, LON));
		}
		int before = settledPositions(g);
		sendGga("$GPGGA,123519.00,45x1.3860,N,12240.5900,W,1,08,0.9,545.4,M,46.9,M,,*47");
		sendGga(GpsStandIn.gga(LAT, LON));
		assertEquals(before + 1, settledPositions(g));
	}

	@Test
	void aCompassRecordParses() throws Exception
	{
		PositionalDataGatherer g = DisplayController.dc.positionalDataGatherer;
		assertTrue(g.compassGatherer.isCalibrated(), "the stored calibration records parse");
		g.compassRawAxisData(0, -1, 0, 0, 1, 0); // down along x, magnetic north along y
		assertEquals("W", g.getLatestCompassOctant());
		assertEquals("0", g.getLatestCompassFoldAngle());
	}

	@Test
	void thePinLoggerWritesItsLineAndItsPacket() throws Exception
	{
		assertFalse(DigitalInputPins.readUnassignedJumper());
		String file = GpioFilesStandIn.valueFile(root, "unassigned_jumper").getPath();
		DigitalPinLogMessage m;
		do
		{
			m = pinLogServer.messages.poll(8, TimeUnit.SECONDS);
		}
		while (m != null && !m.name.equals("unassigned_jumper"));
		assertTrue(m != null && m.file.equals(file) && m.direction == DigitalPinLogMessage.DIRECTION_INPUT && !m.value);
		String log = FileUtils.slurp(new File(root, "var/log/smartzone/gpio.log"));
		assertTrue(log.contains(m.timestamp + ",unassigned_jumper," + file + ",0,false\n"), log);
	}
}
