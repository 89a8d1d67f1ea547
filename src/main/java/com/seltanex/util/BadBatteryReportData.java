package com.seltanex.util;

import java.util.Collection;

/**
 * A unit's bad battery incidents, with the names of the unit and its organization.
 */
public class BadBatteryReportData
{
	private final String unitID;
	private final String unitName;
	private final String organizationName;
	private final Collection<BadBatteryRecordData> records;

	public BadBatteryReportData(String unitID, String unitName, String organizationName, Collection<BadBatteryRecordData> records)
	{
		this.unitID = unitID;
		this.unitName = unitName;
		this.organizationName = organizationName;
		this.records = records;
	}

	public String getUnitID() { return unitID; }
	public String getUnitName() { return unitName; }
	public String getOrganizationName() { return organizationName; }
	public Collection<BadBatteryRecordData> getRecords() { return records; }
	public int getRecordCount() { return records.size(); }
}
