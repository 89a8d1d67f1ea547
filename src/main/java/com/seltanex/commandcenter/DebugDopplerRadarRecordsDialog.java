package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgUnitTransientRadarRecords;

import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Has the server check a unit's Doppler radar records and fix the transient ones. The server
 * answers with MsgUnitTransientRadarRecords, which Command Center shows in a
 * UnitTransientRecordFixDialog.
 */
public class DebugDopplerRadarRecordsDialog
{
	public static void show(JFrame parent, String solarnetID)
	{
		if (JOptionPane.showConfirmDialog(parent, TR.get("Check the Doppler radar records of unit") + " " + solarnetID + " " + TR.get("and fix the transient ones?"),
			TR.get("Debug Doppler Radar Records"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		MsgUnitTransientRadarRecords msg = new MsgUnitTransientRadarRecords();
		msg.unitID = solarnetID;
		try
		{
			CommandCenter.sendControlMessage(msg);
		}
		catch (IOException ex)
		{
			CommandCenter.alert(TR.get("Unable to reach the server:") + " " + ex.getMessage());
		}
	}
}
