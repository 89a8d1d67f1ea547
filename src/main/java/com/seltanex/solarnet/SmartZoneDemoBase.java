/*
 * Assembles everything a new demo organization needs and persists part of it. It builds request
 * messages for the organization, its login account, twenty mock message-board units, data sources,
 * a jobsite, and scenarios copied from fixed templates. It also saves radar and travel-time
 * sensors and copies of library sequences through the Morphia datastore. The steps share state:
 * the sensorIDs slot array and two name-to-ID maps are filled by createSensors,
 * getSourceCreateMessage, getPublicIPSensorCreateMessage and storeBlueToadSensors, and are then
 * read by the source builders, getScenarioCreateMessages (through getRules) and
 * getRadarSimulators. The filling steps must therefore run first, or the later steps read null
 * IDs.
 */
package com.seltanex.solarnet;

import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.its.PhysicalSensor;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.solarnet.messages.MsgCreateOrganization;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.bson.types.ObjectId;

/**
 * Holds per-demo state in instance fields: sensorIDs is overwritten slot by slot, and the
 * scenarios list only grows. One instance should therefore serve one organization's setup.
 */
public class SmartZoneDemoBase
{
	private final String LOG_ID = "SmartZoneDemoBase";

	// Make a list of the types of the sensors that we want in the demo.
	// String in this order: <NS=Null set, DRS=Doppler Radar,SRS=Sidefire Radar>.

	private String[] sensor_type_list = {  "DRS",
													   "SRS",
													   "DRS",
													   "NS",
													   "SRS",
													   "NS",
													   "DRS",
													   "DRS",
													   "NS",
													   "SRS",										   
													   "NS",
													   "DRS",
													   "NS",
													   "NS",
													   "DRS",
													   "SRS",
													   "DRS",
													   "NS",
													   "SRS",
													   "NS",
													 }; 
	/**
	 * Marks the new organization as an active demo, non-enterprise, with an absolute expiry in
	 * epoch milliseconds. The same value is shown in the log through Date.
	 */
	public MsgCreateOrganization getOrgCreateMessage(String orgName, int validDays)
	{
		
		// With validDays of 0 the product is 0, so the expiry is the current time.
		long calc_expiry = System.currentTimeMillis() + (889032704 * validDays);
		
		Log.info(LOG_ID, "Creating a SmartZone demo for " + orgName + " which will expire on " + new Date(calc_expiry));

		MsgCreateOrganization msg = new MsgCreateOrganization();

		msg.name = orgName;
		msg.enabled = true;
		msg.comment = "";
		msg.enterprise = false;
		msg.isSmartZoneDemo = true;
		msg.isSmartZoneDemoActive = true;
		msg.smartZoneDemoExpiration = calc_expiry;

		return msg;

	}


	/**
	 * Every demo organization gets an account with the fixed username "demo". It may create
	 * messages, schedule them, configure units and create accounts, but it may not create
	 * organizations or act as a super user. A null unitRestrictionList is passed through
	 * unchanged.
	 */
	public MsgCreateAccount getUserCreateMessage(String orgID)
	{
		MsgCreateAccount msg = new MsgCreateAccount();

		msg.organization = orgID;
		msg.enabled = true;
		msg.deleted = false;
		msg.username = "demo";
		// A setting, so that a server can give its demo accounts a password of its own.
		msg.password = System.getProperty("seltanex.demoPassword", "password");
		msg.fullName = "Demo User";
		msg.email = "";
		msg.canCreateMessages = true;
		msg.canScheduleMessages = true;
		msg.canConfigureUnit = true;
		msg.canCreateAccounts = true;
		msg.canCreateOrganizations = false;
		msg.isSuperUser = false;
		msg.unitRestrictionList = null;
		msg.notificationWindowMillis = 0;

		return msg;
	}
	
	//
	//  SmartZone Section
	//	 Creates one virtual sign unit for each entry in the type list above.
	//	 In the type list above the first two demo boards will be DRS and SRS. 
	//  SRS => SideFire Radar,  DRS => Doppler Radar,  NS => No Sensor
	//

