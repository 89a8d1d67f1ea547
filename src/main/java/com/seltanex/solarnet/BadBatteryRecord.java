package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;
import com.seltanex.util.BadBatteryRecordData;
import com.seltanex.util.BadBatteryReportData;
import com.seltanex.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Criteria;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored=true)
public class BadBatteryRecord {
    
    private static final String LOG_ID = BadBatteryRecord.class.getSimpleName();
	
    private static final int DEFAULT_REPORT_DAYS = 10; // Default we will look 10 days into the past.
    /**
     * Shared by all report queries; it is changed only in the static block below, and nearest
     * reads may miss very recent saves.
     */
    private static final FindOptions REPORT_FIND_OPTIONS = new FindOptions();
    
    static {
	REPORT_FIND_OPTIONS.readPreference(ReadPreference.nearest());
    }
	
    @Id public ObjectId id;
	
    @Indexed public String unitID;
    public long date;
    public double minVolts;
    public double maxVolts;
    public long riseTime;
	
    public BadBatteryRecord(){ }
	
    public void save() {
		SolarNetServer.getMorphiaDS().save(this);
    }
	
    /**
     * Returns null when the unit has no records.
     */
    public static BadBatteryRecord getMostRecentReport(String unitID) {
	Query<BadBatteryRecord> query = SolarNetServer.getMorphiaDS().createQuery(BadBatteryRecord.class);
	query.filter("unitID =", unitID);
	query.order("-date");

	FindOptions options = new FindOptions();
	options.readPreference(ReadPreference.nearest());
	options.limit(1);

	return query.get(options);
    }

	
    public static BadBatteryReportData getReport(String unitID) {
	return getReport(unitID, System.currentTimeMillis());
    }
	
    public static BadBatteryReportData getReport(String unitID, long date) {
	return getReport(unitID, date, DEFAULT_REPORT_DAYS);
    }
	
    /**
     * Returns null when the unit has no records in the window.
     */
    public static BadBatteryReportData getReport(String unitID, long date, int days) {
	List<String> unitIDs = new ArrayList<>(1);
	unitIDs.add(unitID);
	List<BadBatteryReportData> report = getReports(unitIDs, date, days);
	if (!report.isEmpty()) {
	    return report.get(0);
	}
	return null;
    }


    public static List<BadBatteryReportData> getReports(List<String> unitIDs) {
	return getReports(unitIDs, System.currentTimeMillis());
    }

	
    public static List<BadBatteryReportData> getReports(List<String> unitIDs, long date) {
	return getReports(unitIDs, date, DEFAULT_REPORT_DAYS);
    }

	

    /**
     * Produces a list of bad battery reports for the given list of units. If the list of units is empty, then bad battery reports for all
     * units will be provided.
     * @param unitIDs The list of units to get the report for.
     * @param date The date to get the report for specified in milliseconds since 1970.
     * @param days How many days to look back.
     * @return A list of BadBatteryReports matching the criteria.
     */
    public static List<BadBatteryReportData> getReports(List<String> unitIDs, long date, int days) {
	Log.info(LOG_ID, "Fetching bad battery report for: "+Utilities.join(",", unitIDs));
	// Window is [date - days, date): with the default 10 days, noon on the 11th covers noon on the
	// 1st inclusive up to noon on the 11th exclusive. Calendar days follow local time, so a DST
	// change makes the span an hour longer or shorter.
	Calendar calendar = Calendar.getInstance();
	calendar.setTimeInMillis(date);
	long endDate = calendar.getTimeInMillis();
	calendar.add(Calendar.DATE, -days);
	long startDate = calendar.getTimeInMillis();
		
	List<BadBatteryReportData> results = new ArrayList<>();
	Query<BadBatteryRecord> query = SolarNetServer.getMorphiaDS().createQuery(BadBatteryRecord.class);
	// unitIDs must not be null; an empty list drops the unit filter and reports on every unit.
	if (unitIDs.isEmpty() || unitIDs.size() <= 0) {
	    Log.info(LOG_ID, "Requesting a report for all units");
	}
	else {
	    Log.info(LOG_ID, "Requesting a report for %d units", unitIDs.size());
	    query.criteria("unitID").in(unitIDs);
	}
	query.and((Criteria) query.criteria("date").greaterThanOrEq(startDate), (Criteria) query.criteria("date").lessThan(endDate));
	// Newest first, so each unit's records are added in descending date order.
	query.order("-date"); // Get the results in descending order so that we don't have to sort them
			
	query.fetch(REPORT_FIND_OPTIONS).forEach(record -> {
		BadBatteryRecordData data = copyOf(record);
				
		/**
		 * If there is already a result for this unit ID then we will add this record to it, otherwise
		 * we will create a new result.
		 */
		Optional<BadBatteryReportData> bbr = results.stream().filter(predicate -> predicate.getUnitID().equals(record.unitID)).findFirst();
		if (bbr.isPresent()) {
		    bbr.get().getRecords().add(data);
		}
		else {
		    String unitID = record.unitID; // Ids starting with AB- denote arrow boards.
		    boolean isArrowBoard = unitID.startsWith("AB-"); // Find the actual unit info from the database.
		    // The "AB-" prefix selects the arrow board collection; all other IDs are looked up as
		    // message boards.
		    Query<? extends AssetInfo> q2 = isArrowBoard ? SolarNetServer.getMorphiaDS().createQuery(ArrowBoard.ArrowBoardInfo.class) : SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class);
		    // Matches _id as an ObjectId when the string is a valid hex id, otherwise as the plain
		    // string.
		    q2.field("_id").equal((ObjectId.isValid(unitID) ? new ObjectId(unitID) : unitID));
		    String unitName = unitID;
		    String orgName = "";
		    AssetInfo unitInfo = q2.get(REPORT_FIND_OPTIONS);
		    // Records for units with no info document are left out of the results.
		    if (unitInfo != null) {
			unitName = unitInfo.name;
			// Find the organizations info.
			Query<? extends Organization> q3 = SolarNetServer.getMorphiaDS().createQuery(Organization.class);
			// organizationID must be a valid ObjectId string, or this constructor throws and ends
			// the whole report.
			q3.field("_id").equal(new ObjectId(unitInfo.organizationID));
			Organization organization = q3.get(REPORT_FIND_OPTIONS);
			// With no matching organization the report keeps an empty organization name.
			if (organization != null) {
			    orgName = organization.name;
			}
			Collection<BadBatteryRecordData> records = new ArrayList<>();
			records.add(data);
			results.add(new BadBatteryReportData(unitID, unitName, orgName, records));
		    }
		}
	    });
		
	return results;
    }

    /**
     * Copies the fields into a plain data object for the report.
     */
    private static BadBatteryRecordData copyOf(BadBatteryRecord record) {
	return new BadBatteryRecordData(record.unitID, record.date, record.minVolts, record.maxVolts, record.riseTime);
    }
	
	
}
