package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.AugmentedRunnable;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Sets the photocell readings between which the display intensity follows the light. Setting
 * limits turns "Photocell Limits Override" on; Automatic turns it off with the default limits.
 * The dialog starts with the unit's current limits.
 */
public class PhotocellLimitsDialog
{
	static final int TOP = 4050, DEFAULT_MIN = 1500, DEFAULT_MAX = 3750;

	final JDialog dialog;
	final SpinnerNumberModel minModel = new SpinnerNumberModel(DEFAULT_MIN, 0, TOP, 50);
	final SpinnerNumberModel maxModel = new SpinnerNumberModel(DEFAULT_MAX, 0, TOP, 50);
	final JButton setButton = new JButton(TR.get("Set Limits"));
	final JButton automaticButton = new JButton(TR.get("Automatic"));
	final JLabel error = new JLabel(" ");
	private final CmsUnitManagementPane pane;

	/** The unit's limits ("min-max") fill the spinners. */
	private final AugmentedRunnable<String> current = value -> {
		String[] f = value.split("-");
		if (f.length == 2)
			SwingUtilities.invokeLater(() -> {
				minModel.setValue(Integer.valueOf(f[0].trim()));
				maxModel.setValue(Integer.valueOf(f[1].trim()));
			});
	};

	public PhotocellLimitsDialog(JFrame parent, CmsUnitManagementPane pane)
	{
		this.pane = pane;
		dialog = new JDialog(parent, TR.get("Set Photocell Limits on") + " " + pane.unitName, false);
		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 6));
		fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		fields.add(new JLabel(TR.get("Photocell min:")));
		fields.add(new JSpinner(minModel));
		fields.add(new JLabel(TR.get("Photocell max:")));
		fields.add(new JSpinner(maxModel));
		JButton cancel = new JButton(TR.get("Cancel"));
		setButton.addActionListener(e -> set());
		automaticButton.addActionListener(e -> {
			if (pane.sendConfigurationVariable("Photocell Limits Override", "false"))
			{
				pane.setPhotocellLimits(DEFAULT_MIN, DEFAULT_MAX);
				close();
			}
		});
		cancel.addActionListener(e -> close());
		JPanel buttons = new JPanel();
		buttons.add(cancel);
		buttons.add(automaticButton);
		buttons.add(setButton);
		dialog.add(fields, BorderLayout.NORTH);
		dialog.add(error, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		pane.configurationVariableQueue.add("Current Photocell Limits", current);
		pane.requestPhotocellLimits();
	}

	public void show()
	{
		dialog.setVisible(true);
	}

	/** Why the limits can't be set, or null. */
	static String check(int min, int max)
	{
		return min < max ? null : TR.get("The photocell minimum must be below the maximum.");
	}

	private void set()
	{
		int min = minModel.getNumber().intValue(), max = maxModel.getNumber().intValue();
		String why = check(min, max);
		if (why != null)
			error.setText(why);
		else if (pane.sendConfigurationVariable("Photocell Limits Override", "true"))
		{
			pane.setPhotocellLimits(min, max);
			close();
		}
	}

	private void close()
	{
		pane.configurationVariableQueue.remove("Current Photocell Limits", current);
		dialog.dispose();
	}
}
