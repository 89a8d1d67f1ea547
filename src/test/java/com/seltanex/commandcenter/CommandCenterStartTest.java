package com.seltanex.commandcenter;

import static com.seltanex.commandcenter.AssetPagesTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.seltanex.gui.TR;
import com.seltanex.smartzone.SmartZone;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.SolarNetStandIn;

/**
 * Command Center's start as its main runs it against the SolarNet stand-in (organization "Acme
 * Roads" with the sub-organizations "Acme Roads North" and "Acme Roads South"): a refused log-in
 * from the flags, the log-in dialog, and the organization switch of the Organization menu. Runs
 * under Xvfb.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandCenterStartTest
{
	static final String ACME = "650000000000000000000002", NORTH = "650000000000000000000003";
	static SolarNetStandIn server;

	@BeforeAll
	static void start() throws Exception
	{
		server = new SolarNetStandIn(new File("stubs/solarnet-data/seed.json"), new File("stubs/solarnet-data/updates"));
		server.start(2006, 2013, freePort());
		agreeToTermsAndNotes();
		CommandCenter.main(new String[] { "--server=127.0.0.1", "--login=Acme Roads:ann:wrong" });
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	@Test
	@Order(1)
	void aWrongPasswordIsRefusedAndTheDialogLogsIn() throws Exception
	{
		JDialog error = dialog(TR.get("Error"));
		assertTrue(find(error, JLabel.class, l -> l.getText() != null).getText().contains("wrong password"));
		onEdt(() -> button(error, "OK").doClick());

		JDialog login = dialog(TR.get("Log In to SolarNet"));
		assertEquals(List.of("Acme Roads", "ann"), List.of(fields(login).get(0).getText(), fields(login).get(1).getText()));
		onEdt(() -> {
			find(login, JPasswordField.class, f -> true).setText("ann-pass");
			button(login, TR.get("Log In")).doClick();
		});
		waitFor("the logged-in window", () -> CommandCenter.getCommandCenter() != null && CommandCenter.getCommandCenter().unitsLoadedLock.isFinished()
				&& CommandCenter.frame.isShowing());
		CommandCenter cc = CommandCenter.getCommandCenter();
		assertEquals("Command Center [Acme Roads:ann]", CommandCenter.frame.getTitle());
		assertEquals("ann", cc.solarnetAccount.username);
		assertEquals(List.of("MB-101"), shown(cc.powerManagementPage));
	}

	@Test
	@Order(2)
	void theOrganizationMenuSwitchesToASubOrganizationAndRefillsThePages() throws Exception
	{
		CommandCenter cc = CommandCenter.getCommandCenter();
		waitFor("the sub-organizations", () -> switchItems().contains("-> | Acme Roads North"));
		long clicked = System.currentTimeMillis();
		onEdt(() -> switchItem("-> | Acme Roads North").doClick());

		waitFor("North's units", () -> shown(cc.powerManagementPage).equals(List.of("MB-201")) && shown(cc.rstManagementPage).isEmpty());
		assertTrue(System.currentTimeMillis() - clicked < 10000, "the window stood still while switching");
		assertEquals(NORTH, CommandCenter.currentSolarNetOrganizationID);
		assertEquals(ACME, CommandCenter.currentSolarNetMasterOrganizationID);
		assertEquals("Acme Roads North", SmartZone.currentSolarNetOrganizationName);
		waitFor("the menu of North", () -> switchItems().equals(List.of("<- | Acme Roads", "-> | Acme Roads South")));
	}

	static List<String> switchItems() throws Exception
	{
		List<String> items = new ArrayList<>();
		onEdt(() -> {
			for (Component c : switchMenu().getMenuComponents())
				if (c instanceof JMenuItem) items.add(((JMenuItem)c).getText());
		});
		return items;
	}

	static JMenuItem switchItem(String text)
	{
		for (Component c : switchMenu().getMenuComponents())
			if (c instanceof JMenuItem && text.equals(((JMenuItem)c).getText())) return (JMenuItem)c;
		return fail("no " + text);
	}

	static JMenu switchMenu()
	{
		return find(CommandCenter.frame.getJMenuBar(), JMenu.class, m -> "Switch to an organization or jobsite...".equals(m.getText()));
	}
}
