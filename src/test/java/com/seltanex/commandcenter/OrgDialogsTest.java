package com.seltanex.commandcenter;

import static com.seltanex.commandcenter.AssetPagesTest.agreeToTermsAndNotes;
import static com.seltanex.commandcenter.AssetPagesTest.button;
import static com.seltanex.commandcenter.AssetPagesTest.click;
import static com.seltanex.commandcenter.AssetPagesTest.fields;
import static com.seltanex.commandcenter.AssetPagesTest.find;
import static com.seltanex.commandcenter.AssetPagesTest.findAll;
import static com.seltanex.commandcenter.AssetPagesTest.freePort;
import static com.seltanex.commandcenter.AssetPagesTest.sleep;
import static com.seltanex.commandcenter.AssetPagesTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.seltanex.gui.ListDialogWithTypeModel;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.MsgDebugLog;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;
import com.seltanex.smartzone.SmartZone;
import com.seltanex.util.CsvExporter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubs.SolarNetStandIn;
import stubs.StandInUnit;

/**
 * Log-in, organization, account, library, report and jobsite dialogs of Command Center: first what
 * works without a server, then the jobs as Command Center (SmartZone edition, run with
 * --i-have-the-power) joins them, logged in through its dialog to the SolarNet stand-in as the
 * support account "admin" of SolarTech, which sees every organization of the seed. One start serves
 * the tests, in their order. Runs under Xvfb.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OrgDialogsTest
{
	static final String SOLARTECH = "650000000000000000000001", NORTH = "650000000000000000000003";
	static SolarNetStandIn server;
	static CommandCenter cc;

	private static MsgOrganizationList.Organization org(String id, String name, String master)
	{
		MsgOrganizationList.Organization o = new MsgOrganizationList.Organization();
		o.id = id;
		o.name = name;
		o.masterOrgId = master;
		o.enabled = true;
		return o;
	}

	@Test
	@Order(1)
	void emptyAndDuplicateNamesAreRefused()
	{
		assertNotNull(SolarNetLoginDialog.problem("", "user", "secret"));
		assertNull(SolarNetLoginDialog.problem("Acme", "user", "secret"));

		AccountManagementPage accounts = new AccountManagementPage(null);
		MsgUserAccount alice = new MsgUserAccount();
		alice.username = "alice";
		MsgUserList users = new MsgUserList();
		users.users = new MsgUserAccount[] {alice};
		accounts.userList(users);
		assertNotNull(accounts.checkUsername(""));
		assertNotNull(accounts.checkUsername("Alice"));
		assertNull(accounts.checkUsername("bob"));

		OrganizationManagementPage organizations = new OrganizationManagementPage(null);
		MsgOrganizationList list = new MsgOrganizationList();
		list.organizations = new MsgOrganizationList.Organization[] {org("1", "Acme", null)};
		organizations.organizationsList(list);
		assertNotNull(organizations.checkName("", null));
		assertNotNull(organizations.checkName("acme", null));
		assertNull(organizations.checkName("Acme", list.organizations[0]));
		assertEquals("1", organizations.getOrganizationId("Acme"));
	}

	@Test
	@Order(2)
	void legacyJobsitesGiveWayToSubOrganizationsOnceConverted()
	{
		CommandCenter.currentSolarNetOrganizationID = "root";
		JobsiteStructureBuilder builder = new JobsiteStructureBuilder();
		MsgOrganizationList orgs = new MsgOrganizationList();
		orgs.organizations = new MsgOrganizationList.Organization[] {org("root", "Acme", null)};
		builder.handleMessage(orgs);
		MsgJobsiteList legacy = new MsgJobsiteList();
		MsgJobsiteList.JobsiteMsg site = new MsgJobsiteList.JobsiteMsg();
		site.title = "North Bridge";
		legacy.jobsites = new MsgJobsiteList.JobsiteMsg[] {site};
		builder.handleMessage(legacy);
		assertTrue(builder.isLegacyJobsite());
		assertEquals("North Bridge", builder.getLegacyJobsites().get(0).title);

		// After the conversion SolarNet lists the jobsite as a sub-organization of the root.
		orgs.organizations = new MsgOrganizationList.Organization[] {org("root", "Acme", null), org("j1", "North Bridge", "root"), org("x", "Other", "elsewhere")};
		builder.handleMessage(orgs);
		assertFalse(builder.isLegacyJobsite());
		JobsiteNode root = builder.getRoot();
		assertEquals("Acme", root.name);
		assertEquals(1, root.children.size());
		JobsiteNode child = root.children.get(0);
		assertEquals("North Bridge", child.name);
		assertTrue(child.isSubOrg);
		assertSame(root, child.parent);
	}

	@Test
	@Order(3)
	void unitsExportToTextWithoutDeletedOnes(@TempDir Path dir) throws Exception
	{
		UnitData b = new UnitData("Sign B", "solarnet", "", "", "Exit 4");
		b.assetType = 2;
		UnitData a = new UnitData("Sign A", "solarnet", "", "", "Main St");
		UnitData gone = new UnitData("Old", "solarnet", "", "", "");
		gone.deleted = true;
		String[][] rows = OrganizationExportDataDialog.rows(Arrays.asList(b, a, gone));
		assertEquals(3, rows.length);
		assertArrayEquals(OrganizationExportDataDialog.HEADER, rows[0]);
		assertEquals("Sign A", rows[1][0]);
		assertEquals("Arrow Board", rows[2][2]);

		File file = dir.resolve("units.csv").toFile();
		new CsvExporter().export(file, rows);
		assertTrue(Files.readAllLines(file.toPath()).get(2).startsWith("\"Sign B\""));
	}

	// ---- the jobs, against the SolarNet stand-in (the server-free tests above run first: they change Command Center's statics) ----

	@AfterAll
	static void stop()
	{
		if (server != null) server.stop();
	}

	@Test
	@Order(10)
	void aWrongPasswordIsRefusedWithTheServersExplanation() throws Exception
	{
		logIn("wrong");
		Window alert = shown("Unknown organization or user name, or wrong password.");
		onEdt(() -> button(alert, "OK").doClick());
	}

	@Test
	@Order(11)
	void theLoginDialogLogsIn() throws Exception
	{
		logIn("admin-pass");
		assertEquals("admin", loggedIn().solarnetAccount.username);
		assertEquals(SOLARTECH, CommandCenter.currentSolarNetOrganizationID);
	}

	@Test
	@Order(20)
	void myAccountChangesTheAccountsDetails() throws Exception
	{
		in("SolarTech", null);
		menu("My Account...");
		JDialog d = dialog(TR.get("My Account"));
		onEdt(() -> {
			fields(d).get(0).setText("Sam Support");
			button(d, TR.get("OK")).doClick();
		});
		onEdt(() -> {}); // the menu's action has sent the change once the dialog is gone
		cc.requestSolarnetAccounts();
		waitFor("the new name", () -> Arrays.stream(cc.accountsPage.getUserList().users).anyMatch(a -> "Sam Support".equals(a.fullName)));
	}

	@Test
	@Order(21)
	void theAccountsPageListsCreatesAndDeletesAUser() throws Exception
	{
		in("SolarTech", null);
		AccountManagementPage page = cc.accountsPage;
		JTable table = find(page, JTable.class, t -> true);
		waitFor("admin listed", () -> column(table, 0).equals(List.of("admin")));
		SwingUtilities.invokeLater(() -> button(page, TR.get("New User...")).doClick());
		JDialog d = dialog(TR.get("New User"));
		onEdt(() -> {
			List<JTextField> f = fields(d);
			f.get(0).setText("olga");
			f.get(1).setText("Olga Kim");
			f.get(3).setText("olga-pass");
			button(d, "OK").doClick();
		});
		waitFor("olga listed", () -> column(table, 0).contains("olga"));
		onEdt(() -> {
			int row = column(table, 0).indexOf("olga");
			table.setRowSelectionInterval(row, row);
		});
		SwingUtilities.invokeLater(() -> button(page, TR.get("Delete User")).doClick());
		waitFor("the confirmation", () -> click(w -> true, b -> "Yes".equals(b.getText())));
		waitFor("olga gone", () -> column(table, 0).equals(List.of("admin")));
	}

	@Test
	@Order(22)
	void theOrganizationsPageListsAndCreatesAnOrganization() throws Exception
	{
		in("SolarTech", null);
		OrganizationManagementPage page = cc.organizationsPage;
		JTable table = find(page, JTable.class, t -> true);
		waitFor("the organizations", () -> column(table, 0).containsAll(List.of("SolarTech", "Acme Roads", "Acme Roads North", "Harbor Works")));
		SwingUtilities.invokeLater(() -> button(page, TR.get("New Organization...")).doClick());
		Window w = shown(TR.get("Name of the new organization:"));
		onEdt(() -> {
			fields(w).get(0).setText("Lakeside Paving");
			button(w, "OK").doClick();
		});
		waitFor("Lakeside Paving listed", () -> column(table, 0).contains("Lakeside Paving"));
	}

	@Test
	@Order(24)
	void theDebugLogsListTheConnectionsAndShowOnesLog() throws Exception
	{
		loggedIn();
		menu("Debug Logs...");
		JDialog d = dialog("Debug Log Viewer");
		JList<?> list = find(d, JList.class, l -> true);
		waitFor("admin's connection", () -> edt(() -> IntStream.range(0, list.getModel().getSize())
				.anyMatch(i -> "admin".equals(((MsgDebugLog.LogDescription)list.getModel().getElementAt(i)).username))));
		onEdt(() -> list.setSelectedIndex(items(list).stream().map(o -> ((MsgDebugLog.LogDescription)o).username).collect(Collectors.toList()).indexOf("admin")));
		waitFor("its log", () -> !findAll(d, JTextArea.class, a -> String.valueOf(a.getText()).contains("CC3000")).isEmpty());
		onEdt(() -> button(d, TR.get("Done")).doClick());
	}

	@Test
	@Order(25)
	void theLogLevelsAreShownAndSet() throws Exception
	{
		loggedIn();
		menu("Set Log Levels");
		JDialog d = dialog(TR.get("Set Log Levels"));
		onEdt(() -> {
			fields(d).get(0).setText("ORG_DIALOGS_PROBE");
			find(d, JComboBox.class, c -> true).setSelectedItem("DEBUG");
			button(d, TR.get("Set")).doClick();
		});
		JTable table = find(d, JTable.class, t -> true);
		waitFor("the new level", () -> column(table, 0).contains("ORG_DIALOGS_PROBE")
				&& "DEBUG".equals(edt(() -> table.getValueAt(column(table, 0).indexOf("ORG_DIALOGS_PROBE"), 1))));
		assertEquals(Log.LEVEL_DEBUG, Log.getLogLevel("ORG_DIALOGS_PROBE"), "the server's level (the stand-in runs in this process)");
		onEdt(() -> button(d, TR.get("Close")).doClick());
	}

	@Test
	@Order(26)
	void theBadBatteryReportNamesTheLowUnitOnly() throws Exception
	{
		loggedIn();
		menu("Bad Battery Report");
		Window report = window(x -> x instanceof BadBatteryReportDialog);
		assertEquals(List.of("AB-12"), column(find((Container)report, JTable.class, t -> true), 1));
		onEdt(report::dispose);
	}

	@Test
	@Order(27)
	void theSoftwareVersionReportListsTheUnitsBehindTheChosenVersion() throws Exception
	{
		loggedIn();
		menu("Software Version Report");
		Window w = shown("Find units whose software version is before:");
		onEdt(() -> {
			find(w, JComboBox.class, c -> true).setSelectedItem("3.3.1");
			find(w, JCheckBox.class, c -> true).setSelected(true);
			button(w, "OK").doClick();
		});
		Window report = window(x -> x instanceof SoftwareVersionReportDialog);
		List<Object> names = column(find((Container)report, JTable.class, t -> true), 2);
		assertTrue(names.containsAll(List.of("MB-101", "RST-7", "MB-201", "MB-501")), names::toString);
		assertFalse(names.contains("SLT-3"));
		onEdt(report::dispose);
	}

	@Test
	@Order(28)
	void theUnitTimeReportShowsTheClocksOfTheOrganizationsUnits() throws Exception
	{
		in("Acme Roads", "MB-101");
		StandInUnit.get("652000000000000000000002").setConnected(false); // RST-7
		menu("Organization Unit Time Report");
		Window w = window(TR.get("Organization Unit Time Report"));
		List<String> lines = edt(() -> find((Container)w, JTextArea.class, a -> true).getText()).lines().collect(Collectors.toList());
		StandInUnit.get("652000000000000000000002").setConnected(true);
		assertTrue(lines.get(0).startsWith("Unit times of Acme Roads"), lines::toString);
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("MB-101\t") && l.endsWith(" UTC\t+0 s")), lines::toString);
		assertTrue(lines.contains("RST-7\tnot connected"), lines::toString);
		assertFalse(lines.stream().anyMatch(l -> l.startsWith("CAM-4")), "a camera is not a SolarNet unit");
		onEdt(w::dispose);
	}

	@Test
	@Order(29)
	void closingTheOrganizationSettingsWithItsCloseBoxSendsNothing() throws Exception
	{
		in("Acme Roads", "MB-101");
		waitFor("the settings", () -> cc.organizationSettings != null && cc.organizationSettings.contactInfo != null);
		menu("Organization Settings...");
		JDialog d = dialog(TR.get("Organization Settings"));
		onEdt(() -> {
			find(d, JTextField.class, f -> "555-0100".equals(f.getText())).setText("555-0177");
			d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
		});
		onEdt(() -> {}); // the dialog would have sent the settings once it is gone
		MsgOrganizationSettings before = cc.organizationSettings, query = new MsgOrganizationSettings();
		query.query = true;
		CommandCenter.sendControlMessage(query);
		waitFor("the stored settings", () -> cc.organizationSettings != before);
		assertEquals("555-0100", cc.organizationSettings.contactInfo.phoneNumber);
	}

	@Test
	@Order(30)
	void theOrganizationSettingsAreReadAndCommitted() throws Exception
	{
		in("Acme Roads", "MB-101");
		waitFor("the settings", () -> cc.organizationSettings != null && cc.organizationSettings.contactInfo != null);
		menu("Organization Settings...");
		JDialog d = dialog(TR.get("Organization Settings"));
		onEdt(() -> {
			find(d, JTextField.class, f -> "555-0100".equals(f.getText())).setText("555-0199");
			button(d, TR.get("Save")).doClick();
		});
		onEdt(() -> {}); // the dialog has sent the settings once it is gone
		// asked for again, as Command Center asks after switching organizations
		MsgOrganizationSettings query = new MsgOrganizationSettings();
		query.query = true;
		CommandCenter.sendControlMessage(query);
		waitFor("the committed settings", () -> "555-0199".equals(cc.organizationSettings.contactInfo.phoneNumber));
	}

	@Test
	@Order(31)
	void theLibraryDisplayPanelsFontFamilyIsChosen() throws Exception
	{
		in("Acme Roads", "MB-101");
		menu("Library Display Panel...");
		JDialog d = dialog(TR.get("Library Display Panel"));
		JComboBox<?> families = find(d, JComboBox.class, c -> true);
		waitFor("the families", () -> edt(() -> families.getItemCount() == 2 && "Standard".equals(families.getSelectedItem())));
		onEdt(() -> {
			families.setSelectedItem("Narrow");
			button(d, TR.get("OK")).doClick();
			families.removeAllItems(); // what the server answers next is shown
		});
		menu("Library Display Panel...");
		waitFor("the chosen family", () -> edt(() -> families.getItemCount() == 2 && "Narrow".equals(families.getSelectedItem())));
		onEdt(() -> button(d, TR.get("Cancel")).doClick());
	}

	@Test
	@Order(32)
	void theUnitsAreExportedToText(@TempDir Path dir) throws Exception
	{
		in("Acme Roads", "MB-101");
		menu("Export Units to Text...");
		List<String> lines = export(dir.resolve("units.csv"), "MB-101");
		assertTrue(lines.get(0).contains("SolarComm ID"));
		assertTrue(lines.stream().anyMatch(l -> l.contains("RST-7") && l.contains("SC10107")));
	}

	@Test
	@Order(33)
	void theCellServiceReportListsTheUnitsModems(@TempDir Path dir) throws Exception
	{
		in("Acme Roads", "MB-101");
		menu("Unit Cell Service Report");
		List<String> lines = export(dir.resolve("cells.csv"), "MB-101");
		assertTrue(lines.get(0).contains("MEID"));
		assertTrue(lines.stream().anyMatch(l -> l.contains("MB-101") && l.contains("A1000010101")));
	}

	@Test
	@Order(34)
	void theLogsShowTheOrganizationsLog() throws Exception
	{
		in("Acme Roads", "MB-101");
		menu("Logs...");
		JDialog d = dialog(TR.get("Solar Net Logs"));
		waitFor("the log", () -> !findAll(d, JTextArea.class, a -> String.valueOf(a.getText()).contains("Set message on MB-101")).isEmpty());
		onEdt(() -> button(d, TR.get("OK")).doClick());
	}

	@Test
	@Order(35)
	void findUnitInOrganizationFindsAJobsitesUnitAndGoesThere() throws Exception
	{
		in("Acme Roads", "MB-101");
		menu("Find Unit In Organization...");
		JDialog d = dialog(TR.get("Find Unit In Organization"));
		JList<?> results = find(d, JList.class, l -> true);
		onEdt(() -> {
			fields(d).get(0).setText("MB-2");
			button(d, TR.get("Find")).doClick();
		});
		waitFor("MB-201", () -> items(results).equals(List.of("MB-201 => Acme Roads North.MB-201 (active)")));
		onEdt(() -> {
			results.setSelectedIndex(0);
			button(d, TR.get("Go to Organization")).doClick();
		});
		waitFor("Acme Roads North", () -> NORTH.equals(CommandCenter.currentSolarNetOrganizationID));
	}

	@Test
	@Order(36)
	void theJobsitesPageListsTheJobsitesAndCreatesOne() throws Exception
	{
		in("Acme Roads", "MB-101");
		JList<?> list = jobsites();
		waitFor("the jobsites with their units", () -> names(list).equals(List.of("Acme Roads North", "Acme Roads South"))
				&& node(list, "Acme Roads North").powerUnitsBySolarnetId.size() == 1);
		SwingUtilities.invokeLater(() -> button(cc.jobsiteManagementPage, TR.get("New Jobsite...")).doClick());
		Window editor = window(TR.get("Jobsite Editor"));
		Window billing = shown(TR.get("Creating a new jobsite will affect billing."));
		onEdt(() -> {
			button(billing, "OK").doClick();
			find(editor, JTextArea.class, a -> true).setText("Acme Roads East");
			button(editor, TR.get("OK")).doClick();
		});
		waitFor("the new jobsite", () -> names(list).contains("Acme Roads East"));
	}

	@Test
	@Order(37)
	void theJobsiteEditorMovesAUnitIntoAJobsite() throws Exception
	{
		in("Acme Roads", "AB-12");
		JList<?> list = jobsites();
		waitFor("North", () -> names(list).contains("Acme Roads North"));
		onEdt(() -> {
			list.setSelectedIndex(names(list).indexOf("Acme Roads North"));
			button(cc.jobsiteManagementPage, TR.get("Edit Jobsite...")).doClick();
		});
		Window editor = window(TR.get("Jobsite Editor"));
		AbstractButton addArrowBoard = findAll(editor, AbstractButton.class, b -> "+".equals(b.getText())).get(1);
		SwingUtilities.invokeLater(addArrowBoard::doClick);
		Window choose = window(w -> w instanceof ListDialogWithTypeModel);
		onEdt(() -> {
			JList<?> units = find((Container)choose, JList.class, l -> true);
			units.setSelectedIndex(items(units).stream().map(String::valueOf).collect(Collectors.toList()).indexOf("AB-12"));
			button(choose, "Add").doClick();
		});
		onEdt(() -> button(editor, TR.get("OK")).doClick());
		waitFor("AB-12 in North", () -> node(list, "Acme Roads North").powerUnitsBySolarnetId.values().stream().anyMatch(u -> "AB-12".equals(u.getUnitName()))
				&& CommandCenter.getAssets().values().stream().noneMatch(u -> "AB-12".equals(u.getUnitName())));
	}

	@Test
	@Order(40)
	void thePerformanceReportShowsTheUnitsEmptyHistories(@TempDir Path dir) throws Exception
	{
		in("Harbor Works", "HW-MB-1");
		waitFor("the legacy jobsites", () -> cc.legacyJobsitesPage != null && cc.legacyJobsitesPage.getJobsites().size() == 2);
		menu("Performance Report");
		JDialog d = dialog(TR.get("Performance Report"));
		SwingUtilities.invokeLater(() -> button(d, TR.get("Confirm Settings")).doClick());
		List<String> lines = export(dir.resolve("performance.csv"), "HW-AB-1", "HW-MB-1", "HW-MB-2", "No connection data available",
				"No display history for given range");
		assertTrue(lines.get(1).contains("Display History"), lines::toString);
		onEdt(d::dispose);
	}

	@Test
	@Order(41)
	void theLegacyJobsitesAreConvertedToJobsites() throws Exception
	{
		in("Harbor Works", "HW-MB-1");
		waitFor("the legacy jobsites", () -> cc.legacyJobsitesPage != null && cc.legacyJobsitesPage.getJobsites().size() == 2);
		JList<?> legacy = find(cc.legacyJobsitesPage, JList.class, l -> true);
		waitFor("the legacy jobsites page", () -> items(legacy).equals(List.of("Pier 9", "Dock Road")));
		// Command Center has a menu item for this only when the file "hasconvertoldjobsitemenuitem" is in its working folder.
		onEdt(cc::convertJobsites);
		Window w = window(TR.get("Convert Legacy Jobsites"));
		JTextArea console = find((Container)w, JTextArea.class, a -> true);
		waitFor("the conversion", () -> edt(console::getText).contains("Done."));
		assertTrue(console.getText().contains("moved HW-MB-1 Radar"), console.getText());
		onEdt(() -> button(w, TR.get("Close")).doClick());
		waitFor("the new jobsites", () -> cc.legacyJobsitesPage == null && cc.jobsiteManagementPage != null
				&& names(jobsites()).equals(List.of("Dock Road", "Pier 9")));
		waitFor("Pier 9's units and sensor", () -> node(jobsites(), "Pier 9").powerUnitsBySolarnetId.size() == 2
				&& node(jobsites(), "Pier 9").itsSensors.size() == 1);
	}

	@Test
	@Order(42)
	void theJobsiteEditorMovesASensorOutOfAJobsite() throws Exception
	{
		in("Harbor Works", null);
		JList<?> list = jobsites();
		waitFor("Pier 9's sensor", () -> names(list).contains("Pier 9") && node(list, "Pier 9").itsSensors.size() == 1);
		onEdt(() -> {
			list.setSelectedIndex(names(list).indexOf("Pier 9"));
			button(cc.jobsiteManagementPage, TR.get("Edit Jobsite...")).doClick();
		});
		Window editor = window(TR.get("Jobsite Editor"));
		onEdt(() -> {
			List<AbstractButton> remove = findAll(editor, AbstractButton.class, b -> "X".equals(b.getText()));
			remove.get(remove.size() - 1).doClick(); // the sensors come last
			button(editor, TR.get("OK")).doClick();
		});
		waitFor("the sensor back in Harbor Works", () -> node(list, "Pier 9").itsSensors.isEmpty()
				&& node(list, "Pier 9").parent.itsSensors.containsKey("652000000000000000000031"));
	}

	// ---- helpers ----

	/** Starts the stand-in, a thread that agrees to terms and acknowledges release notes, and Command Center, which asks for its login. */
	static void start() throws Exception
	{
		if (server != null) return;
		server = new SolarNetStandIn(new File("stubs/solarnet-data/seed.json"), new File("stubs/solarnet-data/updates"));
		server.start(2006, 2013, freePort());
		agreeToTermsAndNotes();
		SmartZone.main(new String[] { "--server=127.0.0.1", "--temporary-login", "--i-have-the-power" });
	}

	/** Answers Command Center's login dialog as the support account with this password. */
	static void logIn(String password) throws Exception
	{
		start();
		JDialog d = dialog(TR.get("Log In to SolarNet"));
		onEdt(() -> {
			List<JTextField> f = fields(d);
			f.get(0).setText("SolarTech");
			f.get(1).setText("admin");
			f.get(2).setText(password);
			button(d, TR.get("Log In")).doClick();
		});
	}

	static CommandCenter loggedIn() throws Exception
	{
		if (server == null) logIn("admin-pass");
		waitFor("Command Center", () -> (cc = CommandCenter.getCommandCenter()) != null && cc.unitsLoadedLock.isFinished()
				&& CommandCenter.frame.isShowing() && cc.organizationsPage != null && cc.organizationsPage.getOrganizationList().length > 1);
		return cc;
	}

	/** Switches to the organization (unless there), then waits for its units (the named one among them). */
	static void in(String organization, String unit) throws Exception
	{
		String id = loggedIn().organizationsPage.getOrganizationId(organization);
		if (!id.equals(CommandCenter.currentSolarNetOrganizationID)) CommandCenter.switchToOrganizationName(organization);
		waitFor(organization, () -> id.equals(CommandCenter.currentSolarNetOrganizationID)
				&& (unit == null || CommandCenter.getAssets().values().stream().anyMatch(u -> unit.equals(u.getUnitName()))));
	}

	/** Chooses the item from Command Center's menus, as a user does. */
	static void menu(String text)
	{
		AbstractButton item = find(CommandCenter.frame.getJMenuBar(), AbstractButton.class, b -> TR.get(text).equals(b.getText()));
		SwingUtilities.invokeLater(item::doClick);
	}

	/** Answers the export dialog with this file, waits until it is written with the texts, and reads it. */
	static List<String> export(Path file, String... texts) throws Exception
	{
		Window d = window(w -> w instanceof ExportDataDialog);
		onEdt(() -> {
			fields(d).get(0).setText(file.toString());
			button(d, TR.get("OK")).doClick();
		});
		waitFor(file.toString(), () -> Files.exists(file) && Arrays.stream(texts).allMatch(Files.readString(file)::contains));
		return Files.readAllLines(file);
	}

	static JList<?> jobsites() throws Exception
	{
		waitFor("the Jobsites page", () -> cc.jobsiteManagementPage != null);
		return find(cc.jobsiteManagementPage, JList.class, l -> true);
	}

	static List<String> names(JList<?> jobsites) throws Exception
	{
		return items(jobsites).stream().map(j -> ((JobsiteNode)j).name).collect(Collectors.toList());
	}

	static JobsiteNode node(JList<?> jobsites, String name) throws Exception
	{
		return (JobsiteNode)items(jobsites).get(names(jobsites).indexOf(name));
	}

	static List<Object> items(JList<?> list) throws Exception
	{
		return edt(() -> IntStream.range(0, list.getModel().getSize()).mapToObj(i -> (Object)list.getModel().getElementAt(i)).collect(Collectors.toList()));
	}

	static List<Object> column(JTable table, int column) throws Exception
	{
		return edt(() -> IntStream.range(0, table.getRowCount()).mapToObj(r -> table.getValueAt(r, column)).collect(Collectors.toList()));
	}

	interface EdtTask { void run() throws Exception; }

	static void onEdt(EdtTask task) throws Exception
	{
		edt(() -> { task.run(); return null; });
	}

	static <T> T edt(Callable<T> task) throws Exception
	{
		if (SwingUtilities.isEventDispatchThread()) return task.call();
		Object[] result = new Object[2];
		SwingUtilities.invokeAndWait(() -> {
			try { result[0] = task.call(); } catch (Exception ex) { result[1] = ex; }
		});
		if (result[1] != null) throw (Exception)result[1];
		@SuppressWarnings("unchecked") T value = (T)result[0];
		return value;
	}

	static Window window(Predicate<Window> test) throws Exception
	{
		Window[] w = new Window[1];
		waitFor("a window", () -> {
			for (Window x : Window.getWindows())
				if (x.isShowing() && test.test(x)) w[0] = x;
			return w[0] != null;
		});
		return w[0];
	}

	static Window window(String title) throws Exception
	{
		return window(x -> x instanceof JDialog && title.equals(((JDialog)x).getTitle()) || x instanceof JFrame && title.equals(((JFrame)x).getTitle()));
	}

	static JDialog dialog(String title) throws Exception
	{
		return (JDialog)window(title);
	}

	/** A showing dialog with a label or text holding this text. */
	static Window shown(String text) throws Exception
	{
		return window(w -> w instanceof JDialog && !findAll(w, Component.class, c -> c instanceof JLabel && String.valueOf(((JLabel)c).getText()).contains(text)
				|| c instanceof JTextComponent && String.valueOf(((JTextComponent)c).getText()).contains(text)).isEmpty());
	}
}
