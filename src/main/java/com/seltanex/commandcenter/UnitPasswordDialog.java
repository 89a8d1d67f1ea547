package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the unit's communications passphrase, typed twice. The modal dialog opens on the first
 * getter call; a blank or mistyped entry is refused in the dialog.
 */
public class UnitPasswordDialog
{
	final JDialog dialog;
	final JTextField usernameField;
	final JPasswordField passwordField = new JPasswordField(16), repeatField = new JPasswordField(16);
	final JButton okButton = new JButton(TR.get("OK"));
	final JLabel error = new JLabel(" ");
	private boolean asked, accepted;

	public UnitPasswordDialog(JFrame parent)
	{
		this(parent, TR.get("Set the Unit's Communications Passphrase"), TR.get("Passphrase:"), false);
	}

	UnitPasswordDialog(JFrame parent, String title, String label, boolean withUsername)
	{
		dialog = new JDialog(parent, title, true);
		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 6));
		fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		usernameField = withUsername ? new JTextField(16) : null;
		if (withUsername)
		{
			fields.add(new JLabel(TR.get("Username:")));
			fields.add(usernameField);
		}
		fields.add(new JLabel(label));
		fields.add(passwordField);
		fields.add(new JLabel(TR.get("Repeat:")));
		fields.add(repeatField);
		JButton cancel = new JButton(TR.get("Cancel"));
		okButton.addActionListener(e -> {
			String why = check();
			accepted = why == null;
			if (accepted)
				dialog.dispose();
			else
				error.setText(why);
		});
		cancel.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel();
		buttons.add(cancel);
		buttons.add(okButton);
		dialog.add(fields, BorderLayout.NORTH);
		dialog.add(error, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(okButton);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
	}

	/** Why the entries can't be taken, or null. */
	String check()
	{
		if (usernameField != null && usernameField.getText().trim().isEmpty())
			return TR.get("Please enter a username.");
		String password = new String(passwordField.getPassword());
		if (password.isEmpty())
			return TR.get("Blank passwords not permitted");
		if (!password.equals(new String(repeatField.getPassword())))
			return TR.get("Passwords do not match!");
		return null;
	}

	/** Opens the dialog the first time; false if the user cancelled. */
	boolean ask()
	{
		if (!asked)
		{
			asked = true;
			dialog.setVisible(true);
		}
		return accepted;
	}

	/** The password, or null if the user cancelled. */
	public String getPassword()
	{
		return ask() ? new String(passwordField.getPassword()) : null;
	}
}