	HashMap<String,String> sensor_name_to_id = new HashMap<String,String>();
	/**
	 * Maps source or sensor names to the IDs that getRules writes into scenario conditions when no
	 * special name rule matches. Entries come from getSourceCreateMessage (board source name to
	 * board ID), getPublicIPSensorCreateMessage (sensor name to address-based ID) and
	 * storeBlueToadSensors.
	 */
	HashMap<String,String> source_name_to_id = new HashMap<String,String>();
	/**
	 * Builds one mock NTCIP unit per sensor_type_list entry, in list order, so the result always
	 * has the list's length. The entry's type code is embedded in the unit name, and the other
	 * methods later match on that name.
	 */
	public MsgCreateUnit[] getUnitCreateMessages(String orgID)
	{
		
		MsgCreateUnit[] msgs = new MsgCreateUnit[sensor_type_list.length];

		for (int i=0; i < sensor_type_list.length; i++) {
		 	MsgCreateUnit msg = new MsgCreateUnit();
		 	
		 	msg.organization = orgID;
		 	msg.assetType = 0;
		 	// The number is 1-based: i = 1 gives "Message Board SRS Demo 2". createSensors and
		 	// getSourceCreateMessage find boards by these exact texts, so changing the format or
		 	// the type list breaks their matching.
		 	msg.name = "Message Board " +  sensor_type_list[i]  + " Demo " + ( i + 1 );
		 	msg.connectionType = "ntcip";
		 	msg.connectionAddress = "";
		 	msg.mockUnitType = "mock_ntcip";
		 	msg.password = "";
		 	msg.description = ""; 
		 	msg.active = true;
		 	msg.connectionless = false;
		 	
		 	msgs[i] = msg;
		}
		return msgs;
	}

	//
	//  Stores a physical radar sensor for each SRS and DRS board
	//  and remembers the board IDs.
	//
	public void createSensors(List <Asset> assets,Organization org1)
	{
		// Restarts at 0 on every call and advances once per radar board, so a repeated call
		// overwrites the same slots.
		int sensorSlot = 0;
		for (int i=0; i < assets.size(); i ++) {
			// Matching uses substrings of the asset name. Names without "SRS" or "DRS" are skipped
			// and take no slot.
			if (assets.get(i).getName().contains("SRS")) {
				// need to specify the lanes 
				ArrayList<Integer> availableLanes = new ArrayList<Integer>();
				// These lane sets must agree with the lanes getRadarSimulators drives for the same
				// slots. For example, board 2 gets lanes 1 to 3, matching sims 0 to 2 on slot 1.
				// An SRS board whose number is not listed here still gets a sensor, but with an
				// empty lane list.
				if ( assets.get(i).getName().contains("SRS Demo 2") ) {
					availableLanes.add(1);
					availableLanes.add(2);
					availableLanes.add(3);
				}
				else if ( assets.get(i).getName().contains("SRS Demo 5") ) {
					availableLanes.add(1);
					availableLanes.add(2);
					
				}
				else if ( assets.get(i).getName().contains("SRS Demo 10") ) {
					availableLanes.add(1);
					availableLanes.add(2);
					availableLanes.add(3);
					availableLanes.add(4);
				}
				else if ( assets.get(i).getName().contains("SRS Demo 16") ) {
					availableLanes.add(1);
					availableLanes.add(2);
				}
				else if ( assets.get(i).getName().contains("SRS Demo 19") ) {
					availableLanes.add(1);
					availableLanes.add(2);
				}
				
					
				// The cast requires every SRS or DRS asset to be a MessageBoard, otherwise a
				// ClassCastException stops the loop. Sidefire boards pass 1 with their lanes, and
				// doppler boards pass 0 with null.
				SolarNetServer.getMorphiaDS().save(new PhysicalSensor(org1, ((MessageBoard)assets.get(i)).getSmartzoneRadarSensorDescription(1,availableLanes)));
				// The slot receives the board's Mongo ID, not an ID of the saved PhysicalSensor.
				// Simulators and sources refer to the board through this ID.
				sensorIDs[sensorSlot++] = assets.get(i).getMongoID();
			} 
			else if (assets.get(i).getName().contains("DRS")) {
				SolarNetServer.getMorphiaDS().save(new PhysicalSensor(org1, ((MessageBoard)assets.get(i)).getSmartzoneRadarSensorDescription(0,null)));
				sensorIDs[sensorSlot++] = assets.get(i).getMongoID();
			}
			// NS boards take no slot: slots 0-11 hold the 12 radar boards in list order, as
			// getRadarSimulators expects; 12-15 and 16-48 belong to the public IP and BlueTOAD steps.
			
		}
			
	}


