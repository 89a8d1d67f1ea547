package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.messages.MsgCreateOrganization;

/**
 * Callbacks for SolarNet control messages, one for each message's invoke. Every callback does
 * nothing by default; subclasses override the ones for the messages they care about.
 */
public class SolarNetControlPacketHandler
{
	public void atennaHistory(MsgAntennaHistory msg)
	{
	}

	public void authenticate(MsgAuthenticate msg)
	{
	}

	public void batteryInfo(MsgBatteryInfo msg)
	{
	}

	public void connectedToUnit(MsgUnitConnected msg)
	{
	}

	public void connectednessHistory(MsgConnectednessHistory msg)
	{
	}

	public void connectionProtocolStats(MsgConnectionProtocolStats msg)
	{
	}

	public void connectionlessProtocol(MsgConnectionlessProtocol msg)
	{
	}

	public void convertJobsiteToOrganization(MsgJobsiteToOrganization msg)
	{
	}

	public void createAccount(MsgCreateAccount msg)
	{
	}

	public void createOrganization(MsgCreateOrganization msg)
	{
	}

	public void createUnit(MsgCreateUnit msg)
	{
	}

	public void debugUnit(MsgDebugUnit msg)
	{
	}

	public void deleteUnit(MsgDeleteUnit msg)
	{
	}

	public void deleteUser(MsgDeleteUserAccount msg)
	{
	}

	public void displayRecords(MsgUnitDisplayRecord msg)
	{
	}

	public void executionRecord(MsgExecutionRecord msg)
	{
	}

	public void executionRecordsMonitoring(MsgExecutionRecordsMonitoring msg)
	{
	}

	public void findUnit(MsgFindUnit msg)
	{
	}

	public void findUnitInOrganization(MsgFindUnitInOrganization msg)
	{
	}

	public void font(MsgFont msg)
	{
	}

	public void foreignSensorData(MsgForeignSensorData msg)
	{
	}

	public void getLogs(MsgGetLogs msg)
	{
	}

	public void getNotifications(MsgGetNotifications msg)
	{
	}

	public void getOrganizationList(MsgGetOrganizationList msg)
	{
	}

	public void getUnitList(MsgGetUnitList msg)
	{
	}

	public void getUserList(MsgGetUserList msg)
	{
	}

	public void handlePacket(MsgResponse msg)
	{
	}

	public void itsDataSources(MsgItsDataSources msg)
	{
	}

	public void jobsiteList(MsgJobsiteList msg)
	{
	}

	public void libraryDescription(MsgLibraryDescription msg)
	{
	}

	public void logs(MsgLogs msg)
	{
	}

	public void lostPower(MsgLostPower msg)
	{
	}

	public void organizationList(MsgOrganizationList msg)
	{
	}

	public void organizationSettings(MsgOrganizationSettings msg)
	{
	}

	public void partnerFeed(MsgPartnerFeed msg)
	{
	}

	public void performanceHistory(MsgUnitPerformanceHistory msg)
	{
	}

	public void positionHistory(MsgPositionHistory msg)
	{
	}

	public void radarSensorProxy(MsgRadarSensorProxy msg)
	{
	}

	public void reportConnectedness(MsgReportConnectedness msg)
	{
	}

	public void reportDisplayHistory(MsgReportDisplayHistory msg)
	{
	}

	public void reportSensorPerformance(MsgReportSensorPerformance msg)
	{
	}

	public void scenarioList(MsgScenarioList msg)
	{
	}

	public void scenarioSnapshot(MsgScenarioSnapshot msg)
	{
	}

	public void sensorArchive(MsgSensorArchive msg)
	{
	}

	public void sensorHistory(MsgSensorHistory msg)
	{
	}

	public void sensorRecords(MsgSensorRecords msg)
	{
	}

	public void setCurrentOrganization(MsgSetCurrentOrganization msg)
	{
	}

	public void setCurrentUnit(MsgSetCurrentUnit msg)
	{
	}

	public void setNotifications(MsgSetNotifications msg)
	{
	}

	public void setUnitRestrictionList(MsgSetUnitRestrictionList msg)
	{
	}

	public void smartZoneDemo(MsgSmartZoneDemo msg)
	{
	}

	public void solarTrakUnitData(MsgSolarTrakUnitData msg)
	{
	}

	public void trafficServiceSensorList(MsgTrafficServiceSensor msg)
	{
	}

	public void transientRecords(MsgUnitTransientRadarRecords msg)
	{
	}

	public void unitFeatures(MsgUnitFeatures msg)
	{
	}

	public void unitIsSmartZoneSensor(MsgUnitIsSmartZoneSensor msg)
	{
	}

	public void unitList(MsgUnitList msg)
	{
	}

	public void unitSensorDebug(MsgUnitSensorDebug msg)
	{
	}

	public void unitStatus(MsgUnitStatus msg)
	{
	}

	public void userList(MsgUserList msg)
	{
	}

	public void userMsgSlotPrefs(MsgUserMessageSlotPrefs msg)
	{
	}
}
