package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The Legacy Jobsites page of SmartZone: the organization's jobsites of the old kind, each a title
 * with the names of its units and sensors. Names that the organization no longer has are marked.
 */
public class JobsitesPage extends JPanel
{
	private static final long serialVersionUID = 1L;

	private List<MsgJobsiteList.JobsiteMsg> jobsites = new ArrayList<>();
	private Set<String> unitNames = new HashSet<>(), sensorNames = new HashSet<>();
	private final DefaultListModel<String> titles = new DefaultListModel<>();
	private final JList<String> list = new JList<>(titles);
	private final JTextArea details = new JTextArea();

	public JobsitesPage()
	{
		super(new BorderLayout());
		details.setEditable(false);
		list.addListSelectionListener((e) -> showDetails());
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), new JScrollPane(details)), BorderLayout.CENTER);
	}

	/** Shows these jobsites (on the event thread). */
	public void jobsites(List<MsgJobsiteList.JobsiteMsg> jobsites)
	{
		this.jobsites = new ArrayList<>(jobsites);
		titles.clear();
		for (MsgJobsiteList.JobsiteMsg j : jobsites)
			titles.addElement(j.title);
		showDetails();
	}

	/** The organization's ITS sensors (any thread). */
	public void sources(MsgItsDataSources msg)
	{
		Set<String> names = new HashSet<>();
		if (msg.sensors != null)
			for (MsgItsDataSources.ItsSensor s : msg.sensors) names.add(s.name);
		SwingUtilities.invokeLater(() -> {
			sensorNames = names;
			showDetails();
		});
	}

	/** The organization's units by SolarNet id (on the event thread). */
	public void sources(Map<String, PowerUnit> assets)
	{
		Set<String> names = new HashSet<>();
		for (PowerUnit u : assets.values())
			names.add(u.getUnitName());
		unitNames = names;
		showDetails();
	}

	public List<MsgJobsiteList.JobsiteMsg> getJobsites()
	{
		return jobsites;
	}

	public void clearJobsites()
	{
		jobsites(new ArrayList<>());
	}

	private void showDetails()
	{
		int i = list.getSelectedIndex();
		if (i < 0 || i >= jobsites.size())
		{
			details.setText("");
			return;
		}
		MsgJobsiteList.JobsiteMsg j = jobsites.get(i);
		StringBuilder sb = new StringBuilder(j.title).append('\n');
		if (j.description != null && !j.description.isEmpty()) sb.append(j.description).append('\n');
		sb.append(TR.get("Created:")).append(' ').append(new Date(j.dateCreated)).append('\n');
		group(sb, "Message Boards", j.messageBoards, unitNames);
		group(sb, "Arrow Boards", j.arrowBoards, unitNames);
		group(sb, "RSTs", j.rsts, unitNames);
		group(sb, "Cameras", j.cameras, unitNames);
		group(sb, "Sensors", j.sensors, sensorNames);
		details.setText(sb.toString());
		details.setCaretPosition(0);
	}

	private static void group(StringBuilder sb, String title, String[] names, Set<String> known)
	{
		sb.append('\n').append(TR.get(title)).append(":\n");
		if (names != null)
			for (String n : names)
				sb.append("    ").append(n).append(known.contains(n) ? "" : "  (" + TR.get("not in this organization") + ")").append('\n');
	}
}
