package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;

/**
 * Shows what provisioning the unit needs from it: its Ethernet MAC and IP address.
 */
public class ProvisionUnitPage extends CharCellPage
{
	DisplayItem mac;
	DisplayItem ip;

	public ProvisionUnitPage()
	{
		addOption("PROVISION UNIT", 1, READ_ONLY);
		addOption("ETHERNET MAC", 2, READ_ONLY);
		mac = addOption("", 3, READ_ONLY);
		addOption("ETHERNET IP", 2, READ_ONLY);
		ip = addOption("", 3, READ_ONLY);
		reset();
	}

	@Override
	public void reset()
	{
		mac.setText(String.valueOf(InformationDaemon.getMACAddress()));
		ip.setText(String.valueOf(InformationDaemon.getIPAddress()));
	}

	@Override
	public int action(DisplayItem action)
	{
		return id;
	}
}
