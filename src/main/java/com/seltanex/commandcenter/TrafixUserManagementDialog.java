package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.util.SpringUtilities;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

/**
 * Dialog for setting/editing Trafix user credential set.
 * 
 * Users, Passwords, and Permissions, oh my!
 * 
 */
public class TrafixUserManagementDialog implements ActionListener {
	
	boolean newUser;
	boolean canceled;
	boolean autoOpen;
	boolean delete = false;
	
	JDialog dialog;
	
	JPasswordField passwordInput;
	JPasswordField repeatInput;
	JRadioButton createUser;
	JRadioButton existingUser;
	JTextField userInput;
	JComboBox<String> permissionsList;
	JComboBox<String> userList;
	
	JButton okButton;
	JButton cancelButton;
	JButton deleteButton;

	private String password;
	private String username;
	private String credential;

	/**
	 * Parallel to CREDENTIAL_NAMES. A stored credential number indexes both arrays, and the
	 * permissionsList index is used directly against CREDENTIAL_NAMES, so the order of the two
	 * must stay the same.
	 */
	private String[] permissions = {"Quickpick", "User", "Supervisor", "Admin", "Read Only"};
	public final String[] CREDENTIAL_NAMES = {"quick", "user", "super", "admin", "readonly"};
	
	private String[] users;
	private String[] credentials;
	private String[] passwords;
	
	private static final String LOG_ID = "Trafix User Dialog";
	
	/**
	 * existingUsers entries are parsed by parseUsers; an empty array starts the dialog with no
	 * users to edit.
	 */
	public TrafixUserManagementDialog(JFrame parent, String[] existingUsers){
		
		newUser = true;
		
		if (existingUsers.length == 0){												// If there are no existing users, force the "User" dropdown list to be empty because we're creating a new user.
			newUser = true;
			passwords = users = credentials = new String[0];
			
		} else {
			parseUsers(existingUsers);
		}
		
		createGui(parent);
	}
	
