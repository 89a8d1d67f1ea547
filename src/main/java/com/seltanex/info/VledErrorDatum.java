package com.seltanex.info;

import com.seltanex.util.Utilities;

public class VledErrorDatum extends UnitDatum {
	
	int minimumErrorCount;
	int[] report;

	public VledErrorDatum(int[] reportData) {
		dateTypeID = 129;
		report = reportData;
		// Smallest report entry that is at least 1. getSendingWindow gives a zero count the daily
		// window.
		minimumErrorCount = Utilities.findMinimumElementGreaterThanOrEqualTo(reportData,1);
	}
	
	@Override
	public long getSendingWindow() {
		// Windows are seconds times 10^9. A minimum of 3 errors gives 900 s and a minimum of 12
		// gives 3600 s.
		if (minimumErrorCount == 0) return 86400*1000000000L;  // tell me once a day
		else if (minimumErrorCount == 1) return 60*1000000000L;  // tell me right away
		else if (minimumErrorCount < 5) return 900*1000000000L;  // tell me every fifteen minutes
		else if (minimumErrorCount < 20) return 3600*1000000000L; // tell me hourly
		else return 86400*1000000000L; // tell me once a day
	}
	
	@Override
	public String getConfigurationID() {
		return "VLED Errors";
	}
	
	@Override
	public String getConfigurationValue() {
		StringBuilder msg = new StringBuilder();
		for (int i = 0; i < report.length; i++) {
			msg.append(report[i]);
			msg.append(":");
		}
		return msg.toString();
	}
	
	// pick the smaller error count when combining the data, so the warning goes out sooner.
	@Override
	public void replacing(UnitDatum datum) {
		if (datum instanceof VledErrorDatum) {
			VledErrorDatum otherDatum = (VledErrorDatum)datum;
			// Only a positive, strictly smaller count is taken, so a current count of 0 is never
			// lowered. The report array is left unchanged.
			if ((otherDatum.minimumErrorCount > 0) && (otherDatum.minimumErrorCount < this.minimumErrorCount)) this.minimumErrorCount = otherDatum.minimumErrorCount;
		}
	}
	
}
