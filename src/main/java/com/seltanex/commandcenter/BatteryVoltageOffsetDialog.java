package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.BorderLayout;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Asks for the correction the unit adds to its battery voltage readings ("Battery Voltage
 * Offset", volts), starting from the unit's current one. Modal.
 */
public class BatteryVoltageOffsetDialog
{
	final JDialog dialog;
	final SpinnerNumberModel model;
	final JButton okButton = new JButton(TR.get("OK"));
	private final String key;
	private boolean accepted;

	public BatteryVoltageOffsetDialog(JFrame parent)
	{
		this(parent, "Battery Voltage Offset", TR.get("Offset (V):"), 5.0, 0.05);
	}

	BatteryVoltageOffsetDialog(JFrame parent, String key, String label, double limit, double step)
	{
		this.key = key;
		model = new SpinnerNumberModel(0.0, -limit, limit, step);
		dialog = new JDialog(parent, TR.get(key), true);
		JPanel line = new JPanel();
		line.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		line.add(new JLabel(label));
		line.add(new JSpinner(model));
		JButton cancel = new JButton(TR.get("Cancel"));
		okButton.addActionListener(e -> {
			accepted = true;
			dialog.dispose();
		});
		cancel.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel();
		buttons.add(cancel);
		buttons.add(okButton);
		dialog.add(line, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
	}

	/** The offset to send, or null if cancelled or the unit's current one can't be read. */
	public String getOffset(CmsUnitManagementPane pane)
	{
		String current = pane.waitForConfigVariable(key);
		if (current == null)
			return null;
		try
		{
			double v = Double.parseDouble(current.trim());
			model.setValue(Math.max((Double)model.getMinimum(), Math.min((Double)model.getMaximum(), v)));
		}
		catch (NumberFormatException ex)
		{
			model.setValue(0.0);
		}
		dialog.setVisible(true);
		return accepted ? String.format(Locale.ROOT, "%.2f", model.getNumber().doubleValue()) : null;
	}
}
