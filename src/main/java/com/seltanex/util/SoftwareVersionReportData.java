package com.seltanex.util;

/**
 * A unit in the software version report: where it is and which software it runs.
 */
public class SoftwareVersionReportData
{
	private final String organizationName;
	private final String unitID;
	private final String unitName;
	private final String unitAddress;
	private final String unitSoftwareVersion;
	private final String messageBoardType;

	public SoftwareVersionReportData(String organizationName, String unitID, String unitName, String unitAddress, String unitSoftwareVersion, String messageBoardType)
	{
		this.organizationName = organizationName;
		this.unitID = unitID;
		this.unitName = unitName;
		this.unitAddress = unitAddress;
		this.unitSoftwareVersion = unitSoftwareVersion;
		this.messageBoardType = messageBoardType;
	}

	public String getOrganizationName() { return organizationName; }
	public String getUnitID() { return unitID; }
	public String getUnitName() { return unitName; }
	public String getUnitAddress() { return unitAddress; }
	public String getUnitSoftwareVersion() { return unitSoftwareVersion; }
	public String getMessageBoardType() { return messageBoardType; }
}
