package com.seltanex.protocols.carrier;

import com.seltanex.util.SoftwareVersionReportData;

import java.util.List;

/**
 * Asks for the units whose software version is before targetSoftwareVersion; the response carries them.
 */
public class MsgSoftwareVersionReport extends RequestResponseMessage
{
	String targetSoftwareVersion;
	boolean includeDisconnectedUnits;
	List<SoftwareVersionReportData> report;

	public String getTargetSoftwareVersion()
	{
		return targetSoftwareVersion;
	}

	public void setTargetSoftwareVersion(String version)
	{
		targetSoftwareVersion = version;
	}

	public boolean getIncludeDisconnectedUnits()
	{
		return includeDisconnectedUnits;
	}

	public void setIncludeDisconnectedUnits(boolean include)
	{
		includeDisconnectedUnits = include;
	}

	public boolean hasReport()
	{
		return report != null && !report.isEmpty();
	}

	public List<SoftwareVersionReportData> getReport()
	{
		return report;
	}

	/** Makes this message the response carrying the report. */
	public void setReport(List<SoftwareVersionReportData> report)
	{
		this.report = report;
		isRequest(false);
	}

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.getSoftwareVersionReport(this);
	}
}
