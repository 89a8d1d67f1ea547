/*
 * Collects the outcome of one scenario run: an overall success flag, per-address email results,
 * per-unit message results, partner feed results, sensor readings and errors, plus the run's
 * timestamp and duration. Morphia index annotations give single-field indexes on scenarioID and
 * timestamp and a compound index over both. Errors, message results and sensor readings are added
 * through synchronized methods, so several threads can report into one record; the nested result
 * classes are plain holders whose toString forms feed the record's own toString.
 */
package com.seltanex.its;

import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;

import dev.morphia.annotations.Field;
import dev.morphia.annotations.Index;
import dev.morphia.annotations.Indexed;
import dev.morphia.annotations.Indexes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * The compound index orders by scenarioID first, then timestamp, so one scenario's runs can be
 * looked up and ranged by time.
 */
@Indexes(
	@Index(fields = {@Field("scenarioID"),@Field("timestamp")})
)
public class ExecutionRecord
{
	private static final String LOG_ID = "ExecutionRecord";
	
	@Indexed public String scenarioID;
	public String scenarioName;
	public String organizationID;
	public String organizationName;
	public boolean success = false;
	// The lists are final, so the references never change and only their contents grow.
	public final ArrayList<ExecutionRecord.EmailResult> emailResults = new ArrayList<>();
	public final ArrayList<ExecutionRecord.MessageResult> messageResults = new ArrayList<>();
	public final ArrayList<ExecutionRecord.PartnerFeedResult> partnerFeedResults = new ArrayList<>();
	public final ArrayList<ExecutionRecord.SensorReading> sensorReadings = new ArrayList<>();
	public final ArrayList<ExecutionError> errors = new ArrayList<>();
	// Marked transient so the scenario message is left out of the stored record.
	public transient MsgScenarioList.ScenarioMsg scenario;
	@Indexed public long timestamp;
	// Starts at -1, the value before any duration is assigned.
	public long executionDuration = -1;
	
	/**
	 * A single error
	 */
	public static final class ExecutionError {
		public String sourceID;
		public String sourceName;
		public String error;

		@Override
		public String toString() {
			return "{" +sourceID  + ": " + error + "}";
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof ExecutionError) {
				ExecutionError err = (ExecutionError)o;
				// Equality uses only sourceID and error; sourceName is ignored, and hashCode
				// hashes the same two fields so equal errors hash alike.
				return err.sourceID.equals(sourceID) && err.error.equals(error);
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			return Objects.hash(sourceID, error);
		}
	}
	
	public synchronized void addError(ExecutionError err) {
		errors.add(err);
	}
	
	/**
	 * A single sensor reading
	 */
	public static final class SensorReading {
		public String id;
		public double value;
		public double[] values;
		// -2290 marks an unset position
		public double lat = -2290;
		public double lon = -2290;

		@Override
		public String toString() {
			return "{" +id  + ": " + value + (values != null ? " (" + Arrays.toString(values) + ")" : "") +"}";
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof SensorReading) {
				ExecutionRecord.SensorReading sr = (ExecutionRecord.SensorReading) o;
				// Equality uses only id and value; the values array and lat/lon play no part.
				return sr.id.equals(id) && sr.value == value;
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			return Objects.hash(id, value);
		}
	}
	
	public synchronized void addSensorReading(ExecutionRecord.SensorReading r) {
		// The contains check relies on equals above, so a second reading with the same id and
		// value is dropped even if its values or position differ; for example ("t1", 3.0) added
		// twice leaves one entry.
		if (!sensorReadings.contains(r)) sensorReadings.add(r);
	}
	
	public static final class EmailResult {
		public String address;
		public String message;
		public boolean success;
		public String error;
		@Override
		public String toString() {
			// Shows the message on success and the bracketed error otherwise, for example {a =>
			// [timeout]}.
			return "{" +address  + " => " + (success ? message : "[" + error + "]" ) +"}";
		}
	}
	
	public static final class MessageResult {
		public String unitID;
		public String message;
		public boolean success;
		public String error;
		public String messageText;
		// -2290 marks an unset position
		public double lat = -2290;
		public double lon = -2290;
		@Override
		public String toString() {
			return "{" +unitID  + " => " + (success ? message : "[" + error + "]" ) +"}";
		}
	}
	
	public synchronized void addMessageResult(MessageResult result) {
		messageResults.add(result);
	}

	public static final class PartnerFeedResult {
		public int actionType;
		public String unitID;
		public String incidentType;
		public String message;
		public boolean success;
		public String error;
		@Override
		public String toString() {
			return "{" +unitID  + " => " + (success ? message : "[" + error + "]" ) +"}";
		}
	}


	@Override
	public String toString() {
		return String.format("{%s => email: [%s], message: [%s], partner: [%s], sensor: [%s], errors: [%s]}", 
				scenarioID, emailResults, messageResults, partnerFeedResults, sensorReadings, errors
				);
	}
	
	
}
