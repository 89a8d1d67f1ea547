package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * The Accounts page: the users of the current organization, with their permissions. Every change
 * (a new user, a deletion, an edited cell) is sent to SolarNet at once, which answers with the
 * new user list.
 */
public class AccountManagementPage extends JPanel
{
	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = {"Username", "Full Name", "E-mail", "Enabled", "Create Messages",
			"Schedule Messages", "Configure Units", "Manage Accounts"};

	private final CommandCenter commandCenter;
	private volatile MsgUserList userList = new MsgUserList();
	private List<MsgUserAccount> shown = new ArrayList<>();
	private final Model model = new Model();
	private final JTable table = new JTable(model);

	public AccountManagementPage(CommandCenter commandCenter)
	{
		super(new BorderLayout());
		this.commandCenter = commandCenter;
		userList.users = MsgUserAccount.NULL_ARRAY;
		add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton create = new JButton(TR.get("New User...")), delete = new JButton(TR.get("Delete User")), refresh = new JButton(TR.get("Refresh"));
		create.addActionListener((e) -> createUser());
		delete.addActionListener((e) -> deleteUser());
		refresh.addActionListener((e) -> commandCenter.requestSolarnetAccounts());
		buttons.add(create);
		buttons.add(delete);
		buttons.add(refresh);
		add(buttons, BorderLayout.SOUTH);
	}

	/** Takes a new user list from SolarNet (any thread). Deleted accounts are not shown. */
	public void userList(MsgUserList msg)
	{
		if (msg.users == null) msg.users = MsgUserAccount.NULL_ARRAY;
		userList = msg;
		List<MsgUserAccount> list = new ArrayList<>();
		for (MsgUserAccount a : msg.users)
			if (!a.deleted) list.add(a);
		Collections.sort(list);
		SwingUtilities.invokeLater(() -> {
			shown = list;
			model.fireTableDataChanged();
		});
	}

	public MsgUserList getUserList()
	{
		return userList;
	}

	/** Why a new user can't have this name, or null when it can. */
	String checkUsername(String name)
	{
		if (name.isEmpty()) return TR.get("Please enter a username.");
		for (MsgUserAccount a : userList.users)
			if (!a.deleted && name.equalsIgnoreCase(a.username)) return TR.get("There is already a user named") + " " + name + ".";
		return null;
	}

	private void createUser()
	{
		JTextField username = new JTextField(), fullName = new JTextField(), email = new JTextField();
		JPasswordField password = new JPasswordField();
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
		form.add(new JLabel(TR.get("Username:")));
		form.add(username);
		form.add(new JLabel(TR.get("Full Name:")));
		form.add(fullName);
		form.add(new JLabel(TR.get("E-mail:")));
		form.add(email);
		form.add(new JLabel(TR.get("Password:")));
		form.add(password);
		while (JOptionPane.showConfirmDialog(this, form, TR.get("New User"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
		{
			String problem = checkUsername(username.getText().trim());
			if (problem == null && password.getPassword().length == 0) problem = TR.get("Please enter a password.");
			if (problem != null)
			{
				CommandCenter.alert(problem);
				continue;
			}
			MsgUserAccount a = new MsgUserAccount();
			a.username = username.getText().trim();
			a.fullName = fullName.getText().trim();
			a.email = email.getText().trim();
			a.password = new String(password.getPassword());
			a.enabled = true;
			send(a);
			return;
		}
	}

	private void deleteUser()
	{
		int row = table.getSelectedRow();
		if (row < 0) return;
		MsgUserAccount a = shown.get(table.convertRowIndexToModel(row));
		if (JOptionPane.showConfirmDialog(this, TR.get("Delete the user") + " " + a.username + "?", TR.get("Delete User"),
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
		a.deleted = true;
		a.enabled = false;
		send(a);
	}

	private void send(MsgUserAccount a)
	{
		commandCenter.updateUsers(new HashSet<>(Arrays.asList(a)));
	}

	private class Model extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount()
		{
			return shown.size();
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
			return column < 3 ? String.class : Boolean.class;
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			return column > 0;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			MsgUserAccount a = shown.get(row);
			switch (column)
			{
			case 0: return a.username;
			case 1: return a.fullName;
			case 2: return a.email;
			case 3: return a.enabled;
			case 4: return a.canCreateMessages;
			case 5: return a.canScheduleMessages;
			case 6: return a.canConfigureUnit;
			default: return a.canCreateAccounts;
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			MsgUserAccount a = shown.get(row);
			switch (column)
			{
			case 1: a.fullName = (String) value; break;
			case 2: a.email = (String) value; break;
			case 3: a.enabled = (Boolean) value; break;
			case 4: a.canCreateMessages = (Boolean) value; break;
			case 5: a.canScheduleMessages = (Boolean) value; break;
			case 6: a.canConfigureUnit = (Boolean) value; break;
			default: a.canCreateAccounts = (Boolean) value;
			}
			send(a);
		}
	}
}
