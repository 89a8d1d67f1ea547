package com.seltanex.smartzone;

import static org.junit.jupiter.api.Assertions.*;

import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.ScenarioBox;
import com.seltanex.commandcenter.ScenarioEditorWindow;
import com.seltanex.commandcenter.ScenarioPage;
import com.seltanex.commandcenter.SmartZoneSensorsPage;
import com.seltanex.commandcenter.SmartzoneVirtualSensorCreationDialog;
import com.seltanex.gui.ListSelectionDialog;
import com.seltanex.gui.MultiListDialog;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SolarNetStandIn;

/**
 * SmartZone's scenarios, sensors and demos as Command Center joins them, logged in to the SolarNet
 * stand-in as "zed" of "Metro Work Zones" (its seed: the scenario "Slow Traffic Warning", radar
 * MB-601 with two active sources, sidefire MB-602 to activate). Runs under Xvfb.
 */
class ScenariosTest
{
	static final String SEED = "zed:1700000000000", SPEED = "652000000000000000000011::avs", COUNT = "652000000000000000000011::vc";
	static SolarNetStandIn server;
	static CommandCenter cc;
	static ScenarioPage page;
	static SmartZoneSensorsPage sensors;
	@TempDir
	static Path dir;

	@BeforeAll
	static void logIn() throws Exception
	{
		System.setProperty("seltanex.standin.liveStatusMillis", "1000");
		server = new SolarNetStandIn(new File("stubs/solarnet-data/seed.json"), new File("stubs/solarnet-data/updates"));
		server.start(2006, 2013, 0);
		SmartZone.main(new String[] { "--server=127.0.0.1", "--login=Metro Work Zones:zed:zed-pass" });
		waitFor(() -> CommandCenter.getCommandCenter() != null && CommandCenter.getCommandCenter().scenarioPage != null);
		cc = CommandCenter.getCommandCenter();
		page = cc.scenarioPage;
		sensors = waitFor(() -> get(cc, "sensorsPage")); // made just after the scenario page
		waitFor(() -> box(SEED) != null && page.getSources() != null && cc.organizationsPage != null && cc.organizationsPage.getOrganizationList().length > 1);
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	// ---- the jobs ----

	@Test
	void aScenarioWithARadarRuleIsCommittedAndFoundAfterAReload() throws Exception
	{
		ScenarioEditorWindow before = page.editor;
		click(page, "New Scenario");
		ScenarioEditorWindow editor = editor(before);
		edt(() -> { editor.scenario(scenario("Lane Closure", rule(SPEED, 45, "REDUCE SPEED"))); return null; });
		click(window(editor), "OK");
		waitFor(() -> box("Lane Closure") != null);
		commit();
		reload();
		ScenarioMsg stored = scenarioOf(box("Lane Closure"));
		assertEquals(SPEED, stored.rules[0].sources[0].source.sourceID);
		assertEquals(45, stored.rules[0].sources[0].max);
		assertEquals("652000000000000000000012", stored.rules[0].actions[0].target);
		assertEquals("REDUCE SPEED", stored.rules[0].actions[0].message);
	}

	@Test
	void aScenarioIsCopiedReassignedAndDeleted() throws Exception
	{
		ScenarioEditorWindow before = page.editor;
		click(page, "Copy Scenario");
		waitFor(() -> edt(() -> {
			Window w = showing(ListSelectionDialog.class::isInstance);
			JCheckBox box = w == null ? null : find(w, JCheckBox.class, b -> "Slow Traffic Warning".equals(b.getText()));
			if (box != null)
			{
				box.doClick();
				button(w, "Copy").doClick();
			}
			return box != null;
		}));
		click(window(editor(before)), "OK");
		waitFor(() -> boxes(b -> "Slow Traffic Warning".equals(b.scenarioName.getText())).size() == 2);
		String copy = edt(() -> scenarioOf(boxes(b -> "Slow Traffic Warning".equals(b.scenarioName.getText()) && !SEED.equals(scenarioOf(b).scenarioID)).get(0)).scenarioID);
		commit();

		// Reassigned to Bay County, where it is found and from where it is reassigned back.
		String metro = CommandCenter.currentSolarNetOrganizationID, bay = cc.organizationsPage.getOrganizationId("Bay County");
		reassign(copy, "Bay County");
		CommandCenter.switchToOrganizationId(bay);
		waitFor(() -> bay.equals(CommandCenter.currentSolarNetOrganizationID) && box(copy) != null);
		reassign(copy, "Metro Work Zones");
		CommandCenter.switchToOrganizationId(metro);
		waitFor(() -> metro.equals(CommandCenter.currentSolarNetOrganizationID) && box(copy) != null);

		click(box(copy), "Delete");
		waitFor(() -> clickIn("delete this scenario", "Yes"));
		waitFor(() -> box(copy) == null);
		commit();
		reload();
		assertNull(box(copy));
	}

	static void reassign(String id, String organization) throws Exception
	{
		click(box(id), "Reassign");
		Window w = titled("Reassign Scenario");
		edt(() -> {
			JComboBox<?> orgs = find(w, JComboBox.class, c -> true);
			for (int i = 0; i < orgs.getItemCount(); i++)
				if (organization.equals(((MsgOrganizationList.Organization)orgs.getItemAt(i)).name)) orgs.setSelectedIndex(i);
			button(w, "Reassign").doClick();
			return null;
		});
		waitFor(() -> box(id) == null);
	}

	@Test
	void theLiveStatusShowsTheReadingOfTheRulesSource() throws Exception
	{
		waitFor(() -> edt(() -> find(box(SEED), JLabel.class, l -> text(l).contains("Current average speed")) != null));
		click(page, "Disable Live Status");
		waitFor(() -> edt(() -> !box(SEED).liveStatusOn));
		click(page, "Enable Live Status");
		waitFor(() -> edt(() -> box(SEED).liveStatusOn));
	}

	@Test
	void aSnapshotIsSavedAndRestored() throws Exception
	{
		ScenarioEditorWindow before = page.editor;
		click(box(SEED), "Manage");
		ScenarioEditorWindow editor = editor(before);
		JFrame window = window(editor);
		click(window, "Save Snapshot");
		waitFor(() -> edt(() -> {
			Window w = showing(x -> find(x, JLabel.class, l -> text(l).contains("snapshot name")) != null);
			if (w == null) return false;
			find(w, JTextField.class, f -> true).setText("Before the change");
			button(w, "OK").doClick();
			return true;
		}));

		click(window, "Load From Snapshot");
		Window snapshots = titled("Scenario Snapshots");
		waitFor(() -> edt(() -> find(snapshots, JLabel.class, l -> "Name: Before the change".equals(l.getText())) != null));
		edt(() -> {
			Container installed = find(snapshots, JLabel.class, l -> "Name: As installed".equals(l.getText())).getParent();
			button(installed, "Preview").doClick();
			return null;
		});
		Object dialog = get(editor, "snapshotDialog");
		waitFor(() -> edt(() -> ((ScenarioMsg)get(dialog, "currentScenario")).rules[0].sources[0].max == 30));
		click(snapshots, "Restore Scenario");
		click(window, "OK");
		commit();
		reload();
		assertEquals(30, scenarioOf(box(SEED)).rules[0].sources[0].max);
	}

	@Test
	void aPhysicalAndAVirtualSensorOfEachTypeAreConfigured() throws Exception
	{
		edt(() -> { sensors.configurePhysicalSensors(null); return null; });
		JDialog physical = get(get(sensors, "confDialog"), "dialog");
		edt(() -> {
			find(physical, JTabbedPane.class, t -> t.indexOfTab("Sensors") >= 0).setSelectedIndex(1);
			button(physical, "New Sensor").doClick();
			JTabbedPane kinds = find(physical, JTabbedPane.class, t -> t.indexOfTab("Side-Fire Radar") >= 0);
			kinds.setSelectedIndex(kinds.indexOfTab("Side-Fire Radar"));
			select(find((Container)kinds.getSelectedComponent(), JList.class, l -> l.getModel().getSize() > 0), "MB-602 Sidefire");
			button(physical, "Save Sensor").doClick();
			return null;
		});
		waitFor(() -> Arrays.stream(page.getSources().sensors).anyMatch(s -> "MB-602 Sidefire".equals(s.name)));
		click(physical, "New Data Source");
		waitFor(() -> edt(() -> {
			Window w = showing(MultiListDialog.class::isInstance);
			if (w == null) return false;
			JTabbedPane kinds = find(w, JTabbedPane.class, t -> true);
			kinds.setSelectedIndex(kinds.indexOfTab("Side-Fire Radar"));
			select(find((Container)kinds.getSelectedComponent(), JList.class, l -> true), "MB-602 Sidefire Average Speed - Lane 1");
			button(w, "Select").doClick();
			return true;
		}));
		waitFor(() -> source("MB-602 Sidefire Average Speed - Lane 1") != null);

		edt(() -> { sensors.configureVirtualSensors(null); return null; });
		Object virtual = get(sensors, "virtualConfDialog");
		click(get(virtual, "dialog"), "New Data Source");
		waitFor(() -> get(virtual, "manager") != null);
		SmartzoneVirtualSensorCreationDialog manager = get(virtual, "manager");
		for (int type = ItsSource.AVERAGE; type <= ItsSource.PASSTHROUGH; type++)
		{
			ItsSource v = new ItsSource();
			v.readingType = type;
			v.name = "Virtual " + type;
			v.sourceIDs = new ArrayList<>(List.of(SPEED, COUNT));
			v.speedBins = new int[] { 25, 55 };
			v.maxSensorDistance = 1;
			edt(() -> {
				manager.setSources(page.getSources());
				manager.loadSource(v);
				return null;
			});
			SwingUtilities.invokeLater(manager::saveSensor);
			waitFor(() -> source(v.name) != null);
			assertEquals(type, source(v.name).readingType);
		}
	}

	@Test
	void aSensorsHistoryIsChartedAndExportedAsCsv() throws Exception
	{
		edt(() -> { sensors.activeTab(); return null; });
		Container row = sensorRow("MB-601 Radar Average Speed");
		AbstractButton history = waitFor(() -> edt(() -> find(row, AbstractButton.class, b -> "Sensor Data".equals(b.getText()) && b.isVisible())));
		SwingUtilities.invokeLater(history::doClick);
		Window chart = titled("Unit Sensor Logs");
		File csv = dir.resolve("speed.csv").toFile();
		click(chart, "Export Data...");
		save(csv);
		List<String> lines = waitFor(() -> csv.exists() && Files.readAllLines(csv.toPath()).size() > 600 ? Files.readAllLines(csv.toPath()) : null);
		assertTrue(lines.get(0).startsWith("Date,Time,Readings Averaged,Average Speed (average)"));
	}

	@Test
	void theSensorsPageShowsAListEqualToTheOneItClearedAgain() throws Exception
	{
		MsgItsDataSources last = waitFor(() -> get(sensors, "itsSources"));
		sensors.clearSources(); // as a log-in or a switch of organization does
		sensors.sources(last);
		sensorRow("MB-601 Radar Average Speed");
	}

	@Test
	void aSensorsArchivesAreFetched() throws Exception
	{
		edt(() -> { sensors.activeTab(); return null; });
		Container row = sensorRow("MB-601 Radar Average Speed");
		AbstractButton archives = waitFor(() -> edt(() -> find(row, AbstractButton.class, b -> "Archives".equals(b.getText()) && b.isVisible())));
		SwingUtilities.invokeLater(archives::doClick);
		Window dialog = titled("Sensor Archives");
		edt(() -> {
			JList<?> days = find(dialog, JList.class, l -> true);
			days.setSelectionInterval(0, days.getModel().getSize() - 1);
			return null;
		});
		File csv = dir.resolve("archives.csv").toFile();
		click(dialog, "Fetch Archives");
		save(csv);
		waitFor(() -> !dialog.isDisplayable());
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals("Date,Time,MB-601 Radar Average Speed,MB-601 Radar Vehicle Count", lines.get(0));
		assertEquals(1 + 3 * 96, lines.size(), "three days of readings under one header");
	}

	@Test
	void theDemoManagerCreatesResetsAndDeletesADemoAndAddsADemoUnit() throws Exception
	{
		SmartZoneDemoManager m = edt(() -> CommandCenter.demoCreator = new SmartZoneDemoManager(null, cc.organizationsPage.getOrganizationList()));
		edt(() -> {
			m.newDemoNameField.setText("Test");
			findAll(m, AbstractButton.class, b -> "Create".equals(b.getText())).get(0).doClick();
			return null;
		});
		waitFor(() -> String.valueOf(m.statusLabel.getText()).contains("have been created"));
		edt(() -> { m.orgList.setSelectedItem("Test SmartZone Demo"); return null; });
		click(m, "Reset Demo");
		waitFor(() -> clickIn("Resetting this demo", "Yes"));
		waitFor(() -> String.valueOf(m.statusLabel.getText()).contains("reset to their initial state"));

		edt(() -> {
			find(m, JTextField.class, f -> "Demo Unit".equals(f.getText())).setText("Radar Demo Unit");
			find(m, JComboBox.class, c -> c.getItemCount() == 3 && "Doppler".equals(c.getItemAt(1))).setSelectedIndex(1);
			findAll(m, AbstractButton.class, b -> "Create".equals(b.getText())).get(1).doClick();
			return null;
		});
		waitFor(() -> String.valueOf(m.statusLabel.getText()).contains("Radar Demo Unit has been created"));
		waitFor(() -> source("Radar Demo Unit Average Speed") != null);

		edt(() -> { m.orgList.setSelectedItem("Test SmartZone Demo"); return null; });
		click(m, "Delete");
		waitFor(() -> clickIn("Deleting this demo", "Yes"));
		waitFor(() -> String.valueOf(m.statusLabel.getText()).contains("have been deleted"));
		assertEquals(-1, edt(() -> ((javax.swing.DefaultComboBoxModel<?>)m.orgList.getModel()).getIndexOf("Test SmartZone Demo")));
	}

	@Test
	void theDemoManagersMainOpensItsDialog() throws Exception
	{
		edt(() -> { SmartZoneDemoManager.main(new String[0]); return null; });
		Window w = waitFor(() -> edt(() -> showing(x -> x instanceof SmartZoneDemoManager && x != CommandCenter.demoCreator)));
		assertEquals("SmartZone Demo Manager", ((JDialog)w).getTitle());
		edt(() -> { w.dispose(); return null; });
	}

	// ---- rules ----

	@Test
	void aRuleWithoutActionsOrAnErrorRuleOnAnUnusedSourceIsRefused() throws Exception
	{
		ScenarioRule noAction = rule(SPEED, 45, null);
		ScenarioEditorWindow e1 = edt(() -> new ScenarioEditorWindow(page.getSources(), scenario("No Action", noAction), s -> fail("saved"), page,
				page.getJobsites(), cc.solarnetLibrarianProtocol, cc));
		assertFalse((Boolean)edt(() -> call(e1, "validateRules", false)));

		// The error rule reads the vehicle count, which no regular rule reads.
		ScenarioCondition c = new ScenarioCondition();
		c.source = source(COUNT, ItsSource.RADAR_COUNT, "MB-601 Radar Vehicle Count");
		ScenarioError error = new ScenarioError();
		error.source = new ScenarioSource[] { c.source };
		error.actions = new ScenarioAction[] { action("CHECK SENSOR") };
		ScenarioRule onError = new ScenarioRule();
		onError.sources = new ScenarioCondition[] { c };
		onError.actions = new ScenarioAction[0];
		onError.errorActions = new ScenarioError[] { error };
		ScenarioEditorWindow e2 = edt(() -> new ScenarioEditorWindow(page.getSources(), scenario("Stale", rule(SPEED, 45, "SLOW"), onError), s -> fail("saved"),
				page, page.getJobsites(), cc.solarnetLibrarianProtocol, cc));
		assertTrue((Boolean)edt(() -> call(e2, "validateRules", false)));
		List<?> errorSources = get(((List<?>)get(e2, "errorRules")).get(0), "errorSources");
		assertEquals(1, errorSources.size());
		edt(() -> call(e2, "validateErrorSources", errorSources.get(0)));
		assertTrue(errorSources.isEmpty());
		edt(() -> { window(e1).dispose(); window(e2).dispose(); return null; });
	}

	@Test
	void theMessageChoosersPreviewKeepsOneRendererHoweverOftenItOpens() throws Exception
	{
		ScenarioEditorWindow e = edt(() -> new ScenarioEditorWindow(page.getSources(), scenario("Preview", rule(SPEED, 45, "SLOW")), s -> fail("saved"),
				page, page.getJobsites(), cc.solarnetLibrarianProtocol, cc));
		for (int i = 0; i < 2; i++)
		{
			click(window(e), "Select Message to Activate");
			Window chooser = titled("Choose a Message to Activate for this Rule");
			edt(() -> { button(chooser, "Cancel").doClick(); return null; });
			waitFor(() -> !chooser.isShowing());
		}
		Thread.sleep(500);
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> "ScenarioEditorMessageSelectorRenderer".equals(t.getName())).count());
		edt(() -> { window(e).dispose(); return null; });
	}

	// ---- scenarios ----

	static ScenarioMsg scenario(String title, ScenarioRule... rules)
	{
		ScenarioMsg s = new ScenarioMsg();
		s.title = title;
		s.rules = rules;
		return s;
	}

	/** If the radar source reads 0 to max, show the message on MB-602 (no actions without a message). */
	static ScenarioRule rule(String sourceID, double max, String message)
	{
		ScenarioCondition c = new ScenarioCondition();
		c.source = source(sourceID, ItsSource.RADAR, "MB-601 Radar Average Speed");
		c.max = max;
		ScenarioRule r = new ScenarioRule();
		r.sources = new ScenarioCondition[] { c };
		r.actions = message == null ? new ScenarioAction[0] : new ScenarioAction[] { action(message) };
		return r;
	}

	static ScenarioSource source(String id, int type, String name)
	{
		ScenarioSource s = new ScenarioSource();
		s.sourceID = id;
		s.type = type;
		s.name = name;
		return s;
	}

	static ScenarioAction action(String message)
	{
		ScenarioAction a = new ScenarioAction();
		a.type = ScenarioAction.MESSAGE;
		a.target = "652000000000000000000012";
		a.targetName = "MB-602";
		a.library = "";
		a.message = message;
		return a;
	}

	static ScenarioMsg scenarioOf(ScenarioBox box)
	{
		try
		{
			return get(box, "scenario");
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	static List<ScenarioBox> boxes(Predicate<ScenarioBox> which) throws Exception
	{
		return edt(() -> findAll(page, ScenarioBox.class, which));
	}

	/** The box of the scenario with this id or title, or null. */
	static ScenarioBox box(String idOrTitle) throws Exception
	{
		List<ScenarioBox> found = boxes(b -> idOrTitle.equals(b.scenarioName.getText()) || idOrTitle.equals(scenarioOf(b).scenarioID));
		return found.isEmpty() ? null : found.get(0);
	}

	static void commit() throws Exception
	{
		waitFor(page::hasUncommittedChanges);
		click(page, "Commit");
		waitFor(() -> !page.hasUncommittedChanges());
	}

	/** Drops the SmartZone data and asks SolarNet for it again, as switching organizations does. */
	static void reload() throws Exception
	{
		cc.clearSmartzoneData();
		edt(() -> null);
		cc.requestSmartzoneData();
		waitFor(() -> box(SEED) != null);
	}

	/** The editor the page opens next (other than the one it had). */
	static ScenarioEditorWindow editor(ScenarioEditorWindow before) throws Exception
	{
		waitFor(() -> page.editor != null && page.editor != before && window(page.editor).isShowing());
		return page.editor;
	}

	static JFrame window(ScenarioEditorWindow editor) throws Exception
	{
		return get(editor, "window");
	}

	static ItsSource source(String name)
	{
		return Arrays.stream(page.getSources().sources).filter(s -> name.equals(s.name)).findFirst().orElse(null);
	}

	static Container sensorRow(String name) throws Exception
	{
		return waitFor(() -> edt(() -> {
			JLabel l = find(sensors, JLabel.class, x -> name.equals(x.getText()));
			return l == null ? null : l.getParent();
		}));
	}

	// ---- Swing ----

	interface EdtTask<T>
	{
		T run() throws Exception;
	}

	static <T> T edt(EdtTask<T> task) throws Exception
	{
		if (SwingUtilities.isEventDispatchThread()) return task.run();
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result.set(task.run());
			}
			catch (Exception ex)
			{
				failure.set(ex);
			}
		});
		if (failure.get() != null) throw failure.get();
		return result.get();
	}

	/** Waits (up to 30 s) until the condition holds, or the supplier gives something other than null or false. */
	static <T> T waitFor(Callable<T> condition) throws Exception
	{
		for (int i = 0; i < 600; i++)
		{
			T t = condition.call();
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			Thread.sleep(50);
		}
		return fail("timed out");
	}

	/** Clicks the button later on the event thread (it may open a modal dialog). */
	static void click(Container c, String text) throws Exception
	{
		AbstractButton b = waitFor(() -> edt(() -> find(c, AbstractButton.class, x -> text.equals(x.getText()) && x.isEnabled())));
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Clicks the button in a showing window that says the text; false while there is none. */
	static boolean clickIn(String text, String button) throws Exception
	{
		return edt(() -> {
			Window w = showing(x -> find(x, Component.class, c -> text(c).contains(text)) != null);
			AbstractButton b = w == null ? null : button(w, button);
			if (b != null) b.doClick();
			return b != null;
		});
	}

	/** Answers the save dialog that shows next with the file. */
	static void save(File file) throws Exception
	{
		waitFor(() -> edt(() -> {
			Window w = showing(x -> find(x, JFileChooser.class, c -> true) != null);
			if (w == null) return false;
			JFileChooser chooser = find(w, JFileChooser.class, c -> true);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return true;
		}));
	}

	static String text(Component c)
	{
		String t = c instanceof JLabel ? ((JLabel)c).getText() : c instanceof AbstractButton ? ((AbstractButton)c).getText()
				: c instanceof JTextComponent ? ((JTextComponent)c).getText() : null;
		return t == null ? "" : t;
	}

	static AbstractButton button(Container c, String text)
	{
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** The dialog or frame with this title, once it shows. */
	static Window titled(String title) throws Exception
	{
		return waitFor(() -> edt(() -> showing(w -> w instanceof JDialog && title.equals(((JDialog)w).getTitle())
				|| w instanceof JFrame && title.equals(((JFrame)w).getTitle()))));
	}

	static Window showing(Predicate<Window> which)
	{
		for (Window w : Window.getWindows()) if (w.isShowing() && which.test(w)) return w;
		return null;
	}

	static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> test)
	{
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c) && test.test(type.cast(c))) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(findAll((Container)c, type, test));
		}
		return found;
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test)
	{
		List<T> found = findAll(root, type, test);
		return found.isEmpty() ? null : found.get(0);
	}

	static void select(JList<?> list, String name)
	{
		for (int i = 0; i < list.getModel().getSize(); i++)
			if (name.equals(String.valueOf(list.getModel().getElementAt(i)))) list.setSelectedIndex(i);
	}

	// ---- fields and methods the pages keep to themselves ----

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception
	{
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
		{
			for (Field f : c.getDeclaredFields())
			{
				if (!f.getName().equals(name)) continue;
				f.setAccessible(true);
				return (T)f.get(o);
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object call(Object o, String name, Object... args) throws Exception
	{
		for (Method m : o.getClass().getDeclaredMethods())
		{
			if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
			m.setAccessible(true);
			return m.invoke(o, args);
		}
		throw new NoSuchMethodException(name);
	}
}
