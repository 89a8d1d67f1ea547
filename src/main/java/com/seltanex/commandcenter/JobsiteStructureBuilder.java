package com.seltanex.commandcenter;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Builds the jobsite tree of the organization being viewed from what SolarNet sends: the
 * organization is the root and its sub-organizations are its jobsites, each with its units and ITS
 * sensors and sources. An organization without sub-organizations that still has jobsites of the
 * old kind (MsgJobsiteList) is a legacy jobsite organization. After each change the tree is handed
 * to Command Center (SmartZone only).
 */
public class JobsiteStructureBuilder
{
	private final Map<String, MsgOrganizationList.Organization> organizations = new HashMap<>();
	private final Map<String, Map<String, PowerUnit>> unitsByOrganization = new HashMap<>();
	private final Map<String, MsgItsDataSources> sourcesByOrganization = new HashMap<>();
	private List<MsgJobsiteList.JobsiteMsg> legacyJobsites = new ArrayList<>();
	private JobsiteNode root = new JobsiteNode();

	/**
	 * Takes an organization list, ITS data sources of an organization, or the legacy jobsite list of
	 * the organization being viewed. Unit lists are taken through handlePowerUnits once their units
	 * are made, so other messages change nothing.
	 */
	public synchronized void handleMessage(SolarNetControlMessage msg)
	{
		if (msg instanceof MsgOrganizationList)
		{
			organizations.clear();
			MsgOrganizationList.Organization[] list = ((MsgOrganizationList) msg).organizations;
			if (list != null)
				for (MsgOrganizationList.Organization o : list)
					organizations.put(o.id, o);
		}
		else if (msg instanceof MsgItsDataSources && ((MsgItsDataSources) msg).orgID != null && !((MsgItsDataSources) msg).query)
			sourcesByOrganization.put(((MsgItsDataSources) msg).orgID, (MsgItsDataSources) msg);
		else if (msg instanceof MsgJobsiteList && !((MsgJobsiteList) msg).query)
			legacyJobsites = ((MsgJobsiteList) msg).jobsites == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((MsgJobsiteList) msg).jobsites));
		else return;
		rebuild();
	}

	/** Takes the units of an organization, by SolarNet id. */
	public synchronized void handlePowerUnits(String organization, Map<String, PowerUnit> units)
	{
		unitsByOrganization.put(organization, new HashMap<>(units));
		rebuild();
	}

	public synchronized void clear()
	{
		organizations.clear();
		unitsByOrganization.clear();
		sourcesByOrganization.clear();
		legacyJobsites = new ArrayList<>();
		root = new JobsiteNode();
	}

	public synchronized boolean isLegacyJobsite()
	{
		return root.children.isEmpty() && !legacyJobsites.isEmpty();
	}

	public synchronized JobsiteNode getRoot()
	{
		return root;
	}

	public synchronized List<MsgJobsiteList.JobsiteMsg> getLegacyJobsites()
	{
		return new ArrayList<>(legacyJobsites);
	}

	private void rebuild()
	{
		String current = CommandCenter.currentSolarNetOrganizationID;
		if (current == null) return;
		JobsiteNode r = new JobsiteNode(organizations.get(current));
		if (r.org == null)
		{
			r.id = current;
			r.name = CommandCenter.currentSolarNetOrganizationName == null ? "" : CommandCenter.currentSolarNetOrganizationName;
			r.enabled = true;
		}
		fill(r);
		for (MsgOrganizationList.Organization o : organizations.values())
		{
			if (!current.equals(o.masterOrgId) || current.equals(o.id)) continue;
			JobsiteNode child = new JobsiteNode(o);
			child.parent = r;
			child.parentOrgId = current;
			child.isSubOrg = true;
			child.canReturnToParent = true;
			fill(child);
			r.children.add(child);
		}
		r.children.sort(Comparator.comparing((JobsiteNode n) -> n.name == null ? "" : n.name, String.CASE_INSENSITIVE_ORDER));
		root = r;

		CommandCenter cc = CommandCenter.getCommandCenter();
		if (CommandCenter.SMARTZONE && cc != null)
			SwingUtilities.invokeLater(() -> {
				if (cc.scenarioPage != null) cc.setJobsiteStructure(this);
			});
	}

	/** Puts the organization's units and ITS sensors and sources into the node and its asset lists. */
	private void fill(JobsiteNode node)
	{
		Map<String, PowerUnit> units = unitsByOrganization.get(node.id);
		if (units != null)
		{
			node.powerUnitsBySolarnetId.putAll(units);
			for (PowerUnit u : units.values())
			{
				List<JobsiteAssetListItem> list = u instanceof PowerUnitCamera ? node.cameras
						: u instanceof PowerUnitArrowBoard ? node.arrowBoards
						: u instanceof PowerUnitRadarSpeedTrailer || u instanceof PowerUnitSpeedLimitTrailer ? node.rsts
						: u instanceof PowerUnitMessageBoard ? node.messageBoards : null;
				if (list != null && !u.unitData.deleted) list.add(new JobsiteAssetListItem(u.unitData));
			}
		}
		MsgItsDataSources its = sourcesByOrganization.get(node.id);
		if (its != null)
		{
			if (its.sensors != null)
				for (MsgItsDataSources.ItsSensor s : its.sensors)
				{
					node.itsSensors.put(s.id, s);
					node.sensors.add(new JobsiteAssetListItem(s));
				}
			if (its.sources != null)
				for (MsgItsDataSources.ItsSource s : its.sources)
					node.itsSources.put(s.id, s);
		}
		for (List<JobsiteAssetListItem> l : Arrays.asList(node.sensors, node.messageBoards, node.arrowBoards, node.rsts, node.cameras))
			l.sort(Comparator.comparing((JobsiteAssetListItem i) -> i.name == null ? "" : i.name, String.CASE_INSENSITIVE_ORDER));
	}
}
