package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.BorderLayout;
import java.awt.GridLayout;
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
 * Power conservation: the battery voltage below which the unit turns the sign panel off ("Low
 * Voltage Shutdown") and the voltage it must regain before the panel comes back ("Low Voltage
 * Restart"), which must be the higher of the two.
 */
public class PowerConservationDialog
{
	static final String SHUTDOWN = "Low Voltage Shutdown", RESTART = "Low Voltage Restart";

	final JDialog dialog;
	final SpinnerNumberModel shutdown = new SpinnerNumberModel(11.5, 9.0, 15.0, 0.1);
	final SpinnerNumberModel restart = new SpinnerNumberModel(12.2, 9.0, 15.0, 0.1);
	final JButton applyButton = new JButton(TR.get("Apply"));
	final JLabel error = new JLabel(" ");

	public PowerConservationDialog(JFrame parent)
	{
		dialog = new JDialog(parent, TR.get("Power Conservation"), false);
		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 6));
		fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		fields.add(new JLabel(TR.get("Turn the sign off below (V):")));
		fields.add(new JSpinner(shutdown));
		fields.add(new JLabel(TR.get("Turn it back on above (V):")));
		fields.add(new JSpinner(restart));
		JButton close = new JButton(TR.get("Close"));
		close.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel();
		buttons.add(close);
		buttons.add(applyButton);
		dialog.add(fields, BorderLayout.NORTH);
		dialog.add(error, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
	}

	public void show(CmsUnitManagementPane pane)
	{
		applyButton.addActionListener(e -> {
			double off = shutdown.getNumber().doubleValue(), on = restart.getNumber().doubleValue();
			if (on <= off)
				error.setText(TR.get("The restart voltage must be above the shutdown voltage."));
			else if (pane.sendConfigurationVariable(SHUTDOWN, String.format(Locale.ROOT, "%.1f", off))
				&& pane.sendConfigurationVariable(RESTART, String.format(Locale.ROOT, "%.1f", on)))
				dialog.dispose();
		});
		pane.load(SHUTDOWN, value -> set(shutdown, value));
		pane.load(RESTART, value -> set(restart, value));
		dialog.setVisible(true);
	}

	private static void set(SpinnerNumberModel model, String value)
	{
		try
		{
			model.setValue(Math.max(9.0, Math.min(15.0, Double.parseDouble(value.trim()))));
		}
		catch (NumberFormatException ex)
		{
			// unset: the default stays
		}
	}
}
