package com.seltanex.commandcenter;

import static org.junit.jupiter.api.Assertions.*;

import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;
import com.seltanex.util.CsvExporter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Log-in, organization, account and jobsite pages of Command Center, as far as they work without a server. */
class OrgDialogsTest
{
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
}
