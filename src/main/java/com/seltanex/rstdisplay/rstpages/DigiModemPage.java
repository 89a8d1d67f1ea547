package com.seltanex.rstdisplay.rstpages;

import com.seltanex.controlconsole.RadarConfigPane;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;

import java.io.File;

/**
 * Switches the unit's Digi radio modem and the remote modems' digital outputs on or off (the same
 * marker files as the console's radar page) and shows whether the remote modem answers.
 */
public class DigiModemPage extends CharCellPage
{
	private static final String LOG_ID = "DigiModemPage";

	DisplayItem radioModem;
	DisplayItem digitalOuts;
	DisplayItem remote;

	public DigiModemPage()
	{
		addOption("DIGI MODEM", 1, READ_ONLY);
		radioModem = addOption("RADIO MODEM", 2, NOT_READ_ONLY).addAction();
		digitalOuts = addOption("DIGITAL OUTS", 2, NOT_READ_ONLY).addAction();
		remote = addOption("REMOTE", 2, READ_ONLY);
		reset();
	}

	@Override
	public void reset()
	{
		radioModem.setData(RadarConfigPane.DIGI_MODEM_ACTIVE_FILE.exists() ? "ON" : "OFF");
		digitalOuts.setData(RadarConfigPane.DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE.exists() ? "ON" : "OFF");
		remote.setData("true".equals(InformationDaemon.getConfiguration("Remote DigiRadioModem Functional")) ? "OK" : "NO LINK");
	}

	@Override
	public int action(DisplayItem action)
	{
		File marker = action == radioModem ? RadarConfigPane.DIGI_MODEM_ACTIVE_FILE : RadarConfigPane.DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE;
		String name = action == radioModem ? "RADIO MODEM" : "DIGITAL OUTS";
		try
		{
			if (marker.exists())
			{
				FileUtils.deleteFile(marker);
				setActionResponseForReal(name + " OFF");
			}
			else
			{
				marker.getParentFile().mkdirs();
				FileUtils.writeFile(marker, "true");
				setActionResponseForReal(name + " ON");
			}
		}
		catch (Error | Exception e)
		{
			Log.error(LOG_ID, "Failed to switch " + name, e);
			return -1;
		}
		reset();
		return id;
	}
}
