/*
 * Receives SmartZone UDP datagrams and turns them into stored radar readings. start() registers
 * this object on the main connection manager and on each organization's connection manager. The
 * connection managers then call packet(), which routes by destination port to a parser. The
 * standard radar parser yields TransientRadarReading lanes, and the Wavetronix parser yields
 * WavetronixRadarReading lanes. Both parsers read the packet as a sequence of lane records built
 * from 7-bit variable-length integers. They attach the sender's asset ID, or the host string when
 * no asset matches, and save each lane.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.net.DatagramReceiver;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/** This class manages incoming UDP packets from SmartZone sensors and parses them before putting the results in the database.*/
public class SmartZoneSensorCollector implements DatagramReceiver {

	private static final String LOG_ID = "SmartZoneSensorCollector";

	/**
	 * These are the destination ports used by packet() to pick a parser; start() registers only
	 * the radar and Wavetronix ports.
	 */
	private static final int RADAR_PORT = 22290;
	private static final int TEMPERATURE_PORT = 22291;
	private static final int WAVETRONIX_RADAR_PORT = 22292;

	private final boolean debug = true;
	private final boolean wavetronix_debug = false;

	/** Start up method which is called from {@link SolarNetServer}.
	 * 
	 * This registers ourself to receive incoming UDP packets on the radar ports.
	 */
	public void start() {
		/* We register to get any packets on port 22290. This is the port we've
		 * asked the smartzone units to send their radar readings to. */
		try {
			// A registration with a null address will capture packets sent to that port from any device.
			SolarNetServer.getConnectionManager().registerForIncomingDatagrams(this, null, RADAR_PORT);
			Log.info(LOG_ID, "Registered for UDP packets on port %d", RADAR_PORT);
		} catch (IOException ex) {
			Log.error(LOG_ID, ex);
		}

		/* We register to get any packets on port 22292. This is the port we've
		 * asked the smartzone units to send their Wavetronix radar readings to. */
		try {
			// A registration with a null address will capture packets sent to that port from any device.
			SolarNetServer.getConnectionManager().registerForIncomingDatagrams(this, null, WAVETRONIX_RADAR_PORT);
			Log.info(LOG_ID, "Registered for Wavetronix UDP packets on port %d", WAVETRONIX_RADAR_PORT);
		} catch (IOException ex) {
			Log.error(LOG_ID, ex);
		}

		/* We register to get any packets on ports 22290 and 22292 for the subconnection managers of all the
		 * organizations, optionally limited to the organizations on the whitelist file. */
		try
		{
			// When the whitelist file is absent the set stays null and every organization is
			// registered. When it is present, only organizations whose names match a trimmed line
			// are registered.
			HashSet<String> whitelist = null;
			if (new File("smartzone_sensor_organization_whitelist.txt").exists())
			{
				whitelist = new HashSet<String>();
				for (String line : FileUtils.slurp("smartzone_sensor_organization_whitelist.txt").split("\n"))
				{
					whitelist.add(line.trim());
				}
			}
			final HashSet<String> final_whitelist = whitelist;
		
			for (Organization org : SolarNetServer.getOrganizations())
			{
				// Each organization registers on its own thread, so start() returns without
				// waiting. A failure on one port is logged and does not block the other port or
				// the other organizations.
				new Thread(()->{
					if (final_whitelist != null && !final_whitelist.contains(org.name))
					{
						System.out.println("SmartZoneSensorCollector.start: Skipping " + org.name + " because it's not on the whitelist.");
						return;
					}
					
					try {
						org.getConnectionManager().registerForIncomingDatagrams(this, null, RADAR_PORT);
						Log.info(LOG_ID, "Registered for UDP packets on port %d", RADAR_PORT);
					} catch (IOException ex) {
						Log.error(LOG_ID, ex);
					}

					/* We register to get any packets on port 22292 for this organization's subconnection manager.
					 * This is the port we've asked the smartzone units to send their Wavetronix radar readings to. */
					try {
						org.getConnectionManager().registerForIncomingDatagrams(this, null, WAVETRONIX_RADAR_PORT);
						Log.info(LOG_ID, "Registered for Wavetronix UDP packets on port %d", WAVETRONIX_RADAR_PORT);
					} catch (IOException ex) {
						Log.error(LOG_ID, ex);
					}
					
				}).start();
				
			}
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, ex);
		}
	}

	@Override
	public void packet(String host, int port, byte[] data) {
		if(debug)
			Log.info(LOG_ID, "packet(%s, %d, %s)", host, port, Utilities.arrayToString(data));
		
		ByteBuffer wrapped_data = ByteBuffer.wrap(data);

		if (port == RADAR_PORT) {
			processRadarPacket( host, wrapped_data );
		}
		// Temperature packets reach a parser that discards them.
		if( port == TEMPERATURE_PORT ) {
			processTemperaturePacket( host, wrapped_data );
		}
		if (port == WAVETRONIX_RADAR_PORT) {
			processWavetronixRadarPacket(host, wrapped_data);
		}
	}

	/** Packets from the TEMPERATURE_PORT are currently ignored. */
	private void processTemperaturePacket(String host, ByteBuffer data)
	{
	}

	/** Process packets from the RADAR_PORT */
	private void processRadarPacket(String host, ByteBuffer data) {
		ArrayList<TransientRadarReading> lanes = new ArrayList<>();
		/* Each radar packet will have one or more lane readings. We must parse the entire
		 * packet in order to get all the lane readings. */


		int laneNumber = 0; // The device always reports the lanes from left to right so we can just count them as they come in.

		// Each lane record is four varints, in order: average, bottom quartile, top quartile and
		// count. A packet that ends in the middle of a record makes ByteBuffer.get throw a
		// BufferUnderflowException, and nothing from that packet is saved.
		while(data.hasRemaining()) {
			int average = readVariableInt(data);
			int bottom_quartile = readVariableInt(data);
			int top_quartile = readVariableInt(data);
			int vehicle_count = readVariableInt(data);

			TransientRadarReading r = new TransientRadarReading();
			r.date = System.currentTimeMillis();
			r.average = average;
			r.bottomQuartile = bottom_quartile;
			r.topQuartile = top_quartile;
			r.count = vehicle_count;
			// Lanes are numbered from 0 in the order they are read.
			r.lane = laneNumber++;

			lanes.add(r);
		}

		Log.info(LOG_ID, "packet reports: %s", lanes);

		// Readings are keyed by the matching asset's Mongo ID when the sending address is known,
		// and by the raw host string otherwise.
		Asset unit = SolarNetServer.findUnitByAddress(host);

		String unitID;
		if (unit != null)
		{
			unitID = unit.getMongoID();
		}
		else
		{
			unitID = host;
		}

		/* After we've parsed the packet, we set every lane reading to contain the same unitID. */
		for(TransientRadarReading r : lanes) {
			r.unitID = unitID;
		}

		/* Save each lane reading separately. */
		for (TransientRadarReading r : lanes) {
			r.save();
		}
	}

	/** Process packets from the WAVETRONIX_RADAR_PORT */
	private void processWavetronixRadarPacket(String host, ByteBuffer data) {
		ArrayList<WavetronixRadarReading> lanes = new ArrayList<>();
		/* Each radar packet will have one or more lane readings. We must parse the entire
		 * packet in order to get all the lane readings. */

		int laneNumber = 0; // The device always reports the lanes from left to right in the order that they were sent so we can just count them as they come in.

		while(data.hasRemaining()) {
			// Each Wavetronix lane record starts with a header byte. Its high nibble holds flags
			// and its low nibble a lane count; for example, 0x13 gives configuration_changed true
			// and lane_count 3.
			byte flags_and_lane_count = data.get();
			boolean configuration_changed = (flags_and_lane_count >> 4) == 1;
			int lane_count = flags_and_lane_count & 0xF;
			int average = readVariableInt(data);
			int eighty_five_speed = readVariableInt(data);
			int volume = readVariableInt(data);



			// format the occupancy to two decimal points.
			DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

			float raw = (float) readVariableInt(data);
			// Occupancy is sent in hundredths. A raw value of 1234 becomes 12.34, with
			// DecimalFormat's default half-even rounding.
			double average_occupancy = Double.parseDouble(df.format((raw / 100)));

			df = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.ROOT));

			// Gap is sent in tenths, so a raw value of 57 becomes 5.7.
			double gap = Double.parseDouble(df.format(readVariableInt(data) / 10.0F));

			WavetronixRadarReading r = new WavetronixRadarReading();
			r.date = System.currentTimeMillis();
			r.average = average;
			r.eightyFiveSpeed = eighty_five_speed;
			r.volume = volume;
			r.averageOccupancy = average_occupancy;
			r.gap = gap;
			r.lane = laneNumber++;

			// In this second byte, bits 0 to 3 say which class counts follow, in class order, and
			// bit 4 marks a lane as opposed to an approach. For example, 0x15 means class 1 and
			// class 3 counts follow, and the record is a lane.
			byte class_flags_and_lane_vs_approach = data.get();
			int value = class_flags_and_lane_vs_approach;

			boolean class1_count_present = isSet(class_flags_and_lane_vs_approach, 0);
			boolean class2_count_present = isSet(class_flags_and_lane_vs_approach, 1);
			boolean class3_count_present = isSet(class_flags_and_lane_vs_approach, 2);
			boolean class4_count_present = isSet(class_flags_and_lane_vs_approach, 3);
			boolean is_lane = isSet(class_flags_and_lane_vs_approach, 4);

			// A count is read only when its flag is set. The reading fields stay at 0 otherwise,
			// and the next record begins right after the last count that is present.
			if(class1_count_present) {
				int class1_count = readVariableInt(data);
				r.class1Count = class1_count;
			}

			if(class2_count_present) {
				int class2_count = readVariableInt(data);
				r.class2Count = class2_count;
			}

			if(class3_count_present) {
				int class3_count = readVariableInt(data);
				r.class3Count = class3_count;
			}

			if(class4_count_present) {
				int class4_count = readVariableInt(data);
				r.class4Count = class4_count;
			}

			r.isLane = is_lane;

			lanes.add(r);

		}

		Log.info(LOG_ID, "packet reports: %s", lanes);

		// Any failure while looking up the unit or saving is caught and logged. Readings saved
		// before the failure stay stored.
		String unitID = "";
		try {
			Asset unit = SolarNetServer.findUnitByAddress(host);
			if (unit != null)
			{
				unitID = unit.getMongoID();
			}
			else
			{
				unitID = host;
			}

			/* After we've parsed the packet, we set every lane reading to contain the same unitID. */
			for(WavetronixRadarReading r : lanes) {
				r.unitID = unitID;
			}

			for(WavetronixRadarReading r : lanes) {
				r.save();
			}
		} catch (Exception | Error e) {
			// If the assignment of the unit id does not work, it will generate an exception and be logged.
			Log.error(LOG_ID, "Exception assigning unitID " + unitID + " to the reading.", e);
		}
	}


	/** Returns true if the given bit (0-7) is set (1). */
	public boolean isSet(byte arr, int bit) {
		// Bit indexes wrap modulo 8, so asking for bit 9 tests bit 1. The byte's sign extension
		// does not affect bits 0 to 7.
		int bitPosition = bit % 8;

		// Right shift to get the desired bit to the end. Mask (AND) everything but my target bit. Compare with 1.
		return (((arr >> bitPosition) & 1) == 1);
	}

	/** Reads a variable length int from a ByteBuffer */
	private int readVariableInt(ByteBuffer buffer) {
		int ret = 0;
		int shift = 0;
		int i = 128;
		// Each byte contributes its low 7 bits, least significant group first, and a set high bit
		// means another byte follows. The bytes 0x96 0x01 give 0x16 | (1 << 7) = 150. Starting i
		// at 128 makes the loop read at least one byte.
		while ((i & 0x80) == 128)
		{
			i = buffer.get();
			ret |= ((i & 0x7f) << shift); // Mask the new value removing the high order bit, then move it to the correct offset and OR it with the total.
			shift += 7; // Advance to the next high order byte.
		}

		return ret;
	}

}
