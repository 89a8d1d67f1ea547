package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgFindUnitInOrganization;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Finds units by name in the organization and its sub-organizations (jobsites). SolarNet answers
 * with lines "... => ORGANIZATION.UNIT (active)" (or "(deactivated)"), as to FindUnitDialog; Go
 * switches to the organization of the selected line.
 */
public class FindUnitInOrganizationDialog
{
	private static final String LOG_ID = "FIND_UNIT";

	private final CommandCenter commandCenter;
	private final JDialog dialog;
	private final JTextField nameInput = new JTextField(24);
	private final DefaultListModel<String> results = new DefaultListModel<>();
	private final JList<String> resultsList = new JList<>(results);

	public FindUnitInOrganizationDialog(CommandCenter commandCenter)
	{
		this.commandCenter = commandCenter;
		dialog = new JDialog(CommandCenter.frame, TR.get("Find Unit In Organization"));
		dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		JPanel line = new JPanel(new FlowLayout(FlowLayout.LEFT));
		line.add(new JLabel(TR.get("Unit name:")));
		line.add(nameInput);
		JButton find = new JButton(TR.get("Find"));
		line.add(find);
		find.addActionListener((e) -> find());
		nameInput.addActionListener((e) -> find());
		dialog.getContentPane().add(line, BorderLayout.NORTH);
		dialog.getContentPane().add(new JScrollPane(resultsList), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton go = new JButton(TR.get("Go to Organization")), done = new JButton(TR.get("Done"));
		go.addActionListener((e) -> go());
		done.addActionListener((e) -> dialog.setVisible(false));
		buttons.add(go);
		buttons.add(done);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(520, 360);
	}

	public void show()
	{
		dialog.setVisible(true);
		nameInput.requestFocusInWindow();
	}

	private void find()
	{
		String name = nameInput.getText().trim();
		if (name.isEmpty())
		{
			CommandCenter.alert(TR.get("Please enter the name of a unit."));
			return;
		}
		MsgFindUnitInOrganization msg = new MsgFindUnitInOrganization();
		msg.name = name;
		try
		{
			commandCenter.solarnetControlProtocol.sendMessage(msg);
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	private void go()
	{
		String line = resultsList.getSelectedValue();
		int pos = line == null ? -1 : line.indexOf(" => ");
		int dot = pos < 0 ? -1 : line.indexOf('.', pos + 4);
		if (dot < 0) return;
		CommandCenter.switchToOrganizationName(line.substring(pos + 4, dot));
		dialog.setVisible(false);
	}

	/** Shows SolarNet's answer (any thread). */
	public void results(MsgFindUnitInOrganization msg)
	{
		SwingUtilities.invokeLater(() -> {
			results.clear();
			if (msg.results == null || msg.results.length == 0) results.addElement(TR.get("No unit found."));
			else for (String r : msg.results) results.addElement(r);
		});
	}
}
