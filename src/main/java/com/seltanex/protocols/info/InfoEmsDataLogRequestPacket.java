/*
 * Asks the EMS device for a data log, naming which of the four series to include, the most samples
 * wanted and a coalesce count. The indicator bits match those of the data log packet, so a handler
 * can carry the request's choices straight into the reply. The wire layout is type byte 34, an
 * indicator byte, a 16-bit limit and a coalesce byte. The stream constructor reads these three
 * fields in the same order.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Requests an EMS Datalog from the Info device. */

public class InfoEmsDataLogRequestPacket extends InfoPacket {

	/** Type ID for this packet in the Info Protocol. */
	public static final int PACKET_TYPE = 34;


	public boolean batteryVolts;
	public boolean batteryWatts;
	public boolean solarVolts;
	public boolean solarWatts;

	public int limit;

	public int coalesceCount;

	/** Creates a packet with the given data. [READY_TO_SEND] */
	public InfoEmsDataLogRequestPacket(int indicator, int limit, int coalesceCount) {
		this.batteryVolts = (indicator & 0x1) == 0x1;
		this.batteryWatts = (indicator & 0x2) == 0x2;
		this.solarVolts = (indicator & 0x4) == 0x4;
		this.solarWatts = (indicator & 0x8) == 0x8;

		this.limit = limit;

		this.coalesceCount = coalesceCount;
	}

  
	/** Creates a packet by reading the data fields
         * from the datastream. [MESSAGE_ONLY] */
	public InfoEmsDataLogRequestPacket(DataInput in) throws IOException {
		int indicator = in.readUnsignedByte();
		this.batteryVolts = (indicator & 0x1) == 0x1;
		this.batteryWatts = (indicator & 0x2) == 0x2;
		this.solarVolts = (indicator & 0x4) == 0x4;
		this.solarWatts = (indicator & 0x8) == 0x8;

		// Read unsigned, so a limit taken from the stream is always 0 to 65535.
		this.limit = in.readUnsignedShort();

		this.coalesceCount = in.readUnsignedByte();

	}

	/** Writes the data fields to a datastream. */
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, batteryVolts, batteryWatts, solarVolts, solarWatts, limit, coalesceCount);
	}

  
	public static void writePacket(DataOutput out, int version, boolean batteryVolts, boolean batteryWatts, boolean solarVolts, boolean solarWatts, int limit, int coalesceCount) throws IOException {
		switch(version){
		// Only version 0 is rejected here, while the data log packet itself rejects versions up to
		// 7.
		case 0:
			throw new IllegalArgumentException("EMS Data Log Request Packets may not be issued when connected via Info Protocol version 1.");
		default:
			out.writeByte(PACKET_TYPE);
      		
			int indicator = 0;
			if(batteryVolts) indicator |= 0x1;
			if(batteryWatts) indicator |= 0x2;
			if(solarVolts) indicator |= 0x4;
			if(solarWatts) indicator |= 0x8;
			out.writeByte(indicator);
      		
			// writeShort keeps the low 16 bits, so a limit of 65536 arrives as 0 and -1 arrives as
			// 65535.
			out.writeShort(limit);
      		
			// Likewise, only the low 8 bits of coalesceCount are sent.
			out.writeByte(coalesceCount);
		}
	}

	/** Runs the handler method associated with this particular packet type. [MESSAGE_ONLY] */
	@Override
	public void runHandler(InfoPacketHandler h) {
		h.emsDataLogRequestPacket(this);
	}

	@Override
	public String toString() {
		return "BatteryVolts: " + batteryVolts + ", " +
		       "BatteryWatts: " + batteryWatts + ", "  +
		       "SolarVolts: " + solarVolts + ", " +
		       "SolarWatts: " + solarWatts + ", " +
			"coalesceCount: " + coalesceCount + ", " +
			"limit: " + limit;
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof InfoEmsDataLogRequestPacket))
			return false;
      
		InfoEmsDataLogRequestPacket o = (InfoEmsDataLogRequestPacket) o1;
		return	batteryVolts == o.batteryVolts &&
			batteryWatts == o.batteryWatts &&
			solarVolts == o.solarVolts &&
			solarWatts == o.solarWatts &&
			coalesceCount == o.coalesceCount &&
			limit == o.limit;
	}
   
}
