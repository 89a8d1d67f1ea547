package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public class MsgScenarioList extends SolarNetControlMessage {

	public final static int ID = 36;
	
	/** When true, the msg is being sent to the server as a query about scenarios. */
	public boolean query = false;
	
	/** The organization that this list applies to. */
	public String organization;
	
	public ScenarioMsg[] scenarios;
	
	/** Array of updated scenarios. If there are none, this should be null. */
	public ScenarioMsg[] updates;
	
	/** Array of deleted scenarios. If there are none, this should be null. */
	public String[] deletes;
	
	/** 
	 * Report generation request: the report ID, the file prefix, and the start and stop times
	 * of the reported period.
	 */
	public String generateReportID;
	public String generateReportPrefix;
	public long generateReportStartTime;
	public long generateReportStopTime;

	public MsgScenarioList() {
		
	}
	
	/**
	 * The handler receives this message through its scenarioList callback.
	 */
	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.scenarioList(this);
	}

	public static final class ScenarioMsg {
	    
		/** Server populated ID of the scenario. */
	    public String scenarioID;
	    
	    /** The revision number of the scenario. Defaults to zero. */
	    public long revision = 0;

	    /** The name of the scenario.*/
	    public String title;
	    
	    /** If the scenario is active. */
	    public boolean active = true;
	    
	    /** The rules for the scenario. It should always be non-null. */
	    public ScenarioRule[] rules;
	    public CommlossMessage[] commlossMessages;

	    /** The text replacement rules that should be applied to scenario units.
	     * It may be null or omitted if there are no rules. */
		public TextReplacementRule[] textReplacements;
		
		/** The roles for the scenario. */
		public Role[] roles;
		public ScenarioMsg() {
		}

		/**
		 * Shallow copy: arrays and nested objects are shared with m, so changing an element
		 * through either message changes both. endOfWorkzoneUnitID, endOfWorkzoneReportLabel,
		 * workzoneIsSingleRoad, reportDecimalDigits, the two CSV header overrides and
		 * allowUnitSnappingToOppositeLanes are not copied and keep their field defaults.
		 */
		public ScenarioMsg(ScenarioMsg m) {
			this.scenarioID = m.scenarioID;
			this.revision = m.revision;
			this.jobsiteTitle = m.jobsiteTitle;
			this.currentPrecedence = m.currentPrecedence;
			this.title = m.title;
			this.active = m.active;
			this.rules = m.rules;
			this.roles = m.roles;
			this.virtualSources = m.virtualSources;
			this.workzoneActiveControlUnitID = m.workzoneActiveControlUnitID;
			this.lastWorkzoneActiveControlUnitID = m.lastWorkzoneActiveControlUnitID;
			this.permanentSensorIDs = m.permanentSensorIDs;
			this.workzoneSpeedLimit = m.workzoneSpeedLimit;
			this.textReplacements = m.textReplacements;
			this.commlossMessages = m.commlossMessages;
			this.commlossTimeout = m.commlossTimeout;
			this.monitoringAccounts = m.monitoringAccounts;
			this.startOfWorkzoneUnitID = m.startOfWorkzoneUnitID;
			this.additionalActiveWorkzoneReportSensors = m.additionalActiveWorkzoneReportSensors;
			this.reportSensorClasses = m.reportSensorClasses;
			this.useWorkzoneActiveControl = m.useWorkzoneActiveControl;
			this.wazeDynamicTrackingAlerts = m.wazeDynamicTrackingAlerts;
		}

		/** Name of the jobsite in this scenario. */
	    public String jobsiteTitle;
	    
	    /** The currently active precedence of the scenario. */
	    public int currentPrecedence;
	    
		public static final int UPPER_LIMIT_PRECEDENCE=0;
		public static final int LOWER_LIMIT_PRECEDENCE=1;
	        
		private static final String LOG_ID = "ScenarioMsg";
		
			
	    public String toString() {
	        return String.format("{MSG<%s>: \"%s\", JOBSITE: %s, SWZ Active Control=%s, Start of Workzone=%s,  ROLES=[%s] VIRTUAL SENSORS=[%s] RULES=[%s] (commloss: %s) PERM_SENSORS=[%s] WAZE=[%s]}", scenarioID, title, jobsiteTitle, workzoneActiveControlUnitID, startOfWorkzoneUnitID, Arrays.toString(roles), Arrays.toString(virtualSources), Arrays.toString(rules), Arrays.toString(commlossMessages),  Arrays.toString(permanentSensorIDs),
	        		Arrays.toString(wazeDynamicTrackingAlerts));
	    }
	
	    /** Gets the current implementer for this role. */
		public String findRoleImplementerID(String id) {
	    	
	    	// A null id is logged and handed back as null rather than thrown.
	    	if(id == null){
	    		Log.error(LOG_ID, "findRoleImplementerID called with a null id.");
	    		return id;
	    	}
	    	
	    	// With no roles, or no role matching, the id itself is returned, so a unit ID passed
	    	// in comes back unchanged.
	    	if(roles != null) {
	    		// Start by looking for the id as given.
	            for(Role r : roles) {
	            	if(r != null && id.equals(r.id)) {
	            		return r.currentImplementerID;
	            	}
	            }
	            
	            // If we got here, then it wasn't found. Try looking for the part of the id that 
	            // comes before the "::", if it exists..
	            
	            int index = id.indexOf("::");
	            // Fallback on the part before the first "::". For "abc::x", a role with id "abc"
	            // matches. Exact matches were tried first, so they win over the prefix.
	            if(index != -1) {
	            	String sub_id = id.substring(0, index);
	            	for(Role r : roles) {
	            		if(r != null && sub_id.equals(r.id)) {
	                		return r.currentImplementerID;
	            		}
	            	}
	            }
	            
	            
	    	}
	    	return id;
	    }

		/** Returns the implementer identifier that a role has at the provided date. */
	    public String findRoleImplementerID(String id, long date) {
	    	
	    	if(id == null){
	    		Log.error(LOG_ID, "findRoleImplementerID called with a null id.");
	    		return id;
	    	}
	    	
	    	// Unlike the one-argument form, this one has no "::" prefix fallback, so an id without
	    	// an exact match is returned unchanged.
	    	if(roles != null) {
	    		// Start by looking for the id as given.
	            for(Role r : roles) {
	            	if(r != null && id.equals(r.id)) {
	            		// Without any previous implementers, the current one applies.
	            		if(r.previous == null || r.previous.length == 0) {
	            			return r.currentImplementerID;
	            		}
	            		// previous is read newest first: the first entry whose period contains
	            		// date wins, and the last entry counts as the earliest. A date before all
	            		// periods, or in a gap between them, falls through to that last entry.
	            		for(Role.PreviousImplementer i : r.previous) {
	            			// A period runs from startDate inclusive to stopDate exclusive, and a
	            			// stopDate of -1 or 0 means it is still open. For example, startDate
	            			// 100 and stopDate 200 match dates 100 through 199.
	            			if(i.startDate <= date && (i.stopDate == -1 || i.stopDate == 0 || date < i.stopDate)) {
	            				return i.id;
	            			}
	            		}
	            		
	            		// If we get here, return the earliest implementer.
	            		return r.previous[r.previous.length - 1].id;
	            	}
	            }
	    	}
	    	
	    	return id;
	    }

		/** Returns the virtual source definition with the given source ID, or null if 
		 * there is none. */
		public MsgItsDataSources.ItsSource findVirtualSourceDefinition(String sourceID) {
			
			// Returns null both when there are no virtual sources and when none matches. sourceID
			// must be non-null because equals is called on it, and the first match wins.
			if(virtualSources == null) return null;
			
			for(MsgItsDataSources.ItsSource s : virtualSources) {
				if(sourceID.equals(s.id)) {
					return s;
				}
			}
			
			return null;
		}
		

		

		/**
	     * The time in seconds that we will tolerate no communication from a unit. 
	     * The default is 3600 seconds. (One hour) 
		 */
		public int commlossTimeout = 3600; 

		/** Virtual sensor definitions of this scenario. */
		public MsgItsDataSources.ItsSource[] virtualSources;
		
		/** Whether workzone active speed control is used, and the current and last unit IDs 
		 * selected for it (null if none is set). */
		public boolean useWorkzoneActiveControl = false;
		public String workzoneActiveControlUnitID = null;
		public String lastWorkzoneActiveControlUnitID = null;
		public MonitoringAccount[] monitoringAccounts = null;

	
		
		public String[] permanentSensorIDs = null;
		
		public String startOfWorkzoneUnitID = null;
		public String endOfWorkzoneUnitID = null;
		public String endOfWorkzoneReportLabel = null;
		public String[] additionalActiveWorkzoneReportSensors = null;
		public boolean workzoneIsSingleRoad = true;
		public ReportSensorClass[] reportSensorClasses = null;
		public int reportDecimalDigits = 2;
		public String summaryCsvHeaderOverride = null;
		public String detailCsvHeaderOverride =null;
		
		public DynamicTrackingAlert[] wazeDynamicTrackingAlerts;
		
		public boolean allowUnitSnappingToOppositeLanes;
		
		/**
		 * Equality covers scenario content only. scenarioID, revision, jobsiteTitle,
		 * lastWorkzoneActiveControlUnitID, monitoringAccounts, the end-of-workzone fields and the
		 * report formatting fields are not compared.
		 */
		@Override
		public boolean equals(Object other) {
			if(!(other instanceof ScenarioMsg)) return false;
			ScenarioMsg o = (ScenarioMsg) other;

			// title must be non-null on this side, since equals is called on it.
			if(!title.equals(o.title)) return false;
			if(active != o.active) return false;
			if(currentPrecedence != o.currentPrecedence) return false;
			if(!Arrays.equals(rules, o.rules)) return false;
			if(!Arrays.equals(roles, o.roles)) return false;
			if(!Arrays.equals(textReplacements, o.textReplacements)) return false;
			if(!Arrays.equals(virtualSources, o.virtualSources)) return false;
					
			if(commlossTimeout != o.commlossTimeout) return false;
			if(!Arrays.equals(commlossMessages, o.commlossMessages)) return false;		

			if(workzoneSpeedLimit != o.workzoneSpeedLimit) return false; 
			if(useWorkzoneActiveControl != o.useWorkzoneActiveControl) return false;
			// Together with the next line this gives null-safe equality for
			// workzoneActiveControlUnitID.
			if(workzoneActiveControlUnitID != null && !workzoneActiveControlUnitID.equals(o.workzoneActiveControlUnitID)) return false;
			if(workzoneActiveControlUnitID == null && o.workzoneActiveControlUnitID != null) return false;
			if(!Arrays.equals(permanentSensorIDs, o.permanentSensorIDs)) return false;
			
			if(!Utilities.safeEquals(startOfWorkzoneUnitID, o.startOfWorkzoneUnitID)) return false;
			if(!Utilities.safeEquals(additionalActiveWorkzoneReportSensors, o.additionalActiveWorkzoneReportSensors)) return false;
			if(!Utilities.safeEquals(reportSensorClasses, o.reportSensorClasses)) return false;
			
			if(!Arrays.equals(wazeDynamicTrackingAlerts, o.wazeDynamicTrackingAlerts)) return false;
			
			return true;
		}

		/** The speed limit to set while in workzone active period. */
		public int workzoneSpeedLimit;
	}
	
	/** A single statement in a scenario of the form If { SOURCE is CONDITION } THEN { ACTION } */
	public static final class ScenarioRule {

        /**
         * True joins the conditions in sources with AND, false with OR, as toString prints it.
         */
        public boolean and = true;

		/** List of conditions in the scenario. */
	    public ScenarioCondition[] sources;
	    
	    /** List of actions in the scenario. */
	    public ScenarioAction[] actions;
		public ScenarioError[] errorActions;

	    public String toString() {
	        return String.format("{RULE: %s [%s], [%s], err=[%s]}", and ? "AND" : "OR", Arrays.toString(sources), Arrays.toString(actions),Arrays.toString(errorActions));
	    }

        public boolean equals(Object o) {
            if(o instanceof ScenarioRule) {
                ScenarioRule sr = (ScenarioRule)o;
                return this.and == sr.and &&
					Arrays.equals(sr.sources, this.sources) &&
					Arrays.equals(sr.actions, this.actions) &&
					Arrays.equals(sr.errorActions, this.errorActions);
            } else return false;
        }

        /**
         * Only sources and actions are hashed. Rules that differ only in and or errorActions share
         * a hash but still compare unequal, which keeps this consistent with equals.
         */
        @Override
        public int hashCode() {
            return Objects.hash(Arrays.hashCode(sources), Arrays.hashCode(actions));
        }
	    
	}

	/** A calendar entry of a scenario condition. */
	public static final class CalendarEntry {
		
		public String dateType;
		public static final String SINGLE = "Single Date";
		public static final String RANGE = "Range of Dates";
		public static final String DAILY = "Daily";
		public static final String WEEKLY = "Weekly";
		public static final String MONTHLY = "Monthly, Specific Dates";
		public static final String MONTHLY2 = "Monthly, Specific Days";

		/** Types for the dateTypes field. */
		public static final String[] dateTypes = { SINGLE, RANGE, DAILY, WEEKLY, MONTHLY };
		
		public static final String[] MONTHS = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

		/**
		 * Zero-based month index, from JAN as 0 to DEC as 11, the same numbering as
		 * Calendar.MONTH. It is built once when the class loads.
		 */
		public static final Map<String, Integer> MONTH_2_INDEX = new HashMap<String,Integer>() {
			{
				for (int i = 0; i < MONTHS.length; ++i) 
					put(MONTHS[i], i);
			}
		};

		public static final Integer[] DATES29 = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 };
		public static final Integer[] DATES30 = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30 };
		public static final Integer[] DATES31 = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31 };
		
		/**
		 * Ten consecutive years starting at the current year. YEARS calls this only once, at class
		 * load, so a process that runs into a new year keeps the old range.
		 */
		public static final Integer[] getNextTenYears() {
			final Integer[] years = new Integer[10];
			final int year = Calendar.getInstance().get(Calendar.YEAR);
			for (int i = 0;i < years.length; ++i) {
				years[i] = year + i;
			}
			return years;
		}
		
		public static final Integer[] YEARS = CalendarEntry.getNextTenYears();
		public static final String[] DAYS = { "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN" };
		public static final String[] DATES2 = { "1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "9th", "10th", "11th", "12th", "13th", "14th", "15th", "16th", "17th", "18th", "19th", "20th", "21st", "22nd", "23rd", "24th", "25th", "26th", "27th", "28th", "29th", "30th", "31st" };
		public static final String[] HOURS = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };

		/**
		 * Two-digit minutes "00" through "59", with index i holding minute i.
		 */
		public static String[] getMinuteValues() {
			String values[] = new String[60];
			for(int i = 0; i < values.length; i++) {
				if(i < 10) {
					values[i] = "0" + i;
				} else {
					values[i] = "" + i;
				}
			}
			return values;
		}
		public static final String[] MINUTES = getMinuteValues();
		public static final String[] MARKERS = { "AM", "PM" };
		/**
		 * Read once at class load from the JVM's available time zone IDs.
		 */
		public static final String[] TIMEZONES = TimeZone.getAvailableIDs();
				
		/** The parsing for dateValues depends on the dateType field. */
		public String dateValues;
		
		/**
		 * Returns null for any name not in MONTHS, lowercase names included.
		 */
		public static final Integer getMonthIndex(String month) {
			return MONTH_2_INDEX.get(month);
		}

		/**
		 * February always gets 29 dates, whatever the year. Any other name not listed, including
		 * an unknown one, gets 31. month must be non-null, because a switch on a null String
		 * throws NullPointerException.
		 */
		public static Integer[] getDates(String month) {
			switch(month) {
			case "FEB":
				return DATES29;
			case "APR": case "JUN": case "SEP": case "NOV":
				return DATES30;
			default:
				return DATES31;
			}
		}

		public String timeType;
		public static final String ATTIME = "At";
		public static final String FROMTIME = "From";
		public static final String ALLDAY = "All Day";
		
		public String time, startTime, stopTime;

		public CalendarEntry() { }

		public CalendarEntry(String dateType, String dateValues, String timeType, String time, String startTime, String stopTime) {
			super();
			this.dateType = dateType;
			this.dateValues = dateValues;
			this.timeType = timeType;
			this.time = time;
			this.startTime = startTime;
			this.stopTime = stopTime;
		}

		public String toString() {
			return "{CAL: " + dateType + ", " + dateValues + ", " + timeType + ", " + time + startTime + " " + stopTime + " }";
		}

		@Override
		public boolean equals(Object o) {
			if(o == null || !(o instanceof CalendarEntry)) return false;
			
			CalendarEntry ce = (CalendarEntry)o;
			return
				(ce.dateType == this.dateType || (ce.dateType != null && ce.dateType.equals(this.dateType))) &&
				(ce.dateValues == this.dateValues || (ce.dateValues != null && ce.dateValues.equals(this.dateValues))) &&
				(ce.timeType == this.timeType || (ce.timeType != null && ce.timeType.equals(this.timeType))) &&
				(ce.time == this.time || (ce.time != null && ce.time.equals(this.time))) &&
				(this.startTime == ce.startTime || (this.startTime != null && this.startTime.equals(ce.startTime))) &&
				(this.stopTime == ce.stopTime || (this.stopTime != null && this.stopTime.equals(ce.stopTime)));
		}

		/**
		 * startTime and stopTime are compared in equals but not hashed. Entries that differ only
		 * there share a hash, which is still consistent.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(dateType, dateValues, timeType, time);
		}
	};
	
	

	public static final class ScenarioError {		

	    /** List of sources that should trigger the error condition. */
		public ScenarioSource[] source;

	    /** List of actions triggered by an if error condition. */
	    public ScenarioAction[] actions;
		
        public boolean equals(Object o) {
            if(o instanceof ScenarioError) {
                ScenarioError sr = (ScenarioError)o;
                return Arrays.equals(sr.source, this.source) &&
					Arrays.equals(sr.actions, this.actions);
            } else return false;
        }

	}

	public static final class ScenarioCondition {		

		public String id;
		public ScenarioSource source;
	    public ScenarioFilter filter;
	    public double min, max;
	    /** Optional calendar entry of the condition. */
	    public CalendarEntry cal;
	    public boolean workzoneActiveCondition = false;
	    public boolean workzoneActive;

		/** Return the lower limit of a condition based on the current precedence of the scenario. 
		 * With upper limit precedence, we return a slightly raised value (plus 0.0001) 
		 * so that the match will be weak and prevent oscillation with two scenarios that have 
		 * similar rules. */
		public double getMin(int currentPrecedence) { 

			// -1 means no precedence. Example: min 10 under UPPER_LIMIT_PRECEDENCE gives 10.0001.
			// LOWER_LIMIT_PRECEDENCE and -1 return min unchanged.
			if (currentPrecedence != -1) { 

				if (currentPrecedence == ScenarioMsg.UPPER_LIMIT_PRECEDENCE) {
					return min + 0.0001;  
				} 	
			}
	    	return min; 	
	    }
	    
		/** Return the upper limit of a condition based on the current precedence of the 
		 * scenario. With lower limit precedence, we return a slightly lowered value  
		 * (minus 0.0001) so that the match will be weak and prevent oscillation with 
		 * two scenarios that have similar rules. */
	    public double getMax(int currentPrecedence) { 
			// Example: max 50 under LOWER_LIMIT_PRECEDENCE gives 49.9999. UPPER_LIMIT_PRECEDENCE
			// and -1 return max unchanged.
			if (currentPrecedence != -1) { 

				if (currentPrecedence == ScenarioMsg.LOWER_LIMIT_PRECEDENCE) {
					return max - 0.0001; 
				}
			}
	    	return max;
		}

		public String toString() {
	        return "{CND: " + source + ", " + filter + ", " + min + " - " + max + ", " + cal + "}";
	    }

        /**
         * id, workzoneActiveCondition and workzoneActive are not compared. A match requires the
         * other condition's source to be non-null.
         */
        public boolean equals(Object o) {
            if(o == null || !(o instanceof ScenarioCondition)) return false;
            
            ScenarioCondition sc = (ScenarioCondition)o;
            return sc.source != null && sc.source.equals(this.source) &&
                (sc.filter == this.filter || (sc.filter != null && sc.filter.equals(this.filter))) &&
                sc.min == this.min &&
                sc.max == this.max &&
                (sc.cal == this.cal || (sc.cal != null && sc.cal.equals(this.cal)));
        }

        @Override
        public int hashCode() {
            return Objects.hash(source, filter, min, max, cal);
        }

	}

	public static final class ScenarioAction implements Comparable<ScenarioAction> {

		public static final int EMAIL = 0;
		public static final int MESSAGE = 1;
		public static final int ARROWBOARD = 2;
		public static final int SPEED_LIMIT = 3;
		public static final int PARTNER_FEED = 4;
		public static final int PARTNER_FEED_DYNAMIC_TRACKING = 5;


		
	    /** Unique ID of action. */
		public String id;
		
	    /** Type of action. */
	    public int type;
	    
	    public String target;
	    public String targetName;
	    public String subject;
	    public String library;
	    public String message;
	    public String incidentType;
	    
		/** A fixed ID that can be assigned to this message. */
	    public String messageID;    
	    
	    /** If this is an arrowboard message, the pattern to set on the unit. */
	    public int pattern;

	    /** If this is an arrowboard message, the speed limit to set on the unit. */
	    public int speed = -1;

	    public boolean debug = false;

	    public ScenarioAction(){}

	    /**
	     * pattern and speed are not copied, so the copy starts with pattern 0 and speed -1.
	     */
	    public ScenarioAction(ScenarioAction s){
	        this.id = s.id;
	        this.type = s.type;
	        this.target = s.target;
	        this.targetName = s.targetName;
	        this.subject = s.subject;
	        this.library = s.library;
	        this.message = s.message;
	        this.incidentType = s.incidentType;
	        this.debug = s.debug;
	        this.messageID = s.messageID;
	    }
	    
	    public String toString() {
	    	
	    	// With debug set, every toString call also prints the whole action to standard output.
	    	if(debug) System.out.println(String.format("{ACT: [%d] %s (%s), %s / %s", type, targetName, target, subject, message));
	    	
	    	// PARTNER_FEED and PARTNER_FEED_DYNAMIC_TRACKING have no label of their own and return
	    	// the bare targetName.
	    	switch(type) {
	    	case EMAIL:
	    		return "Email: " + targetName;
	    	case MESSAGE:
	    		return "Change Active Message: " + targetName;
	    	case ARROWBOARD:
	    		return "Change Active Pattern: " + targetName;
	    	case SPEED_LIMIT:
	    		return "Change Speed Limit: " + targetName;
	    	default:
	    		return targetName;
	    	}
	    }

        /**
         * library, messageID, pattern, speed and debug are not compared.
         */
        @Override
        public boolean equals(Object o) {
            if(o == null || !(o instanceof ScenarioAction)) return false;
            
            ScenarioAction sa = (ScenarioAction)o;
            return (sa.id == this.id || (sa.id != null && sa.id.equals(this.id))) && 
                    (sa.type == this.type) &&
                    (sa.target == this.target || (sa.target != null && sa.target.equals(this.target))) &&
                    (sa.targetName == this.targetName || (sa.targetName != null && sa.targetName.equals(this.targetName))) &&
                    (sa.subject == this.subject || (sa.subject != null && sa.subject.equals(this.subject))) &&
                    (sa.message == this.message || (sa.message != null && sa.message.equals(this.message))) &&
                    (sa.incidentType == this.incidentType || (sa.incidentType != null && sa.incidentType.equals(this.incidentType)));
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, type, target, subject, message, incidentType);
        }

        /**
         * Orders by targetName ignoring case, and targetName must be non-null on both sides. Two
         * actions that tie in this order need not be equal under equals.
         */
        @Override
        public int compareTo(ScenarioAction o) {
            return targetName.compareToIgnoreCase(o.targetName);
        }
	}

	
	public static final class ScenarioFilter {
		
		public static final int NONE = 0;
		public static final int AVERAGE = 1;

		/** Type of filter. */
	    public int type;
	    
	    public double param;

	    public String toString() {
	        return String.format("{FLTR: [%d] %f}", type, param);
	    }

        @Override
        public boolean equals(Object o) {
            if(o instanceof ScenarioFilter) {
                ScenarioFilter sf = (ScenarioFilter)o;
                return sf.type == this.type &&
                        sf.param == this.param;
            } else return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, param);
        }

	}

	

    public static final class ScenarioSource implements Comparable<ScenarioSource> {
		
		/** Type of source. */
	    public int type;
	    
	    public int lane = -1;
	    
		public String sourceID;

	    /** Name of source.  This is the human readable name of a sensor, for example "Group Name North Longitudinal 1 Health". */
	    public String name;
	    
        /** A client-assigned description of the source. */
        public String description;

	    public double latitude;
	    public double longitude;

	    
	    public String toString() {
	        return String.format("{SRC: type:%d ln:%d %s (%s)}", type, lane, name, sourceID);
	    }

        /**
         * sourceID is not compared. Sources with the same type, name, description, position and
         * lane are equal whatever their IDs.
         */
        public boolean equals(Object o) {
            if(o instanceof ScenarioSource) {
                ScenarioSource ss = (ScenarioSource)o;
                return ss.type == this.type &&
                        (ss.name == this.name || (ss.name != null && ss.name.equals(this.name))) &&
                        (ss.description == this.description || (ss.description != null && ss.description.equals(this.description))) &&
                        ss.latitude == this.latitude &&
                        ss.longitude == this.longitude &&
                        ss.lane == this.lane;
            } else return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, name, description, latitude, longitude, lane);
        }
        
        /**
         * Orders by name ignoring case, and name must be non-null on both sides.
         */
        @Override
        public int compareTo(ScenarioSource o) {
            return this.name.compareToIgnoreCase(o.name);
        }

	}

	public static final class CommlossMessage {
		public String target;
		public String targetName;
		public String library, message;
		public int pattern;
		public String toString() {
			return String.format("{%s (%s): %s.%s}", target, targetName, library, message);
		}
	}

	public static final class TextReplacementRule {
		
		/** The text to replace..*/
		public String text;

		/** The sensor ID to substitute in. */
	    public String sourceID;
	    
	    /** True if the text should be padded. */
	    public boolean pad = false;
	    
	    /** True if the numeric value should be truncated. */
	    public boolean truncate = false;
	    
	    /** The number of decimal places of the value. */
	    public int decimalPlaces = 0;
	    
	    /** Values are rounded to the nearest multiple of this number. */
	    public double roundTo = 1;
	    
	    @Override
	    public boolean equals(Object obj) {
	    	if(obj instanceof TextReplacementRule) {
	    		TextReplacementRule o = (TextReplacementRule)obj;
	    		return 
	    				( text != null ? text.equals(o.text) : text == o.text) &&
	    				( sourceID != null ? sourceID.equals(o.sourceID) : sourceID == o.sourceID) && 
	    				
	    				pad == o.pad &&
	    				truncate == o.truncate &&
	    				decimalPlaces == o.decimalPlaces &&
	    				roundTo == o.roundTo;
	    	}
	    	return false;
	    }
	}


	public static final class Role {
		
		public static final int SOURCE = 0;
		public static final int ACTOR = 1;
		public static final int CAMERA = 2;

		/** A key that should be used to locate the current implementer. */
		public String id;
		
		/** The type of the role. */
		public int roleType;

		/** The type of the units that implements the role now. */
		public int type;

		/** The descriptive name of the role. */
		public String roleName;

		/** The current implementer of the role. This may be a unit ID or virtual sensor expression. */
		public String currentImplementerID;
		
		/** Previous id:time pairs. */
		public PreviousImplementer[] previous;
		
		public boolean deleted = false;
		
		public static class PreviousImplementer {
			public int type;
			public int roleType;
			public String id;
			public MsgItsDataSources.ItsSource source;
			public long startDate, stopDate;
			
			public String toString() {
				return String.format("{%s(%d): id=%s, %tc-%tc, SOURCE=%s}", roleType==ACTOR ? "ACTOR" : "SOURCE", type, id, startDate, stopDate, source);
			}
		}

		/**
		 * Same lookup as ScenarioMsg.findRoleImplementerID(id, date). previous is read newest
		 * first, stopDate is exclusive, -1 or 0 means open, and the last entry is the fallback.
		 * currentImplementerID is used only when previous is null or empty.
		 */
		public String findImplementer(long date) {
			
					if(previous != null && previous.length > 0) {
						for(PreviousImplementer i : previous) {
							if(i.startDate <= date && (i.stopDate == -1 || i.stopDate == 0 || date < i.stopDate)) {
								return i.id;
							}
						}
						
						// If we get here, return the earliest implementer.
						return previous[previous.length - 1].id;
					} else {
						return this.currentImplementerID;
					}
		}

		/** Returns a list of all implementers who implemented this role in the period between
		 * the dates, in reverse chronological order (i.e. the first in the list implemented it most recently). */
		public List<PreviousImplementer> findImplementersBetween(long startDate, long stopDate) {
			
			// Only entries in previous are considered. With no history the result is empty, even
			// though currentImplementerID is set.
			final List<PreviousImplementer> implementers = new ArrayList<>();
			if(previous != null && previous.length > 0) {
				for(PreviousImplementer i : previous) {
					// The overlap test is inclusive at both ends, unlike findImplementer, so an
					// entry stopping exactly at startDate is included. Example: an entry from 100
					// to 200 overlaps a query from 200 to 300.
					if(i.startDate <= stopDate && (i.stopDate == -1 || i.stopDate == 0 || i.stopDate >= startDate)) {
						implementers.add(i);
					}
				}
			}

			// Sorted by startDate descending, newest first, whatever order previous is stored in.
			Collections.sort(implementers, new Comparator<PreviousImplementer>() {
				
				@Override
				public int compare(PreviousImplementer a, PreviousImplementer b) {
					return Long.compare(b.startDate, a.startDate);
				}
			});

			return implementers;
		}
		
		public String toString() {
			// Any roleType other than 0, CAMERA included, prints as "actor".
			return String.format("{%s (%s) [%s] [%d] == %s, PREVIOUS=[%s]}", id, roleName, roleType == 0 ? "source" : "actor", type, currentImplementerID, Arrays.toString(previous));
		}
	}
	
	public static final class MonitoringAccount {
	    public String username;
	    public String accountID;
	    public int errorWindow;
	    
	    @Override
	    public String toString() {
	    	return String.format("{%s (%d) (%s)}", username, errorWindow, accountID);
	    }
	    
	    @Override
	    public boolean equals(Object other) {
	    	if(!(other instanceof MonitoringAccount)) return false;
	    	MonitoringAccount o = (MonitoringAccount)other;
	    	
	    	return Utilities.safeEquals(this.username, o.username) &&
	    			Utilities.safeEquals(this.accountID, o.accountID) &&
	    			this.errorWindow == o.errorWindow;
	    }
	}
	
	public static final class ReportSensorClass {
		public String baseName;
		public String units;
		public String[] sensors = null;
		public String[] targets = null;
		public boolean orderByGps;
		
		public String headerOverride;
		
		/**
		 * targets and headerOverride are not compared.
		 */
		@Override
	    public boolean equals(Object other) {
	    	if(!(other instanceof ReportSensorClass)) return false;
	    	ReportSensorClass o = (ReportSensorClass)other;
	    	return 
	    			Utilities.safeEquals(this.baseName, o.baseName) &&
	    			Utilities.safeEquals(this.units, o.units) &&
	    			Arrays.equals(this.sensors, o.sensors) &&
	    			this.orderByGps == o.orderByGps;
	    }
	}
	
	public static final class DynamicTrackingAlert {

		/** Identifier of this alert instance. */
		public String instanceId;
		
		/** The display name of the alert. */
		public String name;
		
		/** The role ID that this is alerting on. */
		public String roleId;
		
		public String streetNameSubstring;
		
		public int maximumDistanceFeet;
		
		public boolean matchEast, matchWest, matchNorth, matchSouth;

		@Override
	    public String toString() {
			return String.format("{%s=>%s  role: %s,  street: %s}", instanceId, name, roleId, streetNameSubstring);
		}
		
	}
	
}
