package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Sets or reports the photocell limits (raw readings) between which the display intensity
 * follows the light. A packet with a negative minimum asks the unit for its limits.
 */
public class InfoSetPhotocellLimitsPacket extends InfoPacket {

	public static final int PACKET_TYPE = 31;

	private final int min;
	private final int max;

	public InfoSetPhotocellLimitsPacket(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public InfoSetPhotocellLimitsPacket(DataInput in) throws IOException {
		min = in.readInt();
		max = in.readInt();
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public boolean isQuery() {
		return min < 0;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeInt(min);
		out.writeInt(max);
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.setPhotocellLimitsPacket(this);
	}

	@Override
	public String toString() {
		return min + "-" + max;
	}
}
