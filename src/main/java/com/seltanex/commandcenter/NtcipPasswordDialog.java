package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import javax.swing.JFrame;

/** Asks for the unit's NTCIP/UTMC administrator community string, typed twice. */
public class NtcipPasswordDialog extends UnitPasswordDialog
{
	public NtcipPasswordDialog(JFrame parent)
	{
		super(parent, TR.get("Set the Unit's NTCIP/UTMC Password"), TR.get("Community string:"), false);
	}
}
