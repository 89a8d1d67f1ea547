package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Picks the unit a camera is attached to (its host) among the organization's units: "None" or a
 * unit other than the camera itself and other cameras.
 */
public class ChooseHostUnitDialog
{
	private final JFrame parent;
	JDialog dialog;
	final JList<Object> list = new JList<>(new DefaultListModel<>());
	private String chosen;

	public ChooseHostUnitDialog(JFrame parent)
	{
		this.parent = parent;
	}

	/**
	 * Returns once the dialog is closed: the chosen unit's key in Command Center's assets, "" for
	 * None, or null when cancelled.
	 * @param unit the unit being edited (not offered), or null for a new one
	 * @param currentHostID the key of the current host, preselected
	 */
	public String getHost(UnitData unit, String currentHostID)
	{
		DefaultListModel<Object> model = (DefaultListModel<Object>)list.getModel();
		String none = TR.get("None");
		model.addElement(none);
		ArrayList<PowerUnit> hosts = new ArrayList<>();
		for (PowerUnit u : CommandCenter.getAssets().values())
			if (!(u instanceof PowerUnitCamera) && !u.isDeleted() && (unit == null || !Objects.equals(u.solarnetID, unit.solarnetID)))
				hosts.add(u);
		Collections.sort(hosts);
		for (PowerUnit u : hosts)
		{
			model.addElement(u);
			if (Objects.equals(u.solarnetID, currentHostID)) list.setSelectedValue(u, true);
		}
		if (list.isSelectionEmpty()) list.setSelectedIndex(0);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		dialog = new JDialog(parent, TR.get("Choose the Host Unit"), true);
		dialog.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(TR.get("OK")), cancel = new JButton(TR.get("Cancel"));
		ok.addActionListener(e -> {
			Object v = list.getSelectedValue();
			chosen = v instanceof PowerUnit ? ((PowerUnit)v).solarnetID : "";
			dialog.dispose();
		});
		cancel.addActionListener(e -> dialog.dispose());
		buttons.add(ok);
		buttons.add(cancel);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(360, 420);
		dialog.setLocationRelativeTo(parent);
		chosen = null;
		dialog.setVisible(true);
		return chosen;
	}
}
