package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * The Organizations page: every organization the account can see, with its unit counts. New
 * organizations and edited names, comments and enabled flags are sent to SolarNet at once, which
 * answers with the new organization list. Also the lookup of organization names and ids for the
 * rest of Command Center.
 */
public class OrganizationManagementPage extends JPanel
{
	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = {"Name", "Comment", "Enabled", "SmartZone", "Master Organization", "Units", "Active", "Connected"};

	private final CommandCenter commandCenter;
	private volatile MsgOrganizationList.Organization[] organizations = new MsgOrganizationList.Organization[0];
	private MsgOrganizationList.Organization[] shown = organizations;
	private final Model model = new Model();
	private final JTable table = new JTable(model);

	public OrganizationManagementPage(CommandCenter commandCenter)
	{
		super(new BorderLayout());
		this.commandCenter = commandCenter;
		table.setAutoCreateRowSorter(true);
		add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton create = new JButton(TR.get("New Organization...")), go = new JButton(TR.get("Switch to Organization")),
				refresh = new JButton(TR.get("Refresh"));
		create.addActionListener((e) -> createOrganization());
		go.addActionListener((e) -> {
			int row = table.getSelectedRow();
			if (row >= 0) CommandCenter.switchToOrganizationId(shown[table.convertRowIndexToModel(row)].id);
		});
		refresh.addActionListener((e) -> commandCenter.requestSolarnetOrganizations());
		buttons.add(create);
		buttons.add(go);
		buttons.add(refresh);
		add(buttons, BorderLayout.SOUTH);
	}

	/** Takes a new organization list from SolarNet (any thread). */
	public void organizationsList(MsgOrganizationList msg)
	{
		MsgOrganizationList.Organization[] list = msg.organizations == null ? new MsgOrganizationList.Organization[0] : msg.organizations.clone();
		Arrays.sort(list);
		organizations = list;
		SwingUtilities.invokeLater(() -> {
			shown = list;
			model.fireTableDataChanged();
		});
	}

	public MsgOrganizationList.Organization[] getOrganizationList()
	{
		return organizations;
	}

	public String getOrganizationName(String id)
	{
		for (MsgOrganizationList.Organization o : organizations)
			if (Objects.equals(o.id, id)) return o.name;
		return null;
	}

	public String getOrganizationId(String name)
	{
		for (MsgOrganizationList.Organization o : organizations)
			if (Objects.equals(o.name, name)) return o.id;
		return null;
	}

	/** The id of the master organization of the named organization (null if it has none). */
	public String getMasterOrganizationId(String name)
	{
		for (MsgOrganizationList.Organization o : organizations)
			if (Objects.equals(o.name, name)) return o.masterOrgId;
		return null;
	}

	/** Why an organization can't be given this name, or null when it can. */
	String checkName(String name, MsgOrganizationList.Organization self)
	{
		if (name.isEmpty()) return TR.get("Please enter a name for the organization.");
		for (MsgOrganizationList.Organization o : organizations)
			if (o != self && name.equalsIgnoreCase(o.name)) return TR.get("There is already an organization named") + " " + name + ".";
		return null;
	}

	private void createOrganization()
	{
		String name = "";
		while ((name = JOptionPane.showInputDialog(this, TR.get("Name of the new organization:"), name)) != null)
		{
			name = name.trim();
			String problem = checkName(name, null);
			if (problem == null)
			{
				MsgOrganizationList.Organization o = new MsgOrganizationList.Organization();
				o.name = name;
				o.comment = "";
				o.enabled = true;
				send(o);
				return;
			}
			CommandCenter.alert(problem);
		}
	}

	private void send(MsgOrganizationList.Organization o)
	{
		commandCenter.updateOrganizations(new HashSet<>(Arrays.asList(o)));
	}

	private class Model extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount()
		{
			return shown.length;
		}

		@Override
		public int getColumnCount()
		{
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return TR.get(COLUMNS[column]);
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			return column == 2 || column == 3 ? Boolean.class : column > 4 ? Integer.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			return column < 3;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			MsgOrganizationList.Organization o = shown[row];
			switch (column)
			{
			case 0: return o.name;
			case 1: return o.comment;
			case 2: return o.enabled;
			case 3: return o.smartzone;
			case 4: return o.masterOrgId == null ? "" : getOrganizationName(o.masterOrgId);
			case 5: return o.unitCount;
			case 6: return o.activeUnitCount;
			default: return o.connectedUnitCount;
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			MsgOrganizationList.Organization o = shown[row];
			if (column == 0)
			{
				String problem = checkName(((String) value).trim(), o);
				if (problem != null)
				{
					CommandCenter.alert(problem);
					return;
				}
				o.name = ((String) value).trim();
			}
			else if (column == 1) o.comment = (String) value;
			else o.enabled = (Boolean) value;
			send(o);
		}
	}
}