	/**
	 * Creates at most one average-speed source per radar board, keyed by the board's Mongo ID.
	 * Only boards named in the exact-match chain below produce one. Each created source is also
	 * recorded in source_name_to_id.
	 */
	public MsgItsDataSources getSourceCreateMessage(String orgID, ArrayList<Asset> assets)
	{
		MsgItsDataSources msg = new MsgItsDataSources();
		msg.orgID = orgID;

		ArrayList<MsgItsDataSources.ItsSource>sources = new ArrayList<MsgItsDataSources.ItsSource>();
		
		// create one source for each board , sensor list types are in order with boards 
		for (int i=0; i < assets.size(); i ++) {
			
			// The DRS test runs after the SRS test, so a name containing both codes would end up
			// as type 0.
			int type = -1;  // null set
			if  (assets.get(i).getName().contains("SRS")) {
				 type = 1;
			}
			if  (assets.get(i).getName().contains("DRS")) {
				 type = 0;
			}
			
			// need to do for each lane if sidefire vs single sensor for appropriate sources so seperate by board
			if (type == 0 || type == 1) {
				
					// add all the sensors that have a result (where we have data sources) 
					// setting the name here manually sorry. 

					MsgItsDataSources.ItsSensor ssr = new MsgItsDataSources.ItsSensor();
					ssr.id = assets.get(i).getMongoID();
					ssr.type = type;
					
					int lane = 0;
					String name = "";
					
					// Uses exact name equality, so only DRS 1, 3, 7, 8 and SRS 2, 5, 10 get a
					// source. Each sidefire source uses one lane from the lanes createSensors gave
					// its board: lane 3 of 1 to 3, lane 1 of 1 to 2, and lane 4 of 1 to 4.
					if (assets.get(i).getName().equals("Message Board DRS Demo 1")) {
						name  ="Message Board DRS Demo 1 Average Speed";
					}
					else if (assets.get(i).getName().equals("Message Board SRS Demo 2")) {
						name  ="Message Board SRS Demo 2 Average Speed - Lane 3";
						lane=3;
					}
					else if (assets.get(i).getName().equals("Message Board DRS Demo 3")) {
						name  ="Message Board DRS Demo 3 Average Speed";
					}
					else if (assets.get(i).getName().equals("Message Board SRS Demo 5")) {
						// we have a second side fire simulator, but one is enough with two lanes for now
						name  ="Message Board SRS Demo 5 Average Speed - Lane 1";
						lane=1;
					}
					else if (assets.get(i).getName().equals("Message Board DRS Demo 7")) {
						name  ="Message Board DRS Demo 7 Average Speed";
					}
					else if (assets.get(i).getName().equals("Message Board DRS Demo 8")) {
						name  ="Message Board DRS Demo 8 Average Speed";
					}
					else if (assets.get(i).getName().equals("Message Board SRS Demo 10")) {
						name  ="Message Board SRS Demo 10 Average Speed - Lane 4";
						lane=4;
					}

					// The remaining radar boards (12, 15, 16, 17, 19) keep an empty name and
					// contribute no source.
					if (!name.isEmpty() ) {
					
						MsgItsDataSources.ItsSource src = new MsgItsDataSources.ItsSource();
						
						src.readingType = 0;  // 0 is speed
						src.sensorType = type; // 0 is DRS (doppler radar speed) , 1 = srs(Sidefire radar speed)
						src.name = name;
						src.id = assets.get(i).getMongoID();
						src.lane = lane;

						sources.add(src);
						// to make conditions work when checking for notifications
						source_name_to_id.put(name, src.id);
					}
			}
		}
	
		// Copies the collected sources into the array the message expects. If no board matched,
		// the array has zero length.
		msg.createList = new MsgItsDataSources.ItsSource[sources.size()];

		for (int i=0; i < sources.size(); i++) {
			msg.createList[i] = sources.get(i);
		}

		return msg;
	}

	//
	//  Data for sensors from the board level
	//
	
	public MsgItsDataSources getPublicIPSensorCreateMessage(String orgID)
	{
		// Defines four fixed network sensors. The leading 1 marks the two sidefire ones and 0 the
		// two doppler ones, the same codes as the source sensorType. Each ID is the address text
		// with orgID appended, which keeps the IDs distinct between organizations.
		List<PublicIpSensorData> sensor_data = new ArrayList<PublicIpSensorData>();
		sensor_data.add(new PublicIpSensorData(1,"Wavetronix sidefire [10.1.1.2000]","Wavetronix","SmartSensor HD","10.1.1.2000" + orgID,"12345",""));     // sensor 1
		sensor_data.add(new PublicIpSensorData(1,"Houston Radar sidefire [10.1.1.2001]","Houston Radar","SpeedLanePro","10.1.1.2001" + orgID,"123",""));	 // sensor 2
		sensor_data.add(new PublicIpSensorData(0,"Houston Radar doppler [10.1.1.2002]","Houston Radar","DR-500","10.1.1.2002" + orgID,"123",""));	  // sensor 3
		sensor_data.add(new PublicIpSensorData(0,"Decataur doppler [10.1.1.2003]","Decataur","SI-3","10.1.1.2003" + orgID,"123",""));					 // sensor 4
			
		// could be fun to figure out how to automate this properly TODO  hack
		sensorIDs[12] = "10.1.1.2000" + orgID;
		// Slots 12 to 15 follow the order of the list above. getRules maps any condition name
		// containing each address to these slots. getRadarSimulators drives slots 12 and 13 with
		// per-lane simulators, and slots 14 and 15 with the single-sensor form.
		sensorIDs[13] = "10.1.1.2001" + orgID;
		sensorIDs[14] = "10.1.1.2002" + orgID;
		sensorIDs[15] = "10.1.1.2003" + orgID;
		
		MsgItsDataSources msg = new MsgItsDataSources();
		msg.sensorCreateList = new MsgItsDataSources.ItsSensor[sensor_data.size()];
		msg.orgID = orgID;

		for (int i=0; i < sensor_data.size(); i++) {
			PublicIpSensorData data = sensor_data.get(i);
			
			MsgItsDataSources.ItsSensor s = new MsgItsDataSources.ItsSensor();
			
			s.id = data.ip;
			s.name = data.name;
			s.type = data.type;
			s.make = data.make;
			s.model = data.model;
			s.ipAddress = data.ip;
			s.port = data.port;
			s.description = data.description;
			
			msg.sensorCreateList[i] = s;
			
			// Both maps get name to address ID, so getPublicIPSourceCreateMessage can resolve its
			// sensors by name and getRules can fall back to them.
			source_name_to_id.put(s.name, data.ip); // sensor id is the ip in this case
			sensor_name_to_id.put(data.name, data.ip);
		}

		return msg;
	}

