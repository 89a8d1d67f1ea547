/*
 * Describes an organization's sensors and the data sources they provide, plus lists of sensors and
 * sources to add, remove, deactivate, create or reassign, and hands itself to the handler's
 * itsDataSources method. ItsSensor carries connection and account settings for one sensor.
 * ItsSource carries a reading type; values below 128 are native readings and values of 128 and up
 * are virtual sources. Sources are identified by qualified ids built from a sensor id, a
 * reading-type suffix and sometimes a lane, joined with "::". getQualifiedSourceId,
 * makeQualifiedSourceId, extractSensorIdFromSourceId and sourcePresentInList all rely on that one
 * format.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.info.Log;
import com.seltanex.util.GsonFactory;
import com.seltanex.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MsgItsDataSources extends SolarNetControlMessage
{
	public static final int ID = 37;
	
	public String orgID = null;
	public ItsSensor[] sensors = null;
	public ItsSource[] sources = null;
	public ItsSensor[] sensorsAvailable = null;
	public boolean query = false;

	public String[] addList = null; // list of ids to add

	public String[] nativeSensorRemoveList = null; // list of ids to remove
	public String[] externalSensorRemoveList = null; // list of ids to remove
	public String[] deactivateSourceList = null; // list of source ids to remove

	public ItsSource[] createList = null;
	public ItsSensor[] sensorCreateList = null;
	public String[] sensorReassignList = null;
	
	/**
	 * Values are type strings, not the int constants of ItsSensor.
	 */
	public HashMap<String, String> setSensorType = null; // hash of sensorid : type pairs
	
	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.itsDataSources(this);
	}

	/**
	 * Identity and connection details for one sensor; type holds one of the constants below, and
	 * sourcesProvided lists the sources it supplies.
	 */
	public static final class ItsSensor
	{
		/**
		 * Sensor type codes; NONE (-1) is also the default sensorType of an ItsSource.
		 */
		public static final int NONE = -1;
		public static final int DOPPLER_RADAR = 0;
		public static final int SIDEFIRE_RADAR = 1;
		public static final int BLUETOOTH = 2;
		public static final int THERMOMETER = 3;
		public static final int TRAFFIC_SERVICE = 4;
		public static final int SIMULATED_DOPPLER_RADAR = 5;
		public static final int GPS = 6;

		public int type;
		public String id; // from the sensor vendor: e.g. for BIGworks this will be the tpdoid
		public String name;
		public String description = "";
		public String make;
		public String model;

		public String ipAddress; // may be non-IP in the case of vendors like BIGworks
		public String port; // may be non-IP in the case of vendors like BIGworks
		public String groupID; // for vendors like BIGworks
		public String accessUsername;
		public String accessPassword;

		public String fromDeviceID; // used for MagnetArm simulation.
		public String toDeviceID; // used for MagnetArm simulation.

		public double latitude, longitude;

		public String serviceAccountID=null; // account ID for TrafficService
		public String serviceAccountSecret=null; // account secret for TrafficService

		public ArrayList<ItsSource> sourcesProvided;
		
		public String toString()
		{ 	
			return name;
		}
		
		/**
		 * Equal when type matches and id, name, make, model, ipAddress, port, accessUsername and
		 * accessPassword all match null-safely; description, groupID, coordinates, device ids and
		 * service account fields are ignored.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if(!(obj instanceof ItsSensor))
				return false;
			
			ItsSensor o = (ItsSensor)obj;
			
			if(this.type != o.type)
				return false;
			
			if(!eq(id, o.id)) return false;
			if(!eq(name, o.name)) return false;
			if(!eq(make, o.make)) return false;
			if(!eq(model, o.model)) return false;
			
			if(!eq(ipAddress, o.ipAddress)) return false;
			if(!eq(port, o.port)) return false;
			if(!eq(accessUsername, o.accessUsername)) return false;
			if(!eq(accessPassword, o.accessPassword)) return false;
			
			return true;
		}
		
		/**
		 * Uses only type, id and name, a subset of what equals compares, so sensors that are equal
		 * hash alike.
		 */
		public int hashCode()
		{
			return type ^ id.hashCode() ^ name.hashCode();
		}
		
		/**
		 * Null-safe string equality: two nulls are equal, while a null and a non-null are not.
		 */
		private boolean eq(String a, String b)
		{
			if(a == b) return true;
			if(a == null || b == null) return false;
			return a.equals(b);
		}
	}

	/**
	 * One data stream; its readingType decides the qualified id format, the units reported by
	 * getUnits and whether isVirtual holds.
	 */
	public static final class ItsSource
	{
		/**
		 * Shared empty array, for returning no sources without allocating a new one.
		 */
		public static final ItsSource[] NULL_ARRAY = new ItsSource[0];

		// native sensor reading types will always be < 128, virtual sources (that can apply filters) will always be >= 128.
		// native sources
		public static final int RADAR = 0;
		public static final int THERMOMETER = 1;
		public static final int CALENDAR = 2;
		public static final int TIME = 3;
		public static final int BLUETOOOTH_VOLUME = 4;
		public static final int BLUETOOTH_TRAVEL_TIME = 5;
		public static final int RADAR_BOTTOM_QUARTILE = 6;
		public static final int RADAR_TOP_QUARTILE = 7;
		public static final int RADAR_COUNT = 8; // for v-count.
		public static final int RADAR_VOLUME = 9; // for sidefire radar lane volume
		public static final int RADAR_GAP = 10; // for sidefire radar lane GAP
		public static final int RADAR_COUNT_CLASS1 = 11;  // for v-count.
		public static final int RADAR_COUNT_CLASS2 = 12;  // for v-count.
		public static final int RADAR_COUNT_CLASS3 = 13;  // for v-count.
		public static final int RADAR_COUNT_CLASS4 = 14;  // for v-count.
		public static final int RADAR_OCCUPANCY = 15;
		public static final int TRAFFIC_SERVICE_DISTANCE = 16;
		public static final int TRAFFIC_SERVICE_TRAVEL_TIME = 17;
		public static final int TRAFFIC_SERVICE_AVERAGE_SPEED = 18;
		public static final int TRAFFIC_SERVICE_BASE_TRAVEL_TIME = 19;
		public static final int TRAFFIC_SERVICE_BASE_AVERAGE_SPEED = 20;
		public static final int SIMULATED_RADAR = 21;
		public static final int GPS = 22;
		public static final int SWZ_ACTIVE_SWITCH = 23;

		// virtual sources
		public static final int AVERAGE = 128;
		public static final int MIN = 129;
		public static final int MAX = 130;

		public static final int SPEED_AND_DISTANCE = 131;
		public static final int DISTANCE = 132;
		public static final int SPEED_TO_TRAVEL_TIME = 133;

		public static final int FALLBACK = 134;
		public static final int PASSTHROUGH = 135; // simple filter

		/**
		 * One of the constants above; makeQualifiedSourceId, getUnits, isVirtual and
		 * isTrafficServiceSource all branch on it.
		 */
		public int readingType;
		public transient Object iconSuppliedByCallback;

		public int sensorType = -1; // NONE
		public String id; // based on sensorType. e.g. for BIGworks "<tpdoid>-<type>"
		public String name;
		public String description;
		public double latitude, longitude; // expected field if from sensor that has its own lat long defined
		public String sensorID; // if null, id is used as the sensor id

		public boolean tolerateAbsentSources;
		public boolean detectErrorsInSecondarySources;

		public ArrayList<String> sourceIDs; // for container sources

		public double roadDistance; // used for doing traffic reports

		public int lane = -1; // -1==not specified

		// for the doppler driver only
		public boolean virtualReturnsSpeed = false; // return mph for vc vsc vcc1 - cc4
		public double constant = -2290; // doppler driver: used for converting bias to speed
		public double maxSensorDistance;

		// for sidefire driver only
		public int[] speedBins;

		/**
		 * Falls back to id when sensorID is null: sensorID null and id "s1" gives "s1".
		 */
		public String getSensorId()
		{
			if (sensorID != null){
				return sensorID;
			}
			return id;
		}
		
		/**
		 * A sensorID that differs from id means id already carries the qualified form, so it is
		 * returned unchanged (sensorID "s1", id "s1::avs" gives "s1::avs"). Otherwise the id is
		 * built from scratch.
		 */
		public String getQualifiedSourceId() {
			if((this.sensorID != null)&&(!this.sensorID.equals(this.id))){
				//already qualified
				Log.debug("ItsSource","source id is already qualified id="+this.id);
				return this.id;
			}
			else{
				return makeQualifiedSourceId();
			}
		}
		
		/**
		 * Uses sensorID, else id, as the base and throws when both are null or blank. With
		 * sensorID null, id "s1" and readingType THERMOMETER, the result is "s1::1".
		 */
		public String makeQualifiedSourceId()
		{
			String mySensorId = this.sensorID;
			if(mySensorId == null){
				mySensorId = this.id;
			}
			if(mySensorId == null || mySensorId.trim().isEmpty()){
				throw new RuntimeException("cannot make qualified ID for "+GsonFactory.getDefaultInstance().toJson(this));
			}
			return ItsSource.makeQualifiedSourceId(mySensorId,this.readingType,this.lane);
		}
		
		/**
		 * The separator "::" alone marks an id as qualified; a null argument throws
		 * NullPointerException.
		 */
		public static boolean isQualifiedSourceId(String sourceID) {
			return sourceID.contains("::");
		}

		/**
		 * Returns the part before the first "::": "s1::vcc1::2" gives "s1", and an id without the
		 * separator comes back whole.
		 */
		public static String extractSensorIdFromSourceId(String sourceId){
			return sourceId.split("::")[0];
		}
		
		/**
		 * An id that already contains "::" is returned untouched, whatever readingType and lane
		 * say, so qualifying twice does not stack suffixes.
		 */
		public static String makeQualifiedSourceId(String sensorOrSourceID, int readingType, int lane)
		{		
			String uniqueId = null;

			if(isQualifiedSourceId(sensorOrSourceID)) {
				//already qualified
				return sensorOrSourceID;
			}
			
			// Radar-family types, meaning RADAR and the codes 6 through 15, get a fixed text
			// suffix instead of the numeric code.
			if((readingType == RADAR)||
				((readingType >= RADAR_BOTTOM_QUARTILE)&&(readingType <= RADAR_OCCUPANCY))){
					switch(readingType) {
					case ItsSource.RADAR:
						// RADAR is the only radar type where the lane is optional: a negative lane
						// gives "s1::avs", and lane 2 gives "s1::avs::2".
						if(lane < 0) {
							uniqueId = sensorOrSourceID+"::avs";
						}
						else{
							uniqueId = sensorOrSourceID+"::avs::"+lane;
						}
						break;
					case ItsSource.RADAR_TOP_QUARTILE:
							uniqueId = sensorOrSourceID+"::tqs";
							break;
					case ItsSource.RADAR_BOTTOM_QUARTILE:
							uniqueId = sensorOrSourceID+"::bqs";
							break;
					case ItsSource.RADAR_COUNT:
							uniqueId = sensorOrSourceID+"::vc";
							break;
					case ItsSource.RADAR_COUNT_CLASS1:
						// Class counts, volume and gap need a lane of 1 or more. The unspecified
						// lane -1, or lane 0, throws instead of producing an id.
						if(lane < 1) {
							throw new RuntimeException("invalid lane for sidefire lane="+lane);
						}else{
							uniqueId = sensorOrSourceID+"::vcc1::"+lane; 
						}
						break;
					case ItsSource.RADAR_COUNT_CLASS2:
							if(lane < 1) {
								throw new RuntimeException("invalid lane for sidefire lane="+lane);
							}else{
								uniqueId = sensorOrSourceID+"::vcc2::"+lane; 
							}
							break;
					case ItsSource.RADAR_COUNT_CLASS3:
							if(lane < 1) {
								throw new RuntimeException("invalid lane for sidefire lane="+lane);
							}else{
								uniqueId = sensorOrSourceID+"::vcc3::"+lane; 
							}
							break;
					case ItsSource.RADAR_COUNT_CLASS4:
							if(lane < 1) {
								throw new RuntimeException("invalid lane for sidefire lane="+lane);
							}else{
								uniqueId = sensorOrSourceID+"::vcc4::"+lane; 
							}
							break;
					case ItsSource.RADAR_VOLUME:
							if(lane < 1) {
								throw new RuntimeException("invalid lane for sidefire lane="+lane);
							}else{
								uniqueId = sensorOrSourceID+"::vl::"+lane;
							}
							break;
					case ItsSource.RADAR_GAP:
						if(lane < 1) {
							throw new RuntimeException("invalid lane for sidefire lane="+lane);
						}else{
							uniqueId = sensorOrSourceID+"::vg::"+lane;
						}
							break;
					default:
						throw new RuntimeException("unknown reading type for radar readingType="+readingType);										
				}				  				
			}
			else{
				// CALENDAR and every virtual type (128 and up) keep the bare id. Other
				// non-negative native types append their number, for example THERMOMETER on "s1"
				// gives "s1::1".
				if((readingType == CALENDAR)||(readingType >= AVERAGE)){ 
					// the lane does not matter here
					uniqueId = sensorOrSourceID;
				}
				else if(readingType >= 0) {
					uniqueId = sensorOrSourceID+"::"+readingType;
				}
				else{
					// A negative reading type throws here, such as the -1 that
					// getReadingTypeFromString returns for unknown names.
					throw new RuntimeException("reading type is not set sensorID="+sensorOrSourceID);
				}
			}
			return uniqueId;
		}

		/**
		 * Maps the suffix text used by makeQualifiedSourceId back to its constant: "vcc3" gives
		 * 13. A null name throws NullPointerException at the first equals call.
		 */
		public static int getReadingTypeFromString(String readingTypeName){
			int readingType = -1;
			if(readingTypeName.equals("avs")){
				readingType = RADAR;
			}
			else if(readingTypeName.equals("bqs")){
				readingType = RADAR_BOTTOM_QUARTILE;
			}
			else if(readingTypeName.equals("tqs")){
				readingType = RADAR_TOP_QUARTILE;
			}
			else if(readingTypeName.equals("vc")){
				readingType = RADAR_COUNT;
			}
			else if(readingTypeName.equals("vl")){
				readingType = RADAR_VOLUME;
			}
			else if(readingTypeName.equals("vg")){
				readingType = RADAR_GAP;
			}
			else if(readingTypeName.equals("vcc1")){
				readingType = RADAR_COUNT_CLASS1;
			}
			else if(readingTypeName.equals("vcc2")){
				readingType = RADAR_COUNT_CLASS2;
			}
			else if(readingTypeName.equals("vcc3")){
				readingType = RADAR_COUNT_CLASS3;
			}
			else if(readingTypeName.equals("vcc4")){
				readingType = RADAR_COUNT_CLASS4;
			}
			else{
				// Any other text is tried as a number, matching the "::<readingType>" form: "1"
				// gives 1, and "x" leaves -1.
				try{
					readingType = Integer.parseInt(readingTypeName);
				}
				catch(NumberFormatException e){
					//continue
				}
			}
			return readingType;
		}
		
		
		@Override
		public String toString()
		{ 	
			return name;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			// Equal when readingType matches, id and name match null-safely, the description check
			// passes, and both latitude and longitude differ by less than 1E-5.
			if(!(obj instanceof ItsSource))
				return false;
			
			ItsSource o = (ItsSource)obj;
			
			if(this.readingType != o.readingType)
				return false;
			
			if(id != o.id && (id == null || !id.equals(o.id))) return false;
			if(name != o.name && (name == null || !name.equals(o.name))) return false;
			if(description != o.description && (description == null || !description.equals(o.description) || lane != o.lane)) return false;
			
			if(!(Math.abs(latitude - o.latitude) < 1E-5)) return false;
			if(!(Math.abs(longitude - o.longitude) < 1E-5)) return false;
			return true;
		}
		
		public int hashCode()
		{
			// Combines readingType with the id and name hashes, counting a null as 0; these fields
			// are all checked by equals, so equal sources hash alike.
			return readingType ^ (id != null?id.hashCode():0) ^ (name != null?name.hashCode():0);
		}
		
		/**
		 * Threshold 128 matches AVERAGE, the first virtual constant.
		 */
		public boolean isVirtual()
		{
			return readingType >= 128;
		}
		
		public String getUnits()
		{
			return getUnits(readingType);
		}
		
		/**
		 * Only the listed types have units; anything else, for example RADAR_COUNT (8), gives
		 * "[unknown]".
		 */
		public static String getUnits(int readingType)
		{
			if(readingType == RADAR)
				return "speed";
			else if(readingType == THERMOMETER)
				return "temp";
			else if(readingType == BLUETOOTH_TRAVEL_TIME)
				return "time";
			else if(readingType == CALENDAR)
				return "time";
			else if(readingType == TIME)
				return "time";
			else if(readingType == TRAFFIC_SERVICE_DISTANCE)
				return "distance";
			else if(readingType == TRAFFIC_SERVICE_AVERAGE_SPEED)
				return "average speed";
			else if(readingType == TRAFFIC_SERVICE_TRAVEL_TIME)
				return "travel time";
			else if(readingType == TRAFFIC_SERVICE_BASE_AVERAGE_SPEED)
				return "base average speed";
			else if(readingType == TRAFFIC_SERVICE_BASE_TRAVEL_TIME)
				return "base travel time";
			else
				return "[unknown]";
		}

		/**
		 * Produces "{id/name/description<readingType>: [sourceIDs]}", with the source ids joined
		 * by ", " through Utilities.join.
		 */
		public String toDebugString()
		{
			return String.format("{%s/%s/%s<%d>: [%s]}", id, name, description, readingType, Utilities.join(", ", sourceIDs));
		}

		public boolean isTrafficServiceSource()
		{
			return isTrafficServiceReadingType(readingType);
		}

		/**
		 * Checks whether the list holds a source with the qualified id made from the given sensor id, reading type and lane.
		 * @param sensorId
		 * @param readingType
		 * @param lane
		 * @param sourceList
		 * @return
		 */
		public static boolean sourcePresentInList(String sensorId, Integer readingType, Integer lane, List<ItsSource> sourceList)
		{
			// A null lane becomes -1; readingType must be non-null because intValue is called on
			// it. Exceptions from makeQualifiedSourceId, such as a bad lane, propagate to the
			// caller.
			String uniqueId = ItsSource.makeQualifiedSourceId(sensorId, readingType.intValue(), lane != null ? lane.intValue():-1);
			
			// Linear scan comparing against each source's getQualifiedSourceId; an empty list
			// gives false.
			for (ItsSource s : sourceList)
			{
				if (s.getQualifiedSourceId().equals(uniqueId))
					return true;
			}
			return false;	
		}

		/**
		 * True only for the five codes 16 through 20.
		 */
		public static boolean isTrafficServiceReadingType(int readingType)
		{
			return (readingType == TRAFFIC_SERVICE_DISTANCE
					|| readingType == TRAFFIC_SERVICE_AVERAGE_SPEED
					|| readingType == TRAFFIC_SERVICE_TRAVEL_TIME
					|| readingType == TRAFFIC_SERVICE_BASE_AVERAGE_SPEED
					|| readingType == TRAFFIC_SERVICE_BASE_TRAVEL_TIME);
		}
	}
	
	/**
	 * Arrays.toString prints "null" for unset arrays and shows each source through its toString,
	 * which is its name.
	 */
	@Override
	public String toString()
	{
		return String.format("{query=%b, sources=[%s], addList=[%s], nativeSensorRemoveList=[%s],  externalSensorRemoveList=[%s]}", query, Arrays.toString(sources), Arrays.toString(addList), Arrays.toString(nativeSensorRemoveList), Arrays.toString(externalSensorRemoveList));
	}
}
