package com.seltanex.commandcenter;

import static org.junit.jupiter.api.Assertions.*;

import com.seltanex.gui.MessagePreviewPopup;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications.NotificationGroup.Notification;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.viewer.GeoPosition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.SolarNetStandIn;
import stubs.StandInUnit;

/**
 * The asset pages, the map and the unit dialogs as Command Center joins them, logged in to the
 * SolarNet stand-in (its seed: organization "Acme Roads") whose units are stand-in units. Runs
 * under Xvfb.
 */
public class AssetPagesTest
{
	static final String MB_101 = "652000000000000000000001", RST_7 = "652000000000000000000002", CAM_4 = "652000000000000000000005";
	static SolarNetStandIn server;
	static CommandCenter cc;
	/** The stand-in's HTTP port: Command Center looks for update maps there (set before its class is loaded). */
	static final int HTTP_PORT;

	static
	{
		try
		{
			HTTP_PORT = freePort();
		}
		catch (Exception ex)
		{
			throw new ExceptionInInitializerError(ex);
		}
		System.setProperty("seltanex.updateUrl", "http://127.0.0.1:" + HTTP_PORT);
	}

	@BeforeAll
	static void logIn() throws Exception
	{
		server = new SolarNetStandIn(new File("stubs/solarnet-data/seed.json"), new File("stubs/solarnet-data/updates"));
		server.start(2006, 2013, HTTP_PORT);
		StandInUnit.get(RST_7).setConfiguration("GPS Data", ""); // no fix
		agreeToTermsAndNotes();
		CommandCenter.main(new String[] { "--server=127.0.0.1", "--login=Acme Roads:ann:ann-pass" });
		waitFor("Command Center", () -> (cc = CommandCenter.getCommandCenter()) != null && cc.unitsLoadedLock.isFinished()
				&& CommandCenter.frame.isShowing());
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	// ---- the jobs ----

	@Test
	void eachPageListsTheUnitsOfItsKind() throws Exception
	{
		assertEquals(List.of("MB-101"), shown(cc.powerManagementPage));
		assertEquals(List.of("RST-7"), shown(cc.rstManagementPage));
		assertEquals(List.of("SLT-3"), shown(cc.sltManagementPage));
		assertEquals(List.of("AB-12"), shown(cc.powerArrowBoardPage));
		assertEquals(List.of("CAM-4"), shown(cc.powerCameraPage));
		assertEquals(List.of("TRAK-1"), shown(cc.solartrakManagementPage));
		assertEquals(List.of("SC-5"), shown(cc.solarCommTrafficSensorPage));
		assertEquals(List.of(), shown(cc.foreignSensorsManagementPage));
		onEdt(() -> cc.foreignSensorsManagementPage.topBar.viewDropdown.setSelectedIndex(3));
		assertEquals(List.of("FS-2"), shown(cc.foreignSensorsManagementPage));
	}

	@Test
	void aUnitIsCreatedEditedAndDeletedAndThePageFollows() throws Exception
	{
		PowerUnitArrowBoardPage page = cc.powerArrowBoardPage;
		unitFunction(page, "New");
		JDialog d = dialog(TR.get("Add a New Unit"));
		onEdt(() -> {
			nameField(d).setText("AB-77");
			button(d, TR.get("Save")).doClick();
		});
		waitFor("AB-77 listed", () -> shown(page).contains("AB-77"));

		PowerUnit unit = unit(page, "AB-77");
		onEdt(() -> unit.setSelected(true));
		unitFunction(page, "Edit");
		JDialog e = dialog(TR.get("Add a New Unit"));
		onEdt(() -> {
			nameField(e).setText("AB-78");
			button(e, TR.get("Save")).doClick();
		});
		waitFor("AB-78 listed", () -> shown(page).contains("AB-78") && !shown(page).contains("AB-77"));

		unitFunction(page, "<html><center>Deactivate<br>(Delete)</center></html>");
		waitFor("the confirmation", () -> click(w -> true, b -> "Yes".equals(b.getText())));
		waitFor("AB-78 gone", () -> !shown(page).contains("AB-78"));
	}

	@Test
	void aNewUnitMayNotTakeAnotherUnitsIdAnEditedUnitKeepsItsOwn() throws Exception
	{
		PowerUnitArrowBoardPage page = cc.powerArrowBoardPage;
		unitFunction(page, "New");
		JDialog d = dialog(TR.get("Add a New Unit"));
		SwingUtilities.invokeLater(() -> {
			nameField(d).setText("AB-12");
			button(d, TR.get("Save")).doClick();
		});
		JDialog error = dialog("Error");
		find(error, JLabel.class, l -> TR.get("A unit with this ID already exists.").equals(l.getText()));
		onEdt(() -> button(error, "OK").doClick());
		onEdt(() -> button(d, TR.get("Cancel")).doClick());

		PowerUnit unit = unit(page, "AB-12");
		onEdt(() -> unit.setSelected(true));
		unitFunction(page, "Edit");
		JDialog e = dialog(TR.get("Add a New Unit"));
		SwingUtilities.invokeLater(() -> button(e, TR.get("Save")).doClick());
		waitFor("the edit saved", () -> !e.isShowing());
		onEdt(() -> unit.setSelected(false));
	}

	@Test
	void theRstPagesActionsReachTheUnit() throws Exception
	{
		PowerUnitRadarSpeedTrailerPage page = cc.rstManagementPage;
		PowerUnit rst = unit(page, "RST-7");
		show(page);
		onEdt(() -> rst.setSelected(true));
		RadarSpeedTrailerControlInterface display = find(page, RadarSpeedTrailerControlInterface.class, c -> true);
		onEdt(() -> {
			display.messageButton.doClick();
			display.messageText.setText("SLOW DOWN");
			display.applyButton.doClick();
		});
		waitFor("the message on the unit", () -> "SLOW DOWN".equals(StandInUnit.get(RST_7).getDisplayedTitle()));
		ListModel<?> queued = find(find(page, ActionQueueViewer.class, c -> true), JList.class, c -> true).getModel();
		assertTrue(IntStream.range(0, queued.getSize()).anyMatch(i -> queued.getElementAt(i).toString().contains("SLOW DOWN")));

		SwingUtilities.invokeLater(() -> button(page, TR.get("Notifications")).doClick());
		JDialog n = dialog(TR.get("Notifications"));
		onEdt(() -> {
			AbstractButton moves = find(n, AbstractButton.class, b -> TR.get("Unit Moves").equals(b.getText()));
			moves.setSelected(true);
			find(moves.getParent(), JTextField.class, f -> true).setText("300");
			button(n, TR.get("OK")).doClick();
		});
		waitFor("the server's notifications", () -> rst.notifications != null && Notification.findNotification(rst.notifications, "Unit Moves") != null
				&& Notification.findNotification(rst.notifications, "Unit Moves").intParameters[0] == 300);
		onEdt(() -> rst.setSelected(false));
	}

	@Test
	void theMapPlacesUnitsAtTheirPositions() throws Exception
	{
		MapPage map = cc.mapPage;
		PowerUnit board = CommandCenter.getAsset(MB_101), camera = CommandCenter.getAsset(CAM_4);
		waitFor("positions", () -> map.getVisibleUnits().contains(board) && map.getVisibleUnits().contains(camera));
		assertFalse(map.getVisibleUnits().contains(CommandCenter.getAsset(RST_7)), "RST-7's unit reports no position");
		onEdt(() -> {
			Point p = pointOf(map, new GeoPosition(45.5125, -122.6585));
			assertSame(board, map.unitAt(p));
			assertSame(camera, map.unitAt(pointOf(map, new GeoPosition(45.516, -122.67))));
			assertNull(map.unitAt(new Point(p.x + 40, p.y + 40)));
		});
	}

	@Test
	void thePositionHistoryDialogShowsAUnitsHistory() throws Exception
	{
		PowerUnit board = unit(cc.powerManagementPage, "MB-101");
		onEdt(() -> board.setSelected(true));
		unitFunction(cc.powerManagementPage, "Position History");
		Window w = window(TR.get("Unit Position History"));
		UnitPositionHistoryDialogUnit[] history = new UnitPositionHistoryDialogUnit[1];
		waitFor("MB-101's history", () -> {
			for (JComboBox<?> c : findAll((Container)w, JComboBox.class, c -> c.getSelectedItem() instanceof UnitPositionHistoryDialogUnit))
				history[0] = (UnitPositionHistoryDialogUnit)c.getSelectedItem();
			return history[0] != null && history[0].history.unitID.equals(MB_101);
		});
		assertEquals(2, history[0].history.positions.length);
		for (JXMapKit map : findAll((Container)w, JXMapKit.class, k -> true))
			waitFor("the map on the positions", () -> map.getMainMap().getCenterPosition().getLatitude() > 45.50
					&& map.getMainMap().getCenterPosition().getLatitude() < 45.52);
		onEdt(() -> board.setSelected(false));
	}

	@Test
	void aPositionHistoryStartingOnTheTwentyNinthOfFebruaryLoads() throws Exception
	{
		long leapDay = LocalDateTime.of(2024, 2, 29, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		long nextDay = LocalDateTime.of(2024, 3, 1, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		MsgPositionHistory msg = new MsgPositionHistory(); // newest first, as SolarNet sends it
		msg.unitID = MB_101;
		msg.positions = new String[] { "45.5125000,-122.6585000,5.0,1,9,30.0," + nextDay + ",1", "45.5120000,-122.6580000,5.0,1,9,30.0," + leapDay + ",1" };
		onEdt(() -> new UnitPositionHistoryDialog().unitHistory(msg));
	}

	@Test
	void findUnitFindsAUnitBySerialNumberAndNoneForAnUnknownOne() throws Exception
	{
		onEdt(() -> find(CommandCenter.frame.getJMenuBar(), AbstractButton.class, b -> TR.get("Find Unit...").equals(b.getText())).doClick());
		JDialog d = dialog(TR.get("Find Unit"));
		JList<?> results = find(d, JList.class, c -> true);
		onEdt(() -> {
			fields(d).get(1).setText("F-10107");
			buttons(d, TR.get("Find")).get(1).doClick();
		});
		waitFor("a result", () -> results.getModel().getSize() == 1 && results.getModel().getElementAt(0).toString().contains("RST-7"));
		onEdt(() -> {
			fields(d).get(1).setText("F-99999");
			buttons(d, TR.get("Find")).get(1).doClick();
		});
		waitFor("no result", () -> results.getModel().getSize() == 0);
	}

	@Test
	void checkForUpdatesUpgradesAUnitToItsUpdateMapsVersion() throws Exception
	{
		PowerUnit board = unit(cc.powerManagementPage, "MB-101");
		onEdt(() -> cc.manageCmsUnit(board.unitData, true));
		SwingUtilities.invokeLater(() -> find(CommandCenter.frame.getJMenuBar(), AbstractButton.class, b -> TR.get("Check for Updates").equals(b.getText())).doClick());
		// MB-101 runs 3.2.4; trafix-map-3.2.txt names 3.3.1
		JDialog confirm = dialog(TR.get("Upgrade Unit"));
		find(confirm, JLabel.class, l -> String.valueOf(l.getText()).contains("3.2.4 " + TR.get("to") + " 3.3.1"));
		onEdt(() -> button(confirm, "Yes").doClick());
		waitFor("the upgrade on the unit", () -> "/download/trafix-3.3.1.stu".equals(StandInUnit.get(MB_101).getConfiguration(CmsUnitManagementPane.COMMAND + "Apply Upgrade")));
		onEdt(() -> cc.removeUnit(find(CommandCenter.frame.getContentPane(), CmsUnitManagementPane.class, p -> true)));
	}

	@Test
	void aMessageMadeOnTheMessageLibraryTabIsListedOnTheCmsUnitsPage() throws Exception
	{
		MessageManagementPage page = cc.libraryManager;
		// A library cleared and then set again is listened to again.
		onEdt(() -> {
			cc.powerManagementPage.messageManager.setLibrary(null);
			cc.powerManagementPage.messageManager.setLibrary(cc.solarnetLibrarianProtocol);
		});
		onEdt(() -> {
			JTabbedPane tabs = (JTabbedPane)page.getParent();
			assertEquals(TR.get("Message Library"), tabs.getTitleAt(tabs.indexOfComponent(page)));
			tabs.setSelectedComponent(page);
		});
		// The page has the library once Command Center has the library's fonts; until then New Message does nothing.
		Window[] prompt = new Window[1];
		waitFor("the name prompt", () -> {
			SwingUtilities.invokeLater(() -> button(page, TR.get("New Message...")).doClick());
			sleep(500);
			for (Window w : Window.getWindows())
				if (w.isShowing() && !findAll(w, JLabel.class, l -> TR.get("Name of the new message:").equals(l.getText())).isEmpty()) prompt[0] = w;
			return prompt[0] != null;
		});
		onEdt(() -> {
			fields(prompt[0]).get(0).setText("LANE SHIFT");
			button(prompt[0], "OK").doClick();
		});
		JDialog editor = dialog("LANE SHIFT");
		onEdt(() -> {
			fields(editor).get(0).setText("LANE SHIFT");
			find(editor, JTextArea.class, a -> true).setText("LANE SHIFT AHEAD");
			button(editor, TR.get("OK")).doClick();
		});
		ListModel<String> library = cc.powerManagementPage.messageManager.items;
		waitFor("the message on the CMS Units page", () -> IntStream.range(0, library.getSize()).anyMatch(i -> "LANE SHIFT".equals(library.getElementAt(i))));

		// Preview shows the message beside its row, on the screen, on the tab and on the CMS Units page; another selection hides it.
		for (Container c : List.of(page, cc.powerManagementPage))
		{
			JList<?> names = find(c, JList.class, l -> l.getModel() == library || c == page);
			waitFor("the message listed", () -> IntStream.range(0, names.getModel().getSize()).anyMatch(i -> "LANE SHIFT".equals(names.getModel().getElementAt(i))));
			if (c != page) show(cc.powerManagementPage);
			onEdt(() -> {
				names.setSelectedValue("LANE SHIFT", true);
				buttons(c, TR.get("Preview")).get(0).doClick();
			});
			Window[] popup = new Window[1];
			waitFor("the preview", () -> {
				for (Window w : Window.getWindows())
					if (w instanceof MessagePreviewPopup && w.isShowing()) popup[0] = w;
				return popup[0] != null;
			});
			onEdt(() -> {
				assertTrue(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()).contains(popup[0].getBounds()), popup[0].getBounds().toString());
				names.clearSelection();
				assertFalse(popup[0].isShowing());
			});
		}
	}

	@Test
	void displayHistoryListsTheMessagesTheUnitShowed() throws Exception
	{
		PowerUnit board = unit(cc.powerManagementPage, "MB-101");
		UnitsTest.show("LANE CLOSED", board);
		UnitsTest.show("USE DETOUR", board);
		onEdt(() -> cc.manageCmsUnit(board.unitData, true));
		SwingUtilities.invokeLater(() -> find(CommandCenter.frame.getJMenuBar(), AbstractButton.class, b -> TR.get("Display History").equals(b.getText())).doClick());
		JDialog d = dialog("Display History");
		String history = find(d, JTextArea.class, a -> true).getText();
		assertTrue(history.matches("(?s).*\\d\\d:\\d\\d [^\n]* LANE CLOSED\r\n\\d\\d:\\d\\d [^\n]* USE DETOUR\r\n"), history);
		onEdt(() -> {
			button(d, "OK").doClick();
			cc.removeUnit(find(CommandCenter.frame.getContentPane(), CmsUnitManagementPane.class, p -> true));
		});
	}

	// ---- helpers ----

	/** Shows the page's tab, as a user's click on it does. */
	static void show(PowerUnitPage<?> page) throws Exception
	{
		onEdt(() -> {
			if (page.getParent() instanceof JTabbedPane) ((JTabbedPane)page.getParent()).setSelectedComponent(page);
			else page.activeTab();
		});
	}

	/** Runs the unit function from the page's Unit Functions popup, as a user does. */
	static void unitFunction(PowerUnitPage<?> page, String text) throws Exception
	{
		show(page);
		SwingUtilities.invokeLater(page.topBar.unitFunctionsButton::doClick);
		waitFor(text, () -> click(w -> w instanceof UnitFunctionsDialog, b -> TR.get(text).equals(b.getText())));
	}

	static List<String> shown(PowerUnitPage<?> page) throws Exception
	{
		onEdt(() -> {});
		List<String> names = new ArrayList<>();
		onEdt(() -> page.visibleEntries.forEach(u -> names.add(u.unitData.id)));
		return names;
	}

	static PowerUnit unit(PowerUnitPage<?> page, String name) throws Exception
	{
		waitFor(name, () -> shown(page).contains(name));
		return page.entries.stream().filter(u -> u.unitData.id.equals(name)).findFirst().get();
	}

	static Point pointOf(MapPage map, GeoPosition pos)
	{
		java.awt.geom.Point2D p = map.mapKit.getMainMap().convertGeoPositionToPoint(pos);
		return new Point((int)Math.round(p.getX()), (int)Math.round(p.getY()));
	}

	/** Answers the log-in's terms and release notes dialogs in the background, as the user would. */
	public static void agreeToTermsAndNotes()
	{
		Thread agree = new Thread(() -> {
			while (true)
			{
				click(w -> true, b -> TR.get("I Agree").equals(b.getText()) || TR.get("Acknowledge").equals(b.getText()));
				sleep(200);
			}
		});
		agree.setDaemon(true);
		agree.start();
	}

	public static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	interface EdtTask { void run() throws Exception; }

	static void onEdt(EdtTask task) throws Exception
	{
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try { task.run(); } catch (Exception ex) { failure[0] = ex; }
		});
		if (failure[0] != null) throw failure[0];
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; sleep(100))
			if (condition.call()) return;
		fail("timed out waiting for " + what);
	}

	static void sleep(long ms)
	{
		try { Thread.sleep(ms); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> test)
	{
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c) && test.test((T)c)) found.add((T)c);
			if (c instanceof Container) found.addAll(findAll((Container)c, type, test));
		}
		if (root instanceof javax.swing.JMenu)
			for (Component c : ((javax.swing.JMenu)root).getMenuComponents())
			{
				if (type.isInstance(c) && test.test((T)c)) found.add((T)c);
				if (c instanceof Container) found.addAll(findAll((Container)c, type, test));
			}
		return found;
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test)
	{
		List<T> found = findAll(root, type, test);
		assertFalse(found.isEmpty(), () -> "no " + type.getSimpleName() + " in " + root);
		return found.get(0);
	}

	static List<JTextField> fields(Container c)
	{
		return findAll(c, JTextField.class, f -> f.isEditable());
	}

	static List<AbstractButton> buttons(Container c, String text)
	{
		return findAll(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	static AbstractButton button(Container c, String text)
	{
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	static Window window(String title) throws Exception
	{
		Window[] w = new Window[1];
		waitFor(title, () -> {
			for (Window x : Window.getWindows())
				if (x.isShowing() && (x instanceof JDialog && title.equals(((JDialog)x).getTitle()) || x instanceof JFrame && title.equals(((JFrame)x).getTitle())))
					w[0] = x;
			return w[0] != null;
		});
		return w[0];
	}

	static JDialog dialog(String title) throws Exception
	{
		return (JDialog)window(title);
	}

	/** Clicks the first button that matches in a showing window that matches; false if none. */
	static boolean click(Predicate<Window> windows, Predicate<AbstractButton> buttons)
	{
		for (Window w : Window.getWindows())
		{
			if (!w.isShowing() || !windows.test(w)) continue;
			List<AbstractButton> found = findAll(w, AbstractButton.class, buttons);
			if (!found.isEmpty())
			{
				SwingUtilities.invokeLater(found.get(0)::doClick);
				return true;
			}
		}
		return false;
	}

	/** The dialog's field labelled "Name:". */
	static JTextField nameField(Container c)
	{
		return (JTextField)find(c, JLabel.class, l -> TR.get("Name:").equals(l.getText())).getLabelFor();
	}
}