	//
	//  Create the data sources
	//
	public MsgItsDataSources getPublicIPSourceCreateMessage(String orgID)
	{
		// Reads sensor_name_to_id, so getPublicIPSensorCreateMessage must run first, or every ID
		// here is null. These source names are not added to source_name_to_id; getRules resolves
		// them through the address substring instead.
		List<SensorSourceData> source_data = new ArrayList<SensorSourceData>();

		// By the magic of notifications having to reference the source name insted this will automatically get the source Id
		
		String namews1 = "Wavetronix sidefire [10.1.1.2000]";
		String sensorIDws1 = sensor_name_to_id.get(namews1);  
		// Arguments are sensor ID, reading type, sensor type, name, ID and lane. Here reading type
		// 10 is the gap source, 0 is speed and 8 is the count source, as the names state. Doppler
		// sensors use lane 0.
		source_data.add(new SensorSourceData(sensorIDws1,10,1,namews1 + " Vehicle Gap - Lane 2",sensorIDws1,2));
		source_data.add(new SensorSourceData(sensorIDws1,0,1,namews1 + " Average Speed - Lane 1",sensorIDws1,1));
		
		String namehrs1 = "Houston Radar sidefire [10.1.1.2001]";
		String sensorIDhrs1 = sensor_name_to_id.get(namehrs1);
		source_data.add(new SensorSourceData(sensorIDhrs1,0,1,namehrs1 + " Average Speed - Lane 1",sensorIDhrs1,1));
	
		String namehrd1 = "Houston Radar doppler [10.1.1.2002]";
		String sensorIDhrd1 = sensor_name_to_id.get(namehrd1);
		source_data.add(new SensorSourceData(sensorIDhrd1,0,0,namehrd1 + " Average Speed",sensorIDhrd1,0));

		String namedd1 = "Decataur doppler [10.1.1.2003]";
		String sensorIDdd1 = sensor_name_to_id.get(namedd1);
		source_data.add(new SensorSourceData(sensorIDdd1,8,0,namedd1 + " Vehicle Count",sensorIDdd1,0));

		MsgItsDataSources msg = new MsgItsDataSources();
		msg.orgID = orgID;
		msg.createList = new MsgItsDataSources.ItsSource[source_data.size()];
		
		for (int i=0; i < source_data.size(); i++) {
			SensorSourceData data = source_data.get(i);

			MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
			
			s.readingType = data.readingType;
			s.sensorType = data.sensorType;
			s.name = data.name;
			// The source takes its sensor's ID, so the two sources of the first sensor share one
			// ID and differ only in reading type and lane.
			s.id = data.sensorID;
			s.lane = data.lane;

			msg.createList[i] = s;
		}

		return msg;
	}