	/**
	 * Initializes and fills contents of the gui
	 */
	private void createGui(JFrame parent){
		
		dialog = new JDialog(parent, TR.get("Set Trafix User"), true);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				canceled = true;
			}
		});
		Container content = dialog.getContentPane();
		
		content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
		
		JPanel panel = new JPanel(new SpringLayout());
		content.add(panel);
		
		createUser = new JRadioButton("Create user ");
		createUser.setSelected(true);	
		
		existingUser = new JRadioButton("Edit user");
		
		ButtonGroup group = new ButtonGroup();					// Group buttons so when one is enabled the other disables
		group.add(existingUser);
		group.add(createUser);
		
		createUser.addActionListener(this);
		existingUser.addActionListener(this);
		
		panel.add(existingUser);
		panel.add(createUser);
		
		SpringUtilities.makeCompactGrid(panel,
				1, 2,	//rows, cols
				6, 6,	//initX, initY
				6, 6);	//xPad, yPad
		
		panel = new JPanel(new SpringLayout());
		content.add(panel);
		
		JLabel label;
		JComponent action;
		
		//The cols should be same length
		label = new JLabel(TR.get("New Username:"), SwingConstants.TRAILING);
		action = userInput = new JTextField(12);
		label.setLabelFor(action);
		panel.add(label);
		panel.add(action);
		
		label = new JLabel(TR.get("Edit User:"), SwingConstants.TRAILING);
		// Rows line up with users, passwords and credentials, so getSelectedIndex() indexes all
		// three arrays.
		action = userList = new JComboBox<String>(users);
		action.setEnabled(false);
		((JComboBox<String>)action).addActionListener(this);
		label.setLabelFor(action);
		panel.add(label);
		panel.add(action);
		
		label = new JLabel(TR.get("New Password:"), SwingConstants.TRAILING);
		action = passwordInput = new JPasswordField(12);
		((JPasswordField)action).addActionListener(this);
		label.setLabelFor(action);
		panel.add(label);
		panel.add(action);
		
		label = new JLabel(TR.get("Confirm Password:"), SwingConstants.TRAILING);
		action = repeatInput = new JPasswordField(12);
		((JPasswordField)action).addActionListener(this);
		label.setLabelFor(action);
		panel.add(label);
		panel.add(action);
		
		label = new JLabel("Permissions:", SwingConstants.TRAILING);
		action = permissionsList = new JComboBox<String>(permissions);
		label.setLabelFor(action);
		panel.add(label);
		panel.add(action);
		
		// Lay out the panel.
		SpringUtilities.makeCompactGrid(panel,
				5, 2,	//rows, cols
				6, 6,	//initX, initY
				6, 6);	//xPad, yPad		
		
		//Submit and cancel buttons
		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		content.add(panel);
		
		panel.add(Box.createHorizontalGlue());
		JButton button = cancelButton = new JButton(TR.get("Cancel"));
		button.addActionListener(this);
		panel.add(button);

		panel.add(Box.createHorizontalStrut(10));

		button = deleteButton = new JButton(TR.get("Delete"));	// Disable until a user is selected
		button.addActionListener(this);
		panel.add(button);
		// newUser is always true here because the dialog opens in create mode.
		if (newUser)	deleteButton.setEnabled(false);

		panel.add(Box.createHorizontalStrut(10));
		button = okButton = new JButton(TR.get("Submit"));
		button.addActionListener(this);
		panel.add(button);
		
		dialog.pack();
		// Blocks until the dialog is disposed, because the dialog is modal.
		dialog.setVisible(true);
	}
	
	@Override
	public void actionPerformed(ActionEvent ev){

		Object source = ev.getSource();

		try {
			// Enter in the confirm field submits just like the Submit button.
			if ((source == okButton) || (source == repeatInput)) {	// On submit 
				// Admin rules enforced below: the first user created must be an admin, the only
				// admin cannot be demoted, and the only admin cannot be deleted while other users
				// remain.
				int totalAdmins = 0;															// Get the total number of admins on unit
				for (int i = 0; i < credentials.length; i++) {
					if (credentialFromString(credentials[i]).equals("admin")) {
						totalAdmins++;
					}
				}					

				String pass = String.valueOf(passwordInput.getPassword());
				String user = "";
				if (newUser) {
					user = userInput.getText();
				} else {
					user = users[userList.getSelectedIndex()];
				}
				// A typed name equal to the placeholder is treated as the blank username.
				if (user.equals("*No Username*"))  user = "";
				
				int permission = permissionsList.getSelectedIndex();
				String pass2 = String.valueOf(repeatInput.getPassword());
				if (pass.equals(pass2)) {					// If passwords match


					if ("".equals(pass)) {              // Blank passwords not allowed
						JOptionPane.showMessageDialog(dialog, TR.get("Blank passwords not permitted"),
								TR.get("Blank passwords not permitted"), JOptionPane.ERROR_MESSAGE);
						passwordInput.setText("");
						repeatInput.setText("");

					} else {
						if (newUser) {                                        // If creating a new user
							if (totalAdmins == 0 && !CREDENTIAL_NAMES[permission].equals("admin")) {     // If there are no admins and a new user without admin access is added
								JOptionPane.showMessageDialog(dialog, TR.get("Please set an admin user before other users are created"),
										TR.get("Change required"), JOptionPane.ERROR_MESSAGE);       // Give error message 
								passwordInput.setText("");
								repeatInput.setText("");
								return;
							}							

							for (int i = 0; i < users.length; i++) {          // Alert operator of overwriting an existing user (list for existing usernames is "users")
								String existingUserCredential = credentialFromString(credentials[i]);
								// A blank new name matches an existing user shown as "*No
								// Username*".
								if (users[i].equals(user) || (users[i].equals("*No Username*") && user.equals(""))) {
									if (totalAdmins == 1 && (existingUserCredential).equals("admin") && !CREDENTIAL_NAMES[permission].equals("admin")) {       // If there is one admin and it is to be set to another level
										JOptionPane.showMessageDialog(dialog, TR.get("This user already exists and is the only admin, do not change permission"),
												TR.get("Change required"), JOptionPane.ERROR_MESSAGE);       // Give error message (block action)
										passwordInput.setText("");
										repeatInput.setText("");
										return;
									} else {                                                        // Inform the user of creating an existing user, 
										int overwrite = JOptionPane.showConfirmDialog(dialog, TR.get("This user exists, overwrite existing user?"), 
												TR.get("Confirm"), JOptionPane.YES_NO_OPTION);	    // Confirm they want to overwrite the user
										if (overwrite != JOptionPane.YES_OPTION) {
											passwordInput.setText("");
											repeatInput.setText("");
											return;
										}
									}
								}
							}
						} else {
							// The stored level of the chosen user is checked, not the one selected
							// in the list, so demoting the sole admin is caught.
							String curUserCred = credentialFromString(credentials[userList.getSelectedIndex()]);
							if (totalAdmins == 1 && !CREDENTIAL_NAMES[permission].equals("admin") && curUserCred.equals("admin")) {  // If there is one admin and it is to be set to another level
								JOptionPane.showMessageDialog(dialog, TR.get("Cannot modify credentials of only admin, create a new user"),
										TR.get("Change required"), JOptionPane.ERROR_MESSAGE);       		// Give error message (block action)
								passwordInput.setText("");
								repeatInput.setText("");
								return;
							}
						}

						// Only this path and the delete path set the results; canceled keeps its
						// default of false.
						password = pass;
						if (user.equals("*No Username*")) user = "";
						username = user;
						credential = CREDENTIAL_NAMES[permission];

						canceled = false;
						dialog.setVisible(false);
						dialog.dispose();
					}
				} else {
					JOptionPane.showMessageDialog(dialog, TR.get("Passwords do not match!"),
							TR.get("Passwords no not match!"), JOptionPane.ERROR_MESSAGE);
					passwordInput.setText("");
					repeatInput.setText("");
				}
			}
			if (source == deleteButton) {
				int permission = permissionsList.getSelectedIndex();
				int totalAdmins = 0;														// Get the total number of admins on unit
				for (int i = 0; i < credentials.length; i++) {
					if (credentialFromString(credentials[i]).equals("admin")) {
						totalAdmins++;
					}
				}

				int ret = JOptionPane.showConfirmDialog(dialog, TR.get("Are you sure that you want to delete the user?"),TR.get("Confirm"), JOptionPane.YES_NO_OPTION);
				if (ret == JOptionPane.YES_OPTION) {		// Confirm they want to delete the user
					if (users.length == 1) {				//TODO add a JOptionPane CANCEL_OPTION?
						String warning = "This is the only user and deleting it will remove password protection from the unit. Proceed anyway?";
						int remove = JOptionPane.showConfirmDialog(dialog, TR.get(warning), TR.get("Confirm"), JOptionPane.YES_NO_OPTION);
							if (remove != JOptionPane.YES_OPTION)	return;
					}
					// Uses the stored level of the selected user.
					if (users.length > 1 && credentialFromString(credentials[userList.getSelectedIndex()]).equals("admin") && totalAdmins == 1) {  // If there is more than one user the lone admin cannot be deleted
						JOptionPane.showMessageDialog(dialog, TR.get("Do not delete an admin user prior to removal of other users"),
								TR.get("Change required"), JOptionPane.ERROR_MESSAGE);       // Give error message (block action)
						passwordInput.setText("");
						repeatInput.setText("");
						return;
					}

					String user = users[userList.getSelectedIndex()];
					if (user.equals("*No Username*")) user = "";
					// A delete hands back the stored password and credential of the selected user
					// unchanged.
					String pass = passwords[userList.getSelectedIndex()];

						password = pass;
						username = user;
						credential = credentialFromString(credentials[userList.getSelectedIndex()]);
						delete = true;

						dialog.setVisible(false);
						dialog.dispose();
				}
			}

			if (source == passwordInput) {
				repeatInput.requestFocusInWindow();
			}
			if (source == userList) {			// When a new user is selected, select that user's permission
				// The first match is always the selected entry's own value, so this sets the list
				// to that stored number. The number indexes permissions, which shares its order
				// with CREDENTIAL_NAMES.
				for (int i = 0; i < credentials.length; i++) {
					if (credentials[userList.getSelectedIndex()].equals(credentials[i])) {
						permissionsList.setSelectedIndex(Integer.parseInt(credentials[i]));
						break;
					}
				}
			}
			if (source == cancelButton) {
				canceled = true;
				dialog.dispose();
			}
			if (source == createUser) {			// If "Create user" enabled
				userList.setEnabled(false);		// Disable that
				userInput.setEnabled(true);		// Enable that

				newUser = true;
				deleteButton.setEnabled(false);	// Disable delete button

			}
			if (source == existingUser) {		// If "Edit user" enabled
				// Reverts the radio selection, so the dialog stays in create mode with newUser
				// still true.
				if (users.length == 0) {		// If there are no existing users, disregard "Edit User" selection because it is impossible to edit a non existent user
					JOptionPane.showMessageDialog(dialog, TR.get("No Users Exist"), TR.get("No Users Exist"), JOptionPane.INFORMATION_MESSAGE);
					existingUser.setSelected(false);
					createUser.setSelected(true);
				} else {						// Otherwise, enable choosing from the "users" values as the possible users

					userList.setEnabled(true);
					userInput.setEnabled(false);

					newUser = false;
					deleteButton.setEnabled(true);					// Enable delete button

					for (int i = 0; i < credentials.length; i++) {	// Set the default credential value to the initial user selected credential value
						if (credentials[userList.getSelectedIndex()].equals(credentials[i])) {
							permissionsList.setSelectedIndex(Integer.parseInt(credentials[i]));
							break;
						}
					}
				}	
			}
		} catch (Error | Exception e) { Log.error(LOG_ID, "Error on Trafix user management action performed", e); }
	}

	/**
	 * @return password, or null if canceled
	 */
	public String getPassword(){
		
		if(canceled) {
			return null;
		}
		
		return password;
	}
	
	/**
	 * @return username, or null if canceled
	 */
	public String getUsername(){
		
		if (canceled) {
			return null;
		}
		
		return username;
	}
	
	/**
	 * @return permission, or null if canceled
	 */
	public String getPermission(){

		if (canceled) {
			return null;
		}
		
		return credential;		
	}
	
	/**
	 * @return true if the dialog was canceled, false otherwise
	 */
	public boolean isCanceled(){
		return canceled;
	}
	
	public boolean isDelete(){
		return delete;
	}
	
	/**
	 * Each entry is "<credential number>. <username>:<password>". For example, "3. bob:pw" gives
	 * credential "3", user "bob" and password "pw". The username ends at the first colon, so a
	 * password may contain colons but a username may not.
	 */
	private void parseUsers(String[] rawCredentials) {
		this.users = new String[rawCredentials.length];
		this.passwords = new String[rawCredentials.length];
		this.credentials = new String[rawCredentials.length];
		int n = 0;
		try {
			for (int i = 0; i < rawCredentials.length; i++) {
				// Entries shorter than five characters are skipped.
				if (rawCredentials[i].length() < 5) continue;
				
				String credential = rawCredentials[i].substring(0, rawCredentials[i].indexOf(". "));
				String username = rawCredentials[i].substring(rawCredentials[i].indexOf(". ") + 2, rawCredentials[i].indexOf(":"));
				String password = rawCredentials[i].substring(rawCredentials[i].indexOf(":") + 1);
				if (username.equals("")) {
					// A blank username is shown as a placeholder and mapped back to "" on submit
					// and delete.
					this.users[n] = "*No Username*";
				} else {
					this.users[n] = username;
				}
				this.passwords[n] = password;
				this.credentials[n] = credential;
				n++;
			}
		} catch (Exception | Error e) { 
			// A parse failure keeps only the entries before the failing one.
			newUser = true;
			Log.error(LOG_ID, "Error parsing existing users", e); 
		}
		this.users = Arrays.copyOf(this.users, n);
		this.passwords = Arrays.copyOf(this.passwords, n);
		this.credentials = Arrays.copyOf(this.credentials, n);
	}
	
	/**
	 * @return the credential name.  "quick", "user", etc
	 */
	private String credentialFromString(String permissionLevel) {
		int p = Integer.parseInt(permissionLevel);
		return CREDENTIAL_NAMES[p];
	}
}
