package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgGetOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.solarnet.messages.MsgCreateOrganization;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The Jobsites page of SmartZone: the jobsites (sub-organizations) of the organization being
 * viewed. New jobsites, changed titles and assets moved in or out of a jobsite are sent to SolarNet
 * as organization and unit changes; a deleted jobsite is a disabled sub-organization.
 */
public class JobsiteManagementPage extends JPanel
{
	private static final long serialVersionUID = 1L;
	private static final String LOG_ID = "JOBSITES";

	private JobsiteNode root;
	private final JLabel title = new JLabel(" ");
	private final DefaultListModel<JobsiteNode> jobsites = new DefaultListModel<>();
	private final JList<JobsiteNode> list = new JList<>(jobsites);

	public JobsiteManagementPage()
	{
		super(new BorderLayout());
		add(title, BorderLayout.NORTH);
		list.setCellRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus)
			{
				JobsiteNode j = (JobsiteNode) value;
				String text = String.format("%s  (%d %s, %d %s)%s", j.name, j.powerUnitsBySolarnetId.size(), TR.get("units"),
						j.itsSensors.size(), TR.get("sensors"), j.enabled ? "" : " - " + TR.get("deleted"));
				return super.getListCellRendererComponent(l, text, index, selected, focus);
			}
		});
		list.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2 && list.getSelectedValue() != null) edit(list.getSelectedValue());
			}
		});
		add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton create = new JButton(TR.get("New Jobsite...")), edit = new JButton(TR.get("Edit Jobsite...")),
				delete = new JButton(TR.get("Delete Jobsite")), go = new JButton(TR.get("Go to Jobsite"));
		create.addActionListener((e) -> edit(null));
		edit.addActionListener((e) -> { if (list.getSelectedValue() != null) edit(list.getSelectedValue()); });
		delete.addActionListener((e) -> delete(list.getSelectedValue()));
		go.addActionListener((e) -> { if (list.getSelectedValue() != null) CommandCenter.switchToOrganizationId(list.getSelectedValue().id); });
		buttons.add(create);
		buttons.add(edit);
		buttons.add(delete);
		buttons.add(go);
		add(buttons, BorderLayout.SOUTH);
	}

	/** Shows the jobsites of the given organization (on the event thread). */
	public void setJobsiteStructure(JobsiteNode root)
	{
		this.root = root;
		title.setText(TR.get("Jobsites of") + " " + root.name);
		jobsites.clear();
		for (JobsiteNode j : root.children)
			jobsites.addElement(j);
	}

	public void clearJobsites()
	{
		root = null;
		title.setText(" ");
		jobsites.clear();
	}

	/** Whether the asset is free to be put in a jobsite: no jobsite has it yet. */
	public boolean checkAssetAvailability(JobsiteAssetListItem item)
	{
		if (root != null)
			for (JobsiteNode j : root.children)
				for (List<JobsiteAssetListItem> l : List.of(j.sensors, j.messageBoards, j.arrowBoards, j.rsts, j.cameras))
					if (l.contains(item)) return false;
		return true;
	}

	public void showError(String s)
	{
		SwingUtilities.invokeLater(new ScenarioPage.AlertPopup(s, JOptionPane.ERROR_MESSAGE));
	}

	/** Opens the editor on the jobsite, or on a new one when null; the assets offered are those of the organization itself. */
	private void edit(JobsiteNode jobsite)
	{
		if (root == null) return;
		JobsiteNode j = jobsite;
		if (j == null)
		{
			j = new JobsiteNode();
			j.parent = root;
			j.parentOrgId = root.id;
			j.isSubOrg = true;
			j.canReturnToParent = true;
			j.name = "";
		}
		JobsiteManagementEditorWindow editor = new JobsiteManagementEditorWindow(items(root.sensors), items(root.messageBoards),
				items(root.arrowBoards), items(root.rsts), items(root.cameras), j, this::save, this);
		if (jobsite == null) editor.showInfo(TR.get("Creating a new jobsite will affect billing."));
	}

	private static JobsiteAssetListItem[] items(List<JobsiteAssetListItem> l)
	{
		return l.toArray(new JobsiteAssetListItem[0]);
	}

	/** Sends what the editor changed, then asks for the new organization, unit and sensor lists. */
	private void save(JobsiteNode j)
	{
		if (j.id == null)
		{
			MsgCreateOrganization m = new MsgCreateOrganization();
			m.name = j.name;
			m.comment = "";
			m.enabled = true;
			m.smartzoneEnabled = true;
			m.masterOrganizationId = j.parentOrgId;
			send(m);
		}
		else
		{
			if (j.org != null && !j.name.equals(j.org.name)) send(organization(j.org, j.name, j.org.enabled));
			for (JobsiteAssetListItem a : j.addedAssets)
				move(a, j.id);
			for (JobsiteAssetListItem a : j.deletedAssets)
				move(a, j.parentOrgId);
		}
		refresh();
	}

	private void delete(JobsiteNode j)
	{
		if (j == null || j.org == null || !j.enabled) return;
		if (JOptionPane.showConfirmDialog(this, TR.get("Delete the jobsite") + " " + j.name + "?", TR.get("Delete Jobsite"),
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
		send(organization(j.org, j.name, false));
		refresh();
	}

	private static MsgCreateOrganization organization(MsgOrganizationList.Organization o, String name, boolean enabled)
	{
		MsgCreateOrganization m = new MsgCreateOrganization();
		m.id = o.id;
		m.name = name;
		m.comment = o.comment;
		m.enabled = enabled;
		m.enterprise = o.enterprise;
		m.ntcip = o.ntcip;
		m.smartzoneEnabled = o.smartzone;
		m.masterOrganizationId = o.masterOrgId;
		m.smartzonePlan = o.smartzonePlan;
		return m;
	}

	/** Puts a unit or sensor into the organization with the given id. */
	private void move(JobsiteAssetListItem a, String organization)
	{
		if (a.unitData != null)
		{
			UnitData ud = new UnitData(a.unitData);
			ud.solarnetOrganization = organization;
			CommandCenter.getCommandCenter().updateUnit(ud);
		}
		else
		{
			MsgItsDataSources m = new MsgItsDataSources();
			m.orgID = organization;
			m.sensorReassignList = new String[] {a.sensor.id};
			send(m);
		}
	}

	private void refresh()
	{
		MsgItsDataSources sources = new MsgItsDataSources();
		sources.query = true;
		send(new MsgGetOrganizationList());
		send(new MsgGetUnitList());
		send(sources);
	}

	private static void send(SolarNetControlMessage m)
	{
		try
		{
			CommandCenter.sendControlMessage(m);
		}
		catch (IOException ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
}
