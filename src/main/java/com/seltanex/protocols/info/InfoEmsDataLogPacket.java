/*
 * Holds an EMS data log: up to four series of readings, kept as double arrays in slots 0 to 3 of
 * data. A one-byte indicator marks which series are present; absent series stay null and are
 * skipped on the wire. The layout is type byte 35, indicator, coalesce count, a 16-bit sample
 * count, then each present series in slot order. Values are 16-bit fixed-point numbers, volts in
 * thousandths and watts in hundredths. The static writePacket can emit a window of the arrays
 * given by offset and limit.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** Carries an EMS Datalog from the Info device. */

public class InfoEmsDataLogPacket extends InfoPacket {

	/** Type ID for this packet in the Info Protocol. */
	public static final int PACKET_TYPE = 35;


	public boolean haveBatteryVolts;
	public boolean haveBatteryWatts;
	public boolean haveSolarVolts;
	public boolean haveSolarWatts;

	/**
	 * Sent and read as one unsigned byte, so only 0 to 255 survive a round trip.
	 */
	public int coalesceCount;

	/**
	 * Slots 0 to 3 hold battery volts, battery watts, solar volts and solar watts; a slot is null
	 * when its indicator bit is clear.
	 */
	double[][] data = new double[4][];

	/** Creates a packet with the given data. [READY_TO_SEND] */
	public InfoEmsDataLogPacket(int indicator, int coalesceCount, int count, int batteryVolts, int batteryWatts, int solarVolts, int solarWatts) {
		this.haveBatteryVolts = (indicator & 0x1) == 0x1;
		this.haveBatteryWatts = (indicator & 0x2) == 0x2;
		this.haveSolarVolts = (indicator & 0x4) == 0x4;
		this.haveSolarWatts = (indicator & 0x8) == 0x8;

		this.coalesceCount = coalesceCount;

		if(haveBatteryVolts){
			double[] tmp;
			data[0] = tmp = new double[count];
			for(int i = 0; i < count; i++){
				tmp[i] = batteryVolts / 1000d;
			}
		}

		if(haveBatteryWatts){
			double[] tmp;
			data[1] = tmp = new double[count];
			for(int i = 0; i < count; i++){
				tmp[i] = batteryWatts / 100d;
			}
		}

		if(haveSolarVolts){
			double[] tmp;
			data[2] = tmp = new double[count];
			for(int i = 0; i < count; i++){
				tmp[i] = solarVolts / 1000d;
			}
		}

		if(haveSolarWatts){
			double[] tmp;
			data[3] = tmp = new double[count];
			for(int i = 0; i < count; i++){
				tmp[i] = solarWatts / 100d;
			}
		}
	}

  
	/** Creates a packet by reading the data fields
         * from the datastream. [MESSAGE_ONLY] */
	public InfoEmsDataLogPacket(DataInput in) throws IOException {
		int indicator = in.readUnsignedByte();
		this.haveBatteryVolts = (indicator & 0x1) == 0x1;
		this.haveBatteryWatts = (indicator & 0x2) == 0x2;
		this.haveSolarVolts = (indicator & 0x4) == 0x4;
		this.haveSolarWatts = (indicator & 0x8) == 0x8;

		this.coalesceCount = in.readUnsignedByte();
		
		// One shared count applies to every present series, so all series in a packet have the
		// same length.
		int count = in.readUnsignedShort();
		if(haveBatteryVolts){
			double[] tmp;
			data[0] = tmp = new double[count];
			for(int i = 0; i < count; i++){
				// Battery volts is the only signed series; the rest are read unsigned, so a
				// negative battery reading can arrive but a negative solar or watt value cannot.
				tmp[i] = in.readShort() / 1000d;
			}
		}

		if(haveBatteryWatts){
			double[] tmp;
			data[1] = tmp = new double[count];
			for(int i = 0; i < count; i++){
				tmp[i] = in.readUnsignedShort() / 100d;
			}
		}

		if(haveSolarVolts){
			double[] tmp;
			data[2] = tmp = new double[count];
			for(int i = 0; i < count; i++){
				tmp[i] = in.readUnsignedShort() / 1000d;
			}
		}

		if(haveSolarWatts){
			double[] tmp;
			data[3] = tmp = new double[count];
			for(int i = 0; i < count; i++){
				tmp[i] = in.readUnsignedShort() / 100d;
			}
		}
	}

	/**
	 * Returns the internal array itself, or null when the series is absent, so changes made by the
	 * caller alter the packet.
	 */
	public double[] getBatteryVolts(){
		return data[0];
	}

	public double[] getBatteryWatts(){
		return data[1];
	}
	
