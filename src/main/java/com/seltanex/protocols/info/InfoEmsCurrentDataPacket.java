/*
 * Carries a snapshot of EMS electrical readings: battery volts, load amps, solar volts and solar
 * amps, plus charging amps and two fault flags from protocol 17 on. Values travel as 16-bit
 * fixed-point integers in thousandths, converted to doubles on read and back on write. The stream
 * constructor and the static writePacket both branch on the same version threshold. Both ends must
 * therefore agree on the protocol version, or the extra three bytes will be misread.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** The current volts/amps data from an EMS, available in Protocol 1 and later */

public class InfoEmsCurrentDataPacket extends InfoPacket {

	/** Type ID for this packet in the Info Protocol. */
	public static final int PACKET_TYPE = 37;


	public double batteryVolts;
	public double loadAmps;
	public double solarVolts;
	public double solarAmps;
	/**
	 * Stays 0.0, like the two flags, when the packet is read at a version below 17 or built with
	 * the four-argument constructor.
	 */
	public double chargingAmps;

	/**
	 * Taken from bit 0 of the flags byte; overheating comes from bit 1.
	 */
	boolean vbatteryProblemDetected;
	boolean overheatingDetected;
	

	/** Creates a packet with the given data. [READY_TO_SEND] */
	public InfoEmsCurrentDataPacket(double batteryVolts,
	                                double loadAmps,
	                                double solarVolts,
	                                double solarAmps) {
		// Charging amps and both flags keep their defaults, so writing this packet at version 17
		// or later sends zero amps and no flags.
		this.batteryVolts = batteryVolts;
		this.loadAmps = loadAmps;
		this.solarVolts = solarVolts;
		this.solarAmps = solarAmps;
	}

  
	/** Creates a packet by reading the data fields
         * from the datastream. [MESSAGE_ONLY] */
	public InfoEmsCurrentDataPacket(DataInput in, int protocolVersion) throws IOException {
		/* We encode these numbers as fixed-point values.
		 *
		 * For example, 12.345 Volts would be encoded as 12345 mV, i.e. milliVolts.
		 * You divide by 1000 to decode.
		 *
		 * Similarly, 1.234 Amps would be encoded as 1234 mA, i.e. milliAmperes.
		 * You divide by 1000 to decode.
		 */
		batteryVolts = in.readShort() / 1000.0;
		loadAmps = in.readShort() / 1000.0;
		// Solar volts is read unsigned, giving 0 to 65.535 V, while the other readings are signed,
		// giving -32.768 to 32.767.
		solarVolts = in.readUnsignedShort() / 1000.0;
		solarAmps = in.readShort() / 1000.0;
		if(protocolVersion >= 17){
			chargingAmps = in.readShort() / 1000.0;
			// Example: a flags byte of 0x3 sets both booleans, while 0x2 sets only overheating.
			int flags = in.readUnsignedByte();
			vbatteryProblemDetected = (flags & 0x1) == 0x1;
			overheatingDetected = (flags & 0x2) == 0x2;
		}
	}

	/** Writes the data fields to a datastream. */
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, batteryVolts, loadAmps, solarVolts, solarAmps, chargingAmps, vbatteryProblemDetected, overheatingDetected);
	}

  
	public static void writePacket(DataOutput out, int version, double batteryVolts, double loadAmps, double solarVolts, double solarAmps, double chargingAmps, boolean vbProblem, boolean overheatProblem) throws IOException {
		if(version < 1)
			throw new IllegalArgumentException("EMS Current Data  Packets may not be issued when connected via Info Protocol version 1.");
			
		out.writeByte(PACKET_TYPE);
		// The cast truncates toward zero and writeShort keeps only the low 16 bits, so 1.5 becomes
		// 1500, but values beyond the short range wrap instead of clamping.
		out.writeShort((int)(batteryVolts * 1000.0));
		out.writeShort((int)(loadAmps * 1000.0));
		out.writeShort((int)(solarVolts * 1000.0));
		out.writeShort((int)(solarAmps * 1000.0));
		if(version >= 17){
			out.writeShort((int)(chargingAmps * 1000.0));
			// Packs the two booleans into bits 0 and 1, the inverse of the decoding in the stream
			// constructor.
			int flags = (vbProblem ? 0x1 : 0x0) | (overheatProblem ? 0x2 : 0x0);
			out.writeByte(flags);
		}
	}

	/** Runs the handler method associated with this particular packet type. [MESSAGE_ONLY] */
	@Override
	public void runHandler(InfoPacketHandler h) {
		h.emsCurrentDataPacket(this);
	}

	@Override
	public String toString() {
		return "batteryVolts:" + batteryVolts + ", " +
		       "batteryAmps:" + loadAmps + ", "  +
		       "solarVolts:" + solarVolts + ", " +
		       "solarAmps:" + solarAmps;
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof InfoEmsCurrentDataPacket))
			return false;
      
		InfoEmsCurrentDataPacket o = (InfoEmsCurrentDataPacket) o1;
		// Only the four basic readings take part in equality; charging amps and the flags are
		// ignored, as they are in toString.
		return	batteryVolts == o.batteryVolts &&
			loadAmps == o.loadAmps &&
			solarVolts == o.solarVolts &&
			solarAmps == o.solarAmps;
	}
   
}
