package com.seltanex.protocols.carrier;

/**
 * A debug command for the server: the flags say what to do, the server's answer comes back in result.
 */
public class MsgDebug extends CarrierControlMessage
{
	public boolean dumpAllStacks;
	public boolean countActiveConnectingThreads;
	public boolean debugSolarTrak;
	public boolean debugServerConnections;
	public boolean debugOrganization;
	public boolean regenerateInterchangeReports;
	public boolean upgradeReport;
	public boolean checkForDuplicateSolarcomms;
	public boolean fetchDuplicateSolarcommsInSolarTechOrganization;
	public boolean deleteFontFromDatabase;
	public String targetDeleteFontMd5;
	public boolean getUnitTimes;
	public boolean debugSmartZoneScenarios;
	public boolean smartzoneDebugOn;
	public String organizationID;
	public String organizationName;
	public String scenarioID;

	public String result;

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.debug(this);
	}
}
