package com.seltanex.commandcenter;

import static org.junit.jupiter.api.Assertions.*;

import com.seltanex.events.RadarSource;
import com.seltanex.gui.TR;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.scheduler.EventSchedule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandInUnit;

/** The CMS Unit menu's jobs, through the unit's management pane, against stand-in units. */
class UnitPaneTest
{
	/** The pane as CommandCenter.manageCmsUnit makes it for a unit of the organization. */
	static CmsUnitManagementPane pane(String solarnetID) throws Exception
	{
		PowerUnitMessageBoard unit = UnitsTest.unit(solarnetID);
		CommandCenter cc = new CommandCenter();
		cc.assets.put(solarnetID, unit);
		return new CmsUnitManagementPane(cc, unit.unitData, null, null, false);
	}

	static void await(String what, BooleanSupplier done) throws Exception
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(done.getAsBoolean(), what);
	}

	static void awaitReport(CmsUnitManagementPane pane, String text) throws Exception
	{
		await(text, () -> {
			String[] log = new String[1];
			try
			{
				SwingUtilities.invokeAndWait(() -> log[0] = pane.activity.getText());
			}
			catch (Exception ex)
			{
				throw new IllegalStateException(ex);
			}
			return log[0].contains(text);
		});
	}

	/** The first component of the type in the container that passes the test, or null. */
	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> which)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && which.test(type.cast(child)))
				return type.cast(child);
			T t = child instanceof Container ? find((Container)child, type, which) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	/** Fills in and closes a modal dialog once it is up (the caller then blocks in it). */
	static void answer(UnitPasswordDialog d, String username, String password)
	{
		new Thread(() -> {
			while (!d.dialog.isShowing())
				Thread.onSpinWait();
			SwingUtilities.invokeLater(() -> {
				if (d.usernameField != null)
					d.usernameField.setText(username);
				d.passwordField.setText(password);
				d.repeatField.setText(password);
				d.okButton.doClick();
			});
		}).start();
	}

	@Test
	void timeIsSetThenReadBack() throws Exception
	{
		CmsUnitManagementPane pane = pane("up-time");
		LinkedBlockingQueue<InfoSetTimePacket> times = new LinkedBlockingQueue<>();
		pane.addTimeListener(o -> times.add((InfoSetTimePacket)o));

		pane.setTime(1_700_000_000L, "America/Denver");
		pane.requestTime();
		InfoSetTimePacket read = times.poll(10, TimeUnit.SECONDS);
		assertNotNull(read);
		assertEquals("America/Denver", read.getTimeZone());
		assertTrue(Math.abs(read.getTime() - 1_700_000_000L) < 60, () -> "read back " + read.getTime());
		assertEquals("America/Denver", pane.getTimeZone());
	}

	@Test
	void settingsReachTheUnitAndItsAnswerComesBack() throws Exception
	{
		CmsUnitManagementPane pane = pane("up-config");
		StandInUnit unit = StandInUnit.get("up-config");

		pane.sendConfigurationVariable("Power Saving Mode", "on");
		pane.sendConfigurationVariable("Failsafe Behavior", "on");
		pane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "always");
		pane.sendConfigurationVariable("PFD Filter", "test");
		pane.sendConfigurationVariable("Scrolling Enabled", "true");
		pane.setRadarUnits("KPH");
		pane.sendConfigurationVariable("Radar Type Command-Line Arguments", "--speedlanepro");

		assertEquals("on", unit.getConfiguration("Power Saving Mode"));
		assertEquals("on", unit.getConfiguration("Failsafe Behavior"));
		assertEquals("always", unit.getConfiguration("Incremental Pixel Failure Detection Mode"));
		assertEquals("true", unit.getConfiguration("Scrolling Enabled"));
		assertEquals("--speedlanepro", unit.getConfiguration("Radar Type Command-Line Arguments"));
		await("the unit's answer", () -> "test".equals(pane.configuration("PFD Filter")));
		assertEquals("KPH", pane.waitForConfigVariable("Radar Gun Units"));
	}

	@Test
	void photocellMinimumAboveMaximumIsRefused() throws Exception
	{
		CmsUnitManagementPane pane = pane("up-photocell");
		StandInUnit unit = StandInUnit.get("up-photocell");
		unit.setConfiguration("Current Photocell Limits", "1600-3700"); // not the dialog's defaults, so the fill can be seen
		PhotocellLimitsDialog d = new PhotocellLimitsDialog(null, pane);
		await("the unit's limits in the spinners", () -> d.minModel.getNumber().intValue() == 1600);

		SwingUtilities.invokeAndWait(() -> {
			d.minModel.setValue(3000);
			d.maxModel.setValue(2000);
			d.setButton.doClick();
		});
		assertFalse(d.error.getText().isBlank());
		assertEquals("1600-3700", unit.getConfiguration("Current Photocell Limits"));

		SwingUtilities.invokeAndWait(() -> {
			d.maxModel.setValue(3500);
			d.setButton.doClick();
		});
		await("limits set", () -> "3000-3500".equals(unit.getConfiguration("Current Photocell Limits")));
		assertEquals("true", unit.getConfiguration("Photocell Limits Override"));
	}

	@Test
	void passwordsFromTheDialogsReachTheUnit() throws Exception
	{
		CmsUnitManagementPane pane = pane("up-passwords");
		StandInUnit unit = StandInUnit.get("up-passwords");

		UnitPasswordDialog comm = new UnitPasswordDialog(null);
		answer(comm, null, "s3cret phrase");
		pane.setCommSecret(comm.getPassword().getBytes(StandardCharsets.UTF_8));
		UnitWebPasswordDialog web = new UnitWebPasswordDialog(null);
		answer(web, "admin", "w3b");
		pane.setWebPassword(web.getUsername(), web.getPassword());
		NtcipPasswordDialog ntcip = new NtcipPasswordDialog(null);
		answer(ntcip, null, "community");
		pane.setNtcipCommunityString(ntcip.getPassword());

		assertEquals("s3cret phrase", unit.getConfiguration("Communications Passphrase"));
		assertEquals("admin", unit.getConfiguration("Web Interface Username"));
		assertEquals("w3b", unit.getConfiguration("Web Interface Password"));
		assertEquals("community", unit.getConfiguration("NTCIP Administrator Community String"));
	}

	@Test
	void filesAndRadarStatisticsComeFromTheUnit(@TempDir Path dir) throws Exception
	{
		CmsUnitManagementPane pane = pane("up-files");
		File local = dir.resolve("a.txt").toFile();
		Files.writeString(local.toPath(), "hello");

		pane.putFile("/tmp/a.txt", local);
		CompletableFuture<byte[]> fetched = new CompletableFuture<>();
		pane.fetchFile("/tmp/a.txt", p -> fetched.complete(p.getData()));
		assertEquals("hello", new String(fetched.get(10, TimeUnit.SECONDS), StandardCharsets.UTF_8));
		pane.getDirectoryList("/tmp");
		awaitReport(pane, TR.get("Files in") + " /tmp:\n/tmp/a.txt");
		pane.getFileMD5("/tmp/a.txt");
		awaitReport(pane, "MD5 /tmp/a.txt: 5d41402abc4b2a76b9719d911017c592");
		pane.deleteFile("/tmp/a.txt");
		awaitReport(pane, TR.get("Deleted") + " /tmp/a.txt");

		StandInUnit unit = StandInUnit.get("up-files");
		unit.log("Radar", 42);
		unit.log("Battery Voltage", 12.6);
		unit.log("Radar", 47);
		File csv = dir.resolve("stats.csv").toFile();
		pane.retrieveRadarStatistics(csv, false);
		await("statistics saved", () -> csv.exists() && csv.length() > 0);
		awaitReport(pane, TR.get("to") + " " + csv);
		assertEquals(3, Files.readAllLines(csv.toPath()).size());
	}

	@Test
	void resetsAndRebootReachTheUnit() throws Exception
	{
		CmsUnitManagementPane pane = pane("up-resets");
		StandInUnit unit = StandInUnit.get("up-resets");
		UnitsTest.show("ROAD WORK", pane.asset);
		((SolartechCommunicator)pane.communicator).getSession().scheduler.send(new EventSchedule(1, "BatteryVoltage", 0, 109, 2000, "ROAD WORK"));
		unit.setConfiguration("Current Runtime", "12");

		pane.resetRuntimeCounter();
		assertEquals("0", unit.getConfiguration("Current Runtime"));
		pane.resetMessageLibrary();
		await("library emptied", () -> unit.getLibrarian().getItemList().length == 0);
		awaitReport(pane, "1 " + TR.get("schedules and events cleared."));
		pane.resetSchedulesAndEvents();
		awaitReport(pane, "0 " + TR.get("schedules and events cleared."));
		pane.rebootUnit();
		assertFalse(unit.getConfiguration("Command Reboot").isEmpty());

		pane.disconnect();
		pane.close();
		assertFalse(pane.sendConfigurationVariable("PFD Filter", "off"));
		assertEquals("on", unit.getConfiguration("PFD Filter"));
	}

	@Test
	void compassAnswersComeFromTheCompassCodeAtTheUnitsHeading() throws Exception
	{
		CmsUnitManagementPane pane = pane("up-compass");
		StandInUnit.get("up-compass").seed(12.7, 100, false, null);
		pane.testCompassReading();
		await("the compass's answer", () -> "E".equals(pane.configuration("Compass Reading")) && "100.0".equals(pane.configuration("Compass Data")));
	}

	@Test
	void digiModemDialogShowsAndSavesTheUnitsModems() throws Exception
	{
		CmsUnitManagementPane pane = pane("up-digi");
		StandInUnit unit = StandInUnit.get("up-digi");
		unit.setConfiguration("Remote Digi Modem IDs", "0013A2004\t0013A2005");
		unit.setConfiguration("Remote DigiRadioModem Functional", "true");
		SwingUtilities.invokeAndWait(pane::showDigiModemDialog);
		JDialog d = (JDialog)Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && TR.get("Digi Radio Modem Setup").equals(((JDialog)w).getTitle())).findFirst().get();
		JTextField ids = find(d, JTextField.class, f -> true);
		await("the unit's modem IDs", () -> "0013A2004,0013A2005".equals(ids.getText()));

		SwingUtilities.invokeAndWait(find(d, AbstractButton.class, b -> TR.get("Fetch Modem Status").equals(b.getText()))::doClick);
		awaitReport(pane, "Remote Digi modems: 0013A2004, 0013A2005\nRemote Digi radio modem functional: true");
		SwingUtilities.invokeAndWait(() -> {
			ids.setText(" 12, 34  56 ");
			find(d, AbstractButton.class, b -> TR.get("Save").equals(b.getText())).doClick();
		});
		assertEquals("12\t34\t56", unit.getConfiguration("Remote Digi Modem IDs"));
		d.dispose();
	}

	@Test
	void auxiliaryPortRadarOutputComesFromTheUnitUntilStopped() throws Exception
	{
		CmsUnitManagementPane pane = pane("up-aux");
		StandInUnit.get("up-aux").setConfiguration("AUX Sensor", RadarSource.PD300_PROGRAM);
		AuxiliaryPortSensorDialog[] made = new AuxiliaryPortSensorDialog[1];
		SwingUtilities.invokeAndWait(() -> made[0] = pane.auxSensorDialog = new AuxiliaryPortSensorDialog(null));
		AuxiliaryPortSensorDialog d = made[0];
		SwingUtilities.invokeLater(() -> d.show(pane)); // as the menu item does; modal, so it stays up
		await("the PD300 chosen from the unit's AUX Sensor", d.debugButton::isEnabled);

		SwingUtilities.invokeAndWait(d.debugButton::doClick);
		JTextArea output = find(d.dialog, JTextArea.class, a -> a.getText().startsWith("Connecting to sensor"));
		await("live radar output", () -> output.getText().matches("(?s).*Connected to the radar.*\nSPD \\d+.*"));
		SwingUtilities.invokeAndWait(d.endButton::doClick);
		await("output stopped", () -> output.getText().contains("Disconnected from the auxiliary port sensor."));
		SwingUtilities.invokeAndWait(d.cancelButton::doClick);
	}

	@Test
	void pd300LaneFromTheUnitFillsTheAuxiliarySensorDialog() throws Exception
	{
		CmsUnitManagementPane pane = pane("up-pd300");
		StandInUnit.get("up-pd300").setConfiguration("AUX Sensor", RadarSource.PD300_PROGRAM);
		pane.sendCommand("Set PD300 Lane1", "20:45");
		AuxiliaryPortSensorDialog[] made = new AuxiliaryPortSensorDialog[1];
		SwingUtilities.invokeAndWait(() -> made[0] = pane.auxSensorDialog = new AuxiliaryPortSensorDialog(null));
		AuxiliaryPortSensorDialog d = made[0];
		SwingUtilities.invokeLater(() -> d.show(pane));
		await("the unit's lane in the spinners", () -> find(d.dialog, JSpinner.class, s -> Integer.valueOf(20).equals(s.getValue())) != null
			&& find(d.dialog, JSpinner.class, s -> Integer.valueOf(45).equals(s.getValue())) != null);
		SwingUtilities.invokeAndWait(d.cancelButton::doClick);
	}
}
