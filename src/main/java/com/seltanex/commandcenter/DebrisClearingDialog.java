package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Solar array debris clearing: "Solar Array Debris Clearing" holds "off" or the hours between
 * automatic clearings; Clear Now has the unit clear the array at once.
 */
public class DebrisClearingDialog
{
	static final String KEY = "Solar Array Debris Clearing";

	final JDialog dialog;
	final JCheckBox automatic = new JCheckBox(TR.get("Clear the solar array automatically every"));
	final SpinnerNumberModel hours = new SpinnerNumberModel(24, 1, 168, 1);
	final JButton applyButton = new JButton(TR.get("Apply")), clearButton = new JButton(TR.get("Clear Now"));

	public DebrisClearingDialog(JFrame parent)
	{
		dialog = new JDialog(parent, TR.get("Solar Array Debris Clearing"), false);
		JPanel line = new JPanel();
		line.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		line.add(automatic);
		line.add(new JSpinner(hours));
		line.add(new JLabel(TR.get("hours")));
		JButton close = new JButton(TR.get("Close"));
		close.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel();
		buttons.add(clearButton);
		buttons.add(applyButton);
		buttons.add(close);
		dialog.add(line, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
	}

	public void show(CmsUnitManagementPane pane)
	{
		applyButton.addActionListener(e -> pane.sendConfigurationVariable(KEY, automatic.isSelected() ? hours.getNumber().toString() : "off"));
		clearButton.addActionListener(e -> {
			try
			{
				pane.sendCommand("Clear Solar Array Debris", "");
			}
			catch (java.io.IOException ex)
			{
				pane.alert(TR.get("Unable to clear the solar array:") + " " + ex.getMessage());
			}
		});
		pane.load(KEY, value -> {
			automatic.setSelected(value.matches("\\d+"));
			if (automatic.isSelected())
				hours.setValue(Math.max(1, Math.min(168, Integer.parseInt(value))));
		});
		dialog.setVisible(true);
	}
}
