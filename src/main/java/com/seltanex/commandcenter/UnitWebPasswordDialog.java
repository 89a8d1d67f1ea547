package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import javax.swing.JFrame;

/** Asks for the username and password of the unit's web interface. */
public class UnitWebPasswordDialog extends UnitPasswordDialog
{
	public UnitWebPasswordDialog(JFrame parent)
	{
		super(parent, TR.get("Set the Unit's Web Interface Password"), TR.get("Password:"), true);
	}

	/** The username, or null if the user cancelled. */
	public String getUsername()
	{
		return ask() ? usernameField.getText().trim() : null;
	}
}
