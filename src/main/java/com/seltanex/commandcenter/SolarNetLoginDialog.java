package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the SolarNet organization, user name and password. getLogin blocks (the dialog is
 * modal) and must run on the event thread; afterwards canceled tells whether the user gave up.
 */
public class SolarNetLoginDialog
{
	public boolean canceled = true;

	private JDialog dialog;
	private JTextField organizationInput, usernameInput;
	private JPasswordField passwordInput;
	private JCheckBox rememberInput;
	private JLabel problemLabel;
	private String organization = "", username = "", password = "";
	private boolean rememberLogin;

	/** Builds the window at once, so it must be made on the event thread. */
	public SolarNetLoginDialog()
	{
		this(true);
	}

	/** @param createGuiNow false when createGui is called later, on the event thread */
	public SolarNetLoginDialog(boolean createGuiNow)
	{
		if (createGuiNow) createGui(null);
	}

	public void createGui(Window owner)
	{
		dialog = new JDialog(owner, TR.get("Log In to SolarNet"), JDialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
		form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		form.add(new JLabel(TR.get("Organization:")));
		form.add(organizationInput = new JTextField(20));
		form.add(new JLabel(TR.get("Username:")));
		form.add(usernameInput = new JTextField(20));
		form.add(new JLabel(TR.get("Password:")));
		form.add(passwordInput = new JPasswordField(20));
		form.add(new JLabel());
		form.add(rememberInput = new JCheckBox(TR.get("Remember my login")));
		dialog.getContentPane().add(form, BorderLayout.CENTER);

		problemLabel = new JLabel(" ");
		problemLabel.setForeground(Color.RED);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(problemLabel);
		JButton ok = new JButton(TR.get("Log In")), cancel = new JButton(TR.get("Cancel"));
		buttons.add(ok);
		buttons.add(cancel);
		ok.addActionListener((e) -> accept());
		cancel.addActionListener((e) -> dialog.dispose());
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(ok);
	}

	public void getLogin(String organization, String username)
	{
		getLogin(organization, username, "", true);
	}

	/**
	 * Shows the dialog filled with the given values until the user logs in or cancels.
	 * @param showRememberLogin whether to offer remembering the login on this computer
	 */
	public void getLogin(String organization, String username, String password, boolean showRememberLogin)
	{
		organizationInput.setText(organization == null ? "" : organization);
		usernameInput.setText(username == null ? "" : username);
		passwordInput.setText(password == null ? "" : password);
		rememberInput.setVisible(showRememberLogin);
		rememberInput.setSelected(false);
		canceled = true;
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		(organizationInput.getText().isEmpty() ? organizationInput : usernameInput.getText().isEmpty() ? usernameInput : passwordInput).requestFocusInWindow();
		dialog.setVisible(true);
	}

	private void accept()
	{
		String problem = problem(organizationInput.getText().trim(), usernameInput.getText().trim(), new String(passwordInput.getPassword()));
		if (problem != null)
		{
			problemLabel.setText(problem);
			return;
		}
		organization = organizationInput.getText().trim();
		username = usernameInput.getText().trim();
		password = new String(passwordInput.getPassword());
		rememberLogin = rememberInput.isVisible() && rememberInput.isSelected();
		canceled = false;
		dialog.dispose();
	}

	/** What keeps these values from being sent as a login, or null when they can be sent. */
	static String problem(String organization, String username, String password)
	{
		if (organization.isEmpty()) return TR.get("Please enter the organization.");
		if (username.isEmpty()) return TR.get("Please enter your username.");
		if (password.isEmpty()) return TR.get("Please enter your password.");
		return null;
	}

	public String getOrganization()
	{
		return organization;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	public boolean getRememberLogin()
	{
		return rememberLogin;
	}
}
