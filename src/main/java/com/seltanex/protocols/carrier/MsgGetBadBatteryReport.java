package com.seltanex.protocols.carrier;

import com.seltanex.util.BadBatteryReportData;

import java.util.List;

public class MsgGetBadBatteryReport extends RequestResponseMessage
{
	List<BadBatteryReportData> report;

	public boolean hasReport()
	{
		return report != null && !report.isEmpty();
	}

	public List<BadBatteryReportData> getReport()
	{
		return report;
	}

	/** Makes this message the response carrying the report. */
	public void setReport(List<BadBatteryReportData> report)
	{
		this.report = report;
		isRequest(false);
	}

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.badBatteryReport(this);
	}
}