	//
	// store all the Blue Toad Sensors
	//  Creating the groups
	// for dpms there only is one group id of  BlueTOAD-FTE
	public void storeBlueToadSensors(String orgID)
	{
		// Saves one group sensor and thirty-two individual travel-time sensors directly through
		// Morphia, and records each in both name maps. IDs append orgID, but the names do not, so
		// map lookups use the bare names.
		List<BlueToadSensorData> sensor_data = new ArrayList<BlueToadSensorData>();
		// Argument order is type, id, name, groupID, username, password, description. The
		// non-empty groupID is what routes this entry to the credentialed branch below.
		sensor_data.add(new BlueToadSensorData(2,"BlueTOAD-group-sensor-" + orgID,"BlueTOAD-group-FTE","FTE","sensor_user","PASSWORD_PLACEHOLDER",""));
		
		// could be fun to figure out how to automate this properly TODO  hack
		sensorIDs[16] = "BlueTOAD-group-sensor-" + orgID;
		
		// add the rest of the blue toad sensors
		String [] sensor_pairs   = { "23484" ,"23485" ,"23486" ,"23489" ,"23490" ,"23493" ,"23500" ,"23501" ,"23502" ,"23503" ,
												"23504" ,"23505" ,"25238" ,"25239" ,"25240" ,"25241" ,"29065" ,"29066" ,"29823" ,"29824" ,
												"55850" ,"55852" ,"55854" ,"55856" ,"55858" ,"55860" ,"56404" ,"56406" ,"56408" ,"56410" ,
												"56412" ,"56414" 
												}; 
		// The 32 entries fill slots 17 to 48, so the 49-slot array ends exactly at the last one.
		// For example, "29065" sits at index 16 and lands in slot 33, and "56404" at index 26
		// lands in slot 43.
		for (int i=0; i < sensor_pairs.length; i++) {
			sensor_data.add(new BlueToadSensorData(2,"BlueTOAD-FTE-" + sensor_pairs[i] + orgID,"BlueTOAD-FTE-" + sensor_pairs[i],"","","",""));
			sensorIDs[17 + i] = "BlueTOAD-FTE-" + sensor_pairs[i] + orgID;
		}

		MsgItsDataSources msg = new MsgItsDataSources();
		msg.sensorCreateList = new MsgItsDataSources.ItsSensor[sensor_data.size()];
		msg.orgID = orgID;

		for (int i=0; i < sensor_data.size(); i++) {
			BlueToadSensorData data = sensor_data.get(i);
			
			// Type 2 is the same code used as sensorType for travel-time sources below and in
			// getBlueToadSourceCreateMessage.
			SmartzoneSensor sensor = new PhysicalSensor();
			//Model
			sensor.type = 2;
			
			sensor.id = data.id;
			sensor.organizationID = orgID;
			
			MsgItsDataSources.ItsSensor s = new MsgItsDataSources.ItsSensor();
			
			s.id = data.id;
			s.name = data.name;
			s.type = data.type;
			s.description = data.description;

			// use groups 
			if (data.groupID.isEmpty() == false)  {
				s.groupID = data.groupID;
				s.accessUsername = data.username;
				s.accessPassword = data.password;
				sensor.sensor = s;
			}
			else {
				// create one source here (Travel time)
				try
				{
					// The source uses reading type 5 and sensor type 2, and takes the sensor's own
					// ID as its ID.
					s.sourcesProvided = new ArrayList<>();
					MsgItsDataSources.ItsSource source = new MsgItsDataSources.ItsSource();
					source.readingType = 5;
					source.sensorType = 2;
					source.name = s.name + " Travel Time"; 
					source.id = data.id;
						
					s.sourcesProvided.add(source);
				
					
					sensor.sensor = s;
					
				}
				catch (Exception e)
				{
					// If building the source throws, sensor.sensor stays unset, and the sensor is
					// still saved below without it.
					Log.error("SmartZoneDemoBasestoreDataSource",e);
				}
			}
		
			// Runs once per entry, so 33 separate saves happen.
			SolarNetServer.getMorphiaDS().save(sensor);
			
			// to make conditions work when checking for notifications
			sensor_name_to_id.put(s.name, s.id);
			source_name_to_id.put(s.name, s.id);
		}
	}
	
		
	//
	//  Blue Toad Sources
	//  going to do it a bit differently here
	public MsgItsDataSources getBlueToadSourceCreateMessage(String orgID)
	{
		// Needs storeBlueToadSensors to have filled sensor_name_to_id; otherwise the IDs are null.
		// The three sensors chosen here are the same three that getRules maps to slots 33, 17 and
		// 43.
		List<SensorSourceData> source_data = new ArrayList<SensorSourceData>();

		// By the magic of notifications having to reference the source name insted this will automatically get the source Id

		String name1 = "BlueTOAD-FTE-29065";
		String sensorID1 = sensor_name_to_id.get(name1);  		
		source_data.add(new SensorSourceData(sensorID1,5,2,name1 + " Travel Time",sensorID1,0));

		String name2 = "BlueTOAD-FTE-23484"; 
		String sensorID2 = sensor_name_to_id.get(name2);

		source_data.add(new SensorSourceData(sensorID2,5,2,name2 + " Travel Time",sensorID2,0));
		
		String name3 = "BlueTOAD-FTE-56404"; 
		String sensorID3 = sensor_name_to_id.get(name3);
		
		source_data.add(new SensorSourceData(sensorID3,5,2,name3 + " Travel Time",sensorID3,0));
		
		MsgItsDataSources msg = new MsgItsDataSources();
		msg.orgID = orgID;
		msg.createList = new MsgItsDataSources.ItsSource[source_data.size()];
		
		for (int i=0; i < source_data.size(); i++) {
			SensorSourceData data = source_data.get(i);

			MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
			s.readingType = data.readingType;
			s.sensorType = data.sensorType;
			s.name = data.name;
			// The source ID joins sensor ID and reading type, for example "BlueTOAD-FTE-29065" +
			// orgID + "::5". Lane is left at its default.
			s.id = data.sensorID + "::" + data.readingType;

			msg.createList[i] = s;
		}

		return msg;
	}


	//
	//  Create the demo jobsite from a template jobsite.
	//

