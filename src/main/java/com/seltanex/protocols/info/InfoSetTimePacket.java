package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Sets or reports the unit's clock: seconds since the epoch and the time zone ID. A packet with a
 * negative time asks the unit for its clock.
 */
public class InfoSetTimePacket extends InfoPacket {

	public static final int PACKET_TYPE = 5;

	private final long time;
	private final String timeZone;

	public InfoSetTimePacket(long time, String timeZone) {
		this.time = time;
		this.timeZone = timeZone == null ? "" : timeZone;
	}

	public InfoSetTimePacket(DataInput in) throws IOException {
		time = in.readLong();
		timeZone = in.readUTF();
	}

	/** Seconds since the epoch. */
	public long getTime() {
		return time;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public boolean isQuery() {
		return time < 0;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeLong(time);
		out.writeUTF(timeZone);
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.setTimePacket(this);
	}

	@Override
	public String toString() {
		return time + " " + timeZone;
	}
}