	public double[] getSolarVolts(){
		return data[2];
	}
	
	public double[] getSolarWatts(){
		return data[3];
	}
	
	/** Writes the data fields to a datastream. */
	public void write(DataOutput out, int protocolVersion) throws IOException {
		// A limit of 65536 with offset 0 sends the whole arrays.
		writePacket(out, protocolVersion, data[0], data[1], data[2], data[3], 65536, 0, coalesceCount);
	}

  
	public static void writePacket(DataOutput out, int version, double[] batteryVolts, double[] batteryWatts, double[] solarVolts, double[] solarWatts, int limit, int offset, int coalesceCount) throws IOException {
		switch(version){
		// Protocol versions 0 through 7 are rejected with an exception before anything is written.
		case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
			throw new IllegalArgumentException("EMS Data Log Request Packets may not be issued when connected via Info Protocol version 1.");
		default:
			out.writeByte(PACKET_TYPE);
      		

			int indicator = 0;
			if(batteryVolts != null) indicator |= 0x1;
			if(batteryWatts != null) indicator |= 0x2;
			if(solarVolts != null) indicator |= 0x4;
			if(solarWatts != null) indicator |= 0x8;

			out.writeByte(indicator);

			out.writeByte(coalesceCount);

			// The count comes from the last non-null array in slot order, so all present arrays
			// are expected to share that length; a shorter earlier array would throw
			// ArrayIndexOutOfBoundsException in its loop.
			int count = batteryVolts != null ? batteryVolts.length : 0;
			if(batteryWatts != null) count = batteryWatts.length;
			if(solarVolts != null) count = solarVolts.length;
			if(solarWatts != null) count = solarWatts.length;
			// A limit of zero or less means no limit; otherwise, for example, 500 samples with a
			// limit of 100 sends 100.
			if(limit > 0) count = Math.min(count,limit);

			out.writeShort(count);

			if(batteryVolts != null){
				// Reads elements offset through offset+count-1, so offset plus count must not
				// exceed any present array's length.
				for(int i = offset; i < offset + count; i++){
					// Zero, negative and NaN values are all sent as 0; positive values are
					// truncated, so 12.3456 V becomes 12345.
					if(batteryVolts[i] > 0) {
						out.writeShort((int)(batteryVolts[i] * 1000d));
					} else {
						out.writeShort(0);
					}
				}
			}

			if(batteryWatts != null){
				for(int i = offset; i < offset + count; i++){
					if(batteryWatts[i] > 0) {
						out.writeShort((int)(batteryWatts[i] * 100d));
					} else {
						out.writeShort(0);
					}
				}
			}

			if(solarVolts != null){
				for(int i = offset; i < offset + count; i++){
					if(solarVolts[i] > 0) {
						out.writeShort((int)(solarVolts[i] * 1000d));
					} else {
						out.writeShort(0);
					}
				}
			}

			if(solarWatts != null){
				for(int i = offset; i < offset + count; i++){
					if(solarWatts[i] > 0) {
						out.writeShort((int)(solarWatts[i] * 100d));
					} else {
						out.writeShort(0);
					}
				}
			}

			return;
		}
	}

	/** Runs the handler method associated with this particular packet type. [MESSAGE_ONLY] */
	@Override
	public void runHandler(InfoPacketHandler h) {
		h.emsDataLogPacket(this);
	}

	@Override
	public String toString() {
		String s1 = "haveBatteryVolts: " + haveBatteryVolts + ", " +
		            "haveBatteryWatts: " + haveBatteryWatts + ", "  +
		            "haveSolarVolts: " + haveSolarVolts + ", " +
			    "haveSolarWatts: " + haveSolarWatts + ", " +
			    "coalesceCount: " + coalesceCount;

		String s2 = "";
		for(int i=0; i<data.length; i++) {
			s2 += Arrays.toString(data[i]);
		}

		return s1 + " " + s2;
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof InfoEmsDataLogPacket))
			return false;
      
		InfoEmsDataLogPacket o = (InfoEmsDataLogPacket) o1;

		boolean equalData = true;
		// Arrays.equals treats two null slots as equal, so series absent on both sides match.
		for(int i=0; i<data.length; i++)
			if(!Arrays.equals(data[i], o.data[i])) {
				equalData = false;
				break;
			}
		
		return	haveBatteryVolts == o.haveBatteryVolts &&
			haveBatteryWatts == o.haveBatteryWatts &&
			haveSolarVolts == o.haveSolarVolts &&
			haveSolarWatts == o.haveSolarWatts &&
			coalesceCount == o.coalesceCount &&
			equalData;
	}
   
}