	public MsgJobsiteList.JobsiteMsg createJobsite(String orgID) {
		// Loads a fixed template jobsite from the same organization ID that getRules reads
		// scenario templates from. The sensor, board, camera and other lists are taken from it as
		// they are.
		MsgJobsiteList.JobsiteMsg base = JobsiteMessageDBContainer.getJobsite("5c12d452e3274056f3ce16df", "admin:1544738446303");
		MsgJobsiteList.JobsiteMsg msg = new MsgJobsiteList.JobsiteMsg();
		
		// The ID comes from the clock, and the title is the one getScenarioCreateMessages uses in
		// jobsiteTitle to tie the scenarios to this jobsite.
		msg.jobsiteID = "demo:" + System.currentTimeMillis();
		msg.revision = 0L;
		msg.title = "SmartZone Demo Jobsite";
		msg.sensors = base.sensors;
		msg.messageBoards = base.messageBoards;
		msg.arrowBoards = base.arrowBoards;
		msg.rsts = base.rsts;
		msg.cameras = base.cameras;
		msg.description = base.description;
		msg.dateCreated = System.currentTimeMillis();

		return msg;
	}

	//
	//  Here are the scenarios.  First we create the basic scenario data.
	//
	
	public ArrayList<DemoScenarioData> scenarios = new ArrayList<DemoScenarioData>();
	
	/**
	 * Builds seven scenarios whose rules come from fixed templates, with source and target IDs
	 * rewritten by getRules. It must run after the sensor and source steps have filled sensorIDs
	 * and both maps. Each call appends to the scenarios field, so a second call returns fourteen
	 * messages.
	 */
	public MsgScenarioList.ScenarioMsg[] getScenarioCreateMessages(String orgID)
	{
		DemoScenarioData scenario1 = new DemoScenarioData("SmartZone Demo 1");
		scenario1.rules = scenario1.getRules("admin:1550008216368");

		DemoScenarioData scenario2 = new DemoScenarioData("SmartZone Demo 2");
		scenario2.rules = scenario2.getRules("admin:1549394347889");
		
		DemoScenarioData scenario3 = new DemoScenarioData("SmartZone Demo 3");
		scenario3.rules = scenario3.getRules("admin:1549401587679");

		DemoScenarioData scenario4 = new DemoScenarioData("SmartZone Demo 4 - Average Speed (public IP sidefire)");
		scenario4.rules = scenario4.getRules("admin:1553547710294");

		DemoScenarioData scenario5 = new DemoScenarioData("SmartZone Demo 5 - Vehicle Count");
		scenario5.rules = scenario5.getRules("admin:1553548683468");

		DemoScenarioData scenario6 = new DemoScenarioData("SmartZone Demo 6 - Vehicle Gap");
		scenario6.rules = scenario6.getRules("admin:1553548955815");

		DemoScenarioData scenario7 = new DemoScenarioData("SmartZone Demo 7 - BlueTooth Travel Time");
		scenario7.rules = scenario7.getRules("admin:1553551755193");
		

		scenarios.add(scenario1);
		scenarios.add(scenario2);
		scenarios.add(scenario3);
		scenarios.add(scenario4);
		scenarios.add(scenario5);
		scenarios.add(scenario6);
		scenarios.add(scenario7);
		
		MsgScenarioList.ScenarioMsg[] msgs = new MsgScenarioList.ScenarioMsg[scenarios.size()];

		for (int i=0; i < scenarios.size(); i++) {
			DemoScenarioData sd = scenarios.get(i);
			MsgScenarioList.ScenarioMsg msg = new MsgScenarioList.ScenarioMsg();
		 
			// Adding i keeps IDs within one call apart even when the clock does not advance
			// between iterations: a start at 1000 gives demo:1000, demo:1001 and so on.
			msg.scenarioID = "demo:" + (System.currentTimeMillis() + i);
			msg.jobsiteTitle = "SmartZone Demo Jobsite";
			msg.currentPrecedence = 0; 
			msg.revision = 0L;
			msg.title = sd.title;
			msg.active = true;
			msg.rules = sd.rules;

			msgs[i] = msg;
		}

		return msgs;
	}

	/**
	 * As an inner class, it reads the outer sensorIDs and name maps when rewriting rules.
	 */
	private class DemoScenarioData
	{
		String title;
		MsgScenarioList.ScenarioRule[] rules;

		public DemoScenarioData(String title) {
			this.title = title;
		}

