package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Lets the logged-in user change their full name, e-mail address, password and notification
 * window.
 */
public class MySolarnetAccountDialog
{
	private final JDialog dialog;
	private final JTextField fullNameInput, emailInput;
	private final JPasswordField passwordInput, confirmInput;
	private final JSpinner windowInput;
	private final JLabel problemLabel = new JLabel(" ");
	private MsgUserAccount result;

	/** @param notificationWindowSeconds the current notification window, in seconds */
	public MySolarnetAccountDialog(Window owner, String fullName, String email, int notificationWindowSeconds)
	{
		dialog = new JDialog(owner, TR.get("My Account"), JDialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
		form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		form.add(new JLabel(TR.get("Full Name:")));
		form.add(fullNameInput = new JTextField(fullName, 24));
		form.add(new JLabel(TR.get("E-mail:")));
		form.add(emailInput = new JTextField(email, 24));
		form.add(new JLabel(TR.get("New Password (blank to keep):")));
		form.add(passwordInput = new JPasswordField(24));
		form.add(new JLabel(TR.get("Confirm New Password:")));
		form.add(confirmInput = new JPasswordField(24));
		form.add(new JLabel(TR.get("Notification Window (seconds):")));
		form.add(windowInput = new JSpinner(new SpinnerNumberModel(Math.max(0, notificationWindowSeconds), 0, 24 * 3600, 60)));
		dialog.getContentPane().add(form, BorderLayout.CENTER);

		problemLabel.setForeground(Color.RED);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(TR.get("OK")), cancel = new JButton(TR.get("Cancel"));
		buttons.add(problemLabel);
		buttons.add(ok);
		buttons.add(cancel);
		ok.addActionListener((e) -> accept());
		cancel.addActionListener((e) -> dialog.dispose());
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(ok);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
	}

	/**
	 * Shows the dialog until it is closed.
	 * @param currentPassword the password to keep when no new one is typed
	 * @return the changed account values (fullName, email, password, notificationWindowMillis), or
	 *         null when cancelled
	 */
	public MsgUserAccount getSomething(String currentPassword)
	{
		result = null;
		dialog.setVisible(true);
		if (result != null && result.password == null) result.password = currentPassword;
		return result;
	}

	private void accept()
	{
		String password = new String(passwordInput.getPassword());
		if (!password.equals(new String(confirmInput.getPassword())))
		{
			problemLabel.setText(TR.get("The passwords do not match."));
			return;
		}
		result = new MsgUserAccount();
		result.fullName = fullNameInput.getText().trim();
		result.email = emailInput.getText().trim();
		result.password = password.isEmpty() ? null : password;
		result.notificationWindowMillis = ((Number) windowInput.getValue()).intValue() * 1000;
		dialog.dispose();
	}
}
