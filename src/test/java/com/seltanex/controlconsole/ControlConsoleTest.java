package com.seltanex.controlconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.UnitCompassParser;
import com.seltanex.menugui.MenuNode;
import com.seltanex.menugui.MenuNodeRoot;
import com.seltanex.scheduler.Scheduler;
import com.seltanex.security.AuthCredential;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.DigiModemDebugService;
import stubs.SignPanelStandIn;

/** The touch console as its main starts it on the unit daemon, driven by touches and its buttons. */
class ControlConsoleTest
{
	private static final String PIN = "2468";

	@TempDir
	static Path deviceRoot;
	static ControlConsole console;
	static Scheduler scheduler;

	@BeforeAll
	static void start() throws Exception
	{
		System.setProperty(InformationDaemon.DEVICE_ROOT_PROPERTY, deviceRoot.toString());
		System.setProperty(DisplayController.SCHEDULER_INDEX_PROPERTY, "62");
		Files.createDirectories(deviceRoot.resolve("dev"));
		Files.createFile(deviceRoot.resolve("dev/backlight_control"));
		AuthCredential.addNewUser("", PIN, 3);
		DisplayController.main(new String[0]);
		ControlConsole.main(new String[0]);
		console = ControlConsole.console;
		scheduler = DisplayController.dc.displayDrivers[0].getScheduler();
	}