		/**
		 * Loads the template scenario and rewrites each condition's sourceID and each action's
		 * target in place on the loaded rules, which it then returns.
		 */
		public MsgScenarioList.ScenarioRule[] getRules(String scenarioID) {
			MsgScenarioList.ScenarioMsg s = ScenarioMessageDBContainer.getScenario("5c12d452e3274056f3ce16df", scenarioID);
			MsgScenarioList.ScenarioRule[] rules = s.rules;

			for (MsgScenarioList.ScenarioRule rule : rules) {
				for (MsgScenarioList.ScenarioCondition sc : rule.sources) {
					 // Checks run in order, and the first substring match wins. A name containing
					 // an address maps to slots 12 to 15, and the three travel-time names map to
					 // the slots storeBlueToadSensors gave them.
					 if (sc.source.name.contains("10.1.1.2000")) {
						 sc.source.sourceID = 	sensorIDs[12];  
					 }
					 else if (sc.source.name.contains("10.1.1.2001")) {
						 sc.source.sourceID =  	sensorIDs[13];  
					 }
					 else if (sc.source.name.contains("10.1.1.2002")) {
						 sc.source.sourceID =  	sensorIDs[14]; 
					 }
					 else if (sc.source.name.contains("10.1.1.2003")) {
						 sc.source.sourceID =  	sensorIDs[15]; 
					 }
					 else if (sc.source.name.contains("BlueTOAD-FTE-29065")) {
						 Log.info("SmartZoneDemoBase","setting the source ID to "+ sensorIDs[33]);
						 sc.source.sourceID =  	sensorIDs[33]; 
					 }
					 else if (sc.source.name.contains("BlueTOAD-FTE-23484"))	 {
						 Log.info("SmartZoneDemoBase","setting the source ID to "+ sensorIDs[17]);
						 sc.source.sourceID =  	sensorIDs[17]; 
					 }
					 else if (sc.source.name.contains("BlueTOAD-FTE-56404")) {
						 Log.info("SmartZoneDemoBase","setting the source ID to "+ sensorIDs[43]);
						 sc.source.sourceID =  	sensorIDs[43]; 
					 }
					 else {
						// Any other condition resolves by exact name through source_name_to_id,
						// and gets null when the name was never recorded.
						sc.source.sourceID = source_name_to_id.get(sc.source.name);
					 }
				}
				
				for (MsgScenarioList.ScenarioAction ac : rule.actions) {
					// Targets resolve by exact name through sensor_name_to_id, which holds only
					// the network and travel-time sensor names. Any other targetName yields null.
					ac.target = sensor_name_to_id.get(ac.targetName);
				}
			}
			return rules;
		}
	}

	//
	//  Copy all the library messages to the given organization.
	//

	public void createLibraryMessages(Organization org1) {
		// Copies every sequence of a fixed template library into the organization's library and
		// saves them all in one call.
		List<Sequence> messages = SolarNetServer.getMorphiaDS()
				.find(Sequence.class)
				.filter("libraryID", new ObjectId("5c12d452e3274056f3ce16dc"))
				.asList();
		
		for (int i = 0; i < messages.size(); i++) {
			// A fresh ObjectId makes the save write a new document, leaving the template sequence
			// in place.
			messages.get(i).mongoID = new ObjectId();
			messages.get(i).libraryID = org1.library.id;
		}

		SolarNetServer.getMorphiaDS().save(messages);

		Log.info(LOG_ID, "Added "+messages.size()+" messages to the "+org1.name+" organization library.");
	}

	//
	//  Start the jobsite simulation
	//
	String[] sensorIDs  = new String[49];

