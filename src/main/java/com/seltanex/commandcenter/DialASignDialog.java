package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Touch-tone control: callers dial the unit's modem, key in its board number ("Message Board
 * Number", 1-4 digits) and PIN ("Touch-Tone Password", 4 digits), then pick a message.
 * "Touch-Tone Control" turns it on or off.
 */
public class DialASignDialog
{
	static final String ENABLED = "Touch-Tone Control", NUMBER = "Message Board Number", PIN = "Touch-Tone Password";

	final JDialog dialog;
	final JCheckBox enabled = new JCheckBox(TR.get("Allow touch-tone control"));
	final JTextField number = new JTextField(6), pin = new JTextField(6);
	final JButton applyButton = new JButton(TR.get("Apply"));
	final JLabel error = new JLabel(" ");

	public DialASignDialog(JFrame parent)
	{
		dialog = new JDialog(parent, TR.get("Manage Touch-Tone Control"), false);
		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 6));
		fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		fields.add(enabled);
		fields.add(new JLabel());
		fields.add(new JLabel(TR.get("Message board number:")));
		fields.add(number);
		fields.add(new JLabel(TR.get("PIN:")));
		fields.add(pin);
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

	/** Shows the unit's settings (the board number was asked for by the menu) and sends changes. */
	public void manage(CmsUnitManagementPane pane)
	{
		String known = pane.configuration(NUMBER);
		if (known != null)
			number.setText(known);
		pane.configurationVariableQueue.add(NUMBER, value -> javax.swing.SwingUtilities.invokeLater(() -> number.setText(value)));
		pane.load(ENABLED, value -> enabled.setSelected("on".equals(value)));
		pane.load(PIN, pin::setText);
		applyButton.addActionListener(e -> {
			String n = number.getText().trim(), p = pin.getText().trim();
			if (!n.matches("\\d{1,4}"))
				error.setText(TR.get("The board number must be 1 to 4 digits."));
			else if (!p.matches("\\d{4}"))
				error.setText(TR.get("The PIN must be 4 digits."));
			else if (pane.sendConfigurationVariable(NUMBER, n) && pane.sendConfigurationVariable(PIN, p)
				&& pane.sendConfigurationVariable(ENABLED, enabled.isSelected() ? "on" : "off"))
				dialog.dispose();
		});
		dialog.setVisible(true);
	}
}