	static void edt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	static void waitFor(BooleanSupplier condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50))
			assertTrue(System.currentTimeMillis() < end, "timed out");
		edt(() -> {}); // and what the console does next on its thread
	}

	/** Touches the node of the menu page that shows this text. */
	static void touch(String page, String text) throws Exception
	{
		MenuNodeRoot root = console.menu.root;
		for (MenuNode p : root.children)
			for (MenuNode n : p.children)
				if (page.equals(p.id) && text.equals(n.options.get("text") != null ? n.options.get("text") : n.id))
				{
					int x = n.x + n.width / 2, y = n.y + n.height / 2;
					edt(() -> {
						console.menu.dispatchEvent(new MouseEvent(console.menu, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
						console.menu.dispatchEvent(new MouseEvent(console.menu, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false));
					});
					return;
				}
		throw new AssertionError("no " + text + " on " + page);
	}

	static AbstractButton button(Component c, String text)
	{
		if (c instanceof AbstractButton && text.equals(((AbstractButton)c).getText()))
			return (AbstractButton)c;
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
			{
				AbstractButton b = button(child, text);
				if (b != null)
					return b;
			}
		return null;
	}

	static void click(String text) throws Exception
	{
		edt(() -> button(console.center, text).doClick());
	}

	static void type(String keys) throws Exception
	{
		for (char c : keys.toCharArray())
			edt(() -> button(ScreenKeyboard.getKeyboard(), String.valueOf(c)).doClick());
	}

	/** Logs out, then in with the PIN on the screen keyboard: the main menu. */
	static void toMain() throws Exception
	{
		edt(console::logout);
		touch("SPLASH", "Touch here to begin");
		type(PIN);
		touch("LOGIN", "OK");
		assertTrue(ControlConsole.credential != null);
	}

	static String shown()
	{
		Sequence s = scheduler.getCurrentMessage();
		return s == null ? null : s.getTitle();
	}

	@Test
	void opensOnTheMenuAndRefusesAWrongPin() throws Exception
	{
		edt(console::logout);
		assertSame(console.menu, console.center);
		assertTrue(console.menu.root.currentPageIsSplash());
		touch("SPLASH", "Touch here to begin");
		type("1111");
		touch("LOGIN", "OK");
		assertNull(ControlConsole.credential);
		assertTrue(console.center instanceof ControlConsole.Prompt);
		toMain();
		assertSame(console.menu, console.center);
	}

	@Test
	void checkStatus() throws Exception
	{
		toMain();
		touch("MAIN", "Check Status");
		assertTrue(console.current instanceof CheckStatusPane);
		assertEquals("1", InformationDaemon.getConfiguration("Modem Signal Rate"));
		click("Finished");
		assertSame(console.menu, console.current);
		assertEquals("86400", InformationDaemon.getConfiguration("Modem Signal Rate"));
	}

	@Test
	void compassCalibration() throws Exception
	{
		toMain();
		touch("MAIN", "Settings");
		touch("SETTINGS", "Compass Calibration");
		assertTrue(console.current instanceof CompassCalibrationPane);
		UnitCompassParser compass = DisplayController.dc.positionalDataGatherer.compassGatherer;
		SwingUtilities.invokeLater(() -> button(console.center, "Calibrate").doClick());
		for (long end = System.currentTimeMillis() + 10000; !compass.isCalibrating && System.currentTimeMillis() < end; )
			Thread.sleep(50);
		// The compass's records while the sign faces north.
		for (int i = 0; i < 30 && compass.isCalibrating; i++)
			compass.isCalibrating = compass.calculateInstall(0, 0, 1000, 100, 0, -400);
		waitFor(() -> button(console.center, "Return") != null);
		assertEquals(3, InformationDaemon.getConfiguration("CompassInstallCalibration").split("_").length);
	}

	@Test
	void createSequenceAndDisplayIt() throws Exception
	{
		toMain();
		touch("MAIN", "Create Message");
		assertSame(console.createSequencePane, console.current);
		SequenceBuffer s = new SequenceBuffer("Road Work");
		s.addStage(new Message(new StaticString("ROAD WORK")), 2000, 0);
		edt(() -> console.createSequencePane.setSequence(s));
		click("OK");
		waitFor(() -> "Road Work".equals(shown()));
		assertSame(console.menu, console.current);
		waitFor(() -> SignPanelStandIn.get(0).getText().contains("#"));
	}

	@Test
	void digiModemDebugInfo() throws Exception
	{
		File active = RadarConfigPane.DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE;
		active.getParentFile().mkdirs();
		Files.writeString(active.toPath(), "true");
		try (DigiModemDebugService modem = new DigiModemDebugService(DigiModemDebugService.PORT))
		{
			toMain();
			touch("MAIN", "Settings");
			touch("SETTINGS", "Digi Modem Debug Info");
			DigiModemDebugInfoPane pane = (DigiModemDebugInfoPane)console.current;
			// read off the Swing thread while the pane replaces its text there, so a read may meet it half replaced (null)
			waitFor(() -> String.valueOf(pane.info.getText()).contains("Link: up"));
		}
	}

	@Test
	void editDynamicText() throws Exception
	{
		toMain();
		touch("MAIN", "Dynamic Text");
		assertSame(console.dynamicTextPane, console.current);
		edt(() -> console.dynamicTextPane.setText("BATTERY <BatteryVoltage>"));
		click("OK");
		waitFor(() -> ControlConsole.DYNAMIC_TEXT_TITLE.equals(shown()));
		Sequence stored = DisplayController.dc.librarianServer.getLibrarian().getItem(ControlConsole.DYNAMIC_TEXT_TITLE);
		assertEquals("BATTERY <BatteryVoltage>", ((DynamicString)((Message)stored.getDataBlocks()[0]).getData()).getText());
	}

	static IPAddressConfigurationPane ipPane() throws Exception
	{
		toMain();
		touch("MAIN", "Settings");
		touch("SETTINGS", "IP Address");
		return (IPAddressConfigurationPane)console.current;
	}

	@Test
	void ipAddressConfiguration() throws Exception
	{
		IPAddressConfigurationPane pane = ipPane();
		edt(() -> {
			pane.manual.doClick();
			pane.ipInput.setText("192.168.1.50");
			pane.netmaskInput.setText("255.255.255.0");
			pane.gatewayInput.setText("192.168.1.1");
			pane.okButton.doClick();
		});
		assertEquals("static;192.168.1.50;255.255.255.0;192.168.1.1", InformationDaemon.getConfiguration("Ethernet Network Configuration"));
		assertSame(console.current, console.panes.get(ControlConsole.SETTINGS_SAVED));
		edt(() -> {
			pane.dhcpServer.doClick();
			pane.okButton.doClick();
		});
		assertTrue(InformationDaemon.getConfiguration("Ethernet Network Configuration").startsWith("dhcp_server;"));
		edt(() -> {
			pane.dhcp.doClick();
			pane.okButton.doClick();
		});
		assertTrue(InformationDaemon.getConfiguration("Ethernet Network Configuration").startsWith("dhcp;"));
	}

	@Test
	void choosingAStaticAddressMakesTheAddressFieldsEditable() throws Exception
	{
		IPAddressConfigurationPane pane = ipPane();
		edt(() -> pane.dhcp.doClick());
		assertFalse(pane.ipInput.isEditable() || pane.gatewayInput.isEditable() || pane.netmaskInput.isEditable());
		edt(() -> pane.manual.doClick());
		assertTrue(pane.ipInput.isEditable() && pane.gatewayInput.isEditable() && pane.netmaskInput.isEditable());
	}

	@Test
	void malformedStaticAddressRefused() throws Exception
	{
		IPAddressConfigurationPane pane = ipPane();
		String before = InformationDaemon.getConfiguration("Ethernet Network Configuration");
		edt(() -> {
			pane.manual.doClick();
			pane.ipInput.setText("192.168.1.300");
			pane.okButton.doClick();
		});
		assertEquals(before, InformationDaemon.getConfiguration("Ethernet Network Configuration"));
		click("OK");
		assertTrue(((ControlConsole.Prompt)console.current).message.getText().contains("error occurred while saving"));
	}

	@Test
	void instantMessageShownOnTheSign() throws Exception
	{
		toMain();
		touch("MAIN", "Instant Message");
		assertSame(console.createSequencePane, console.current);
		SequenceBuffer s = new SequenceBuffer("Instant Message");
		s.addStage(new Message(new StaticString("STOP")), 2000, 0);
		edt(() -> console.createSequencePane.setSequence(s));
		click("OK");
		waitFor(() -> "Instant Message".equals(shown()) && console.current == console.menu);
	}

	@Test
	void radarConfiguration() throws Exception
	{
		toMain();
		touch("MAIN", "Settings");
		touch("SETTINGS", "Radar");
		RadarConfigPane pane = (RadarConfigPane)console.current;
		String units = "KPH".equals(InformationDaemon.getRadarGunUnits()) ? "MPH" : "KPH";
		edt(() -> {
			("KPH".equals(units) ? pane.kph : pane.mph).doClick();
			pane.okButton.doClick();
		});
		assertEquals(units, InformationDaemon.getRadarGunUnits());
		assertSame(console.current, console.panes.get(ControlConsole.SETTINGS_SAVED));
	}

	@Test
	void backlightLevel() throws Exception
	{
		toMain();
		touch("MAIN", "Settings");
		touch("SETTINGS", "Backlight");
		touch("BACKLIGHT", "Dim");
		byte[] written = Files.readAllBytes(deviceRoot.resolve("dev/backlight_control"));
		assertEquals((byte)0xc2, written[written.length - 1]);
	}

	@Test
	void warningRaisedAndTouched() throws Exception
	{
		InformationDaemon.setConfigurationForTesting("Adaptive Blanking Engaged", "true");
		try
		{
			edt(console::logout);
			touch("SPLASH", "WARNINGS");
			assertTrue(((ControlConsole.Prompt)console.current).message.getText().startsWith("To conserve power"));
		}
		finally
		{
			InformationDaemon.setConfigurationForTesting("Adaptive Blanking Engaged", "false");
		}
	}

	@Test
	void autoLogout() throws Exception
	{
		File setting = InformationDaemon.deviceFile("/etc/autologout.data");
		setting.getParentFile().mkdirs();
		Files.writeString(setting.toPath(), "true");
		try
		{
			toMain();
			touch("MAIN", "Check Status");
			Field timer = MenuNodeRoot.class.getDeclaredField("blankTimer");
			timer.setAccessible(true);
			((Runnable)timer.get(console.menu.root)).run(); // the idle time is up
			waitFor(() -> console.current == console.menu);
			assertNull(ControlConsole.credential);
			assertTrue(console.menu.root.currentPageIsSplash());
		}
		finally
		{
			Files.writeString(setting.toPath(), "false");
			touch("SPLASH", "Touch here to begin"); // wakes the screen
		}
	}
}