	/**
	 * Builds 26 simulators over the filled slots. The twelve-argument form with a leading 0 gives
	 * one simulator per lane, and the six-argument form with a leading 1 gives one per sensor.
	 * Per-lane slots are 1, 3, 6, 9, 11 (the SRS boards), 12 and 13. Single slots are 0, 2, 4, 5,
	 * 7, 8, 10 (the DRS boards), 14 and 15. Slots 16 to 48 get none.
	 */
	public SmartZoneDemoRadarUnit[] getRadarSimulators(String orgName)
	{
		SmartZoneDemoRadarUnit[] sims = new SmartZoneDemoRadarUnit[26];

		 // Slot 1 is board "SRS Demo 2", whose lanes 1 to 3 from createSensors each get one
		 // simulator here.
		 sims[0] = new SmartZoneDemoRadarUnit(0, sensorIDs[1], 1, 25, 23, 60,40,2500,8,40,12,0); //45,55,60,65,70 
		 sims[1] = new SmartZoneDemoRadarUnit(0, sensorIDs[1], 2, 27, 25, 60,40,3000,8,40,12,0); //45,55,60,65,70 
		 sims[2] = new SmartZoneDemoRadarUnit(0, sensorIDs[1], 3, 29, 24, 60,40,2000,8,40,12,0); //45,55,60,65,70 

		 sims[3] = new SmartZoneDemoRadarUnit(0, sensorIDs[3], 1, 25, 23, 60,40,2500,8,40,12,0); //45,55,60,65,70 
		 sims[4] = new SmartZoneDemoRadarUnit(0, sensorIDs[3], 2, 25, 23, 60,40,2500,8,40,12,0); //45,55,60,65,70 
		
		 sims[5] = new SmartZoneDemoRadarUnit(0, sensorIDs[6], 1, 25, 23, 60,40,2500,8,40,12,0); //45,55,60,65,70 
		 sims[6] = new SmartZoneDemoRadarUnit(0, sensorIDs[6], 2, 25, 23, 60,40,2500,8,40,12,0); //45,55,60,65,70 
		 // Slot 6 is board "SRS Demo 10", the only board createSensors gives four lanes.
		 sims[7] = new SmartZoneDemoRadarUnit(0, sensorIDs[6], 3, 25, 23, 60,40,2500,8,40,12,0); //45,55,60,65,70 
		 sims[8] = new SmartZoneDemoRadarUnit(0, sensorIDs[6], 4, 25, 23, 60,40,2500,8,40,12,0); //45,55,60,65,70 
		
		sims[9] = new SmartZoneDemoRadarUnit(0, sensorIDs[9], 1, 25, 23, 60,40,2500,8,40,12,0); //45,55,60,65,70 
		sims[10] = new SmartZoneDemoRadarUnit(0, sensorIDs[9], 2, 25, 23, 60,40,2500,8,40,12,0); //45,55,60,65,70 
		
		sims[11] = new SmartZoneDemoRadarUnit(0, sensorIDs[11], 1, 25, 23, 60,40,2500,8,40,12,0); //45,55,60,65,70 
		sims[12] = new SmartZoneDemoRadarUnit(0, sensorIDs[11], 2, 25, 23, 60,40,2500,8,40,12,0); //45,55,60,65,70 

		// Slot 0 is board "DRS Demo 1", the first radar board in the type list.
		sims[13] = new SmartZoneDemoRadarUnit(1, sensorIDs[0], 20, 15, 25,40);

		sims[14] = new SmartZoneDemoRadarUnit(1, sensorIDs[2], 20, 15, 25,40);

		sims[15] = new SmartZoneDemoRadarUnit(1, sensorIDs[4], 20, 15, 25,40);

		sims[16] = new SmartZoneDemoRadarUnit(1, sensorIDs[5], 20, 15, 25,40);

		sims[17] = new SmartZoneDemoRadarUnit(1, sensorIDs[7], 20, 15, 25,40);

		sims[18] = new SmartZoneDemoRadarUnit(1, sensorIDs[8], 20, 15, 25,40);

		sims[19] = new SmartZoneDemoRadarUnit(1, sensorIDs[10], 20, 15, 25,40);

		// public Ip addresses side fire
		sims[20] = new SmartZoneDemoRadarUnit(0, sensorIDs[12], 1, 25, 23, 60,40,2500,8,40,12,0); //45,55,60,65,70 
		sims[21] = new SmartZoneDemoRadarUnit(0, sensorIDs[12], 2, 25, 23, 60,40,2500,8,40,12,0); //45,55,60,65,70 
		
		sims[22] = new SmartZoneDemoRadarUnit(0, sensorIDs[13], 1, 25, 23, 60,40,2500,8,40,12,0); //45,55,60,65,70 
		sims[23] = new SmartZoneDemoRadarUnit(0, sensorIDs[13], 2, 25, 23, 60,40,2500,8,40,12,0); //45,55,60,65,70 
	
		// public Ip addresses
		sims[24] = new SmartZoneDemoRadarUnit(1, sensorIDs[14], 20, 15, 25,40);

		sims[25] = new SmartZoneDemoRadarUnit(1, sensorIDs[15], 20, 15, 25,40);

		return sims;
	}	

	/**
	 * Carries one source definition from the list-building code into the message loops, which copy
	 * its fields into an ItsSource.
	 */
	public class SensorSourceData
	{
		String sensorID;
		int readingType;
		int sensorType;
		String name;
		String id;
		int lane;

		public SensorSourceData(String sensorID, int readingType, int sensorType, String name, String id, int lane) {
			this.sensorID = sensorID;
			this.readingType = readingType;
			this.sensorType = sensorType;
			this.name = name;
			this.id = id;
			this.lane = lane;
		}
	}
	
	/**
	 * Holds one fixed network sensor. The ip value also serves as the sensor's ID, as
	 * getPublicIPSensorCreateMessage sets it.
	 */
	public class PublicIpSensorData
	{
		public String id;
		public int	type;
		public String name;
		public String make;
		public String model;
		public String ip;
		public String port;
		public String description;

		public  PublicIpSensorData(int type, String name,String make, String model, String ip, String port, String desc) {
			this.type = type;
			this.name = name;
			this.make = make;
			this.model = model;
			this.ip = ip;
			this.port = port;
			this.description = desc;
		}
	}	
	
	/**
	 * Holds one travel-time sensor. An empty groupID selects the single-source branch in
	 * storeBlueToadSensors, and a non-empty one selects the credentialed branch.
	 */
	public class BlueToadSensorData
	{
		public String id;
		public int	type;
		public String name;
		public String groupID;
		public String username;
		public String password;
		public String description;

		public  BlueToadSensorData(int type, String id, String name, String groupID, String username , String password ,String desc) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.groupID = groupID;
			this.username = username;
			this.password = password;
			this.description = desc;
		}
	}
}
