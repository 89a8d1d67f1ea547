package com.seltanex.protocols.info;

import com.seltanex.controlconsole.SensorLogDataPoint;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks for (data null) or carries the unit's sensor log: the data points logged at or after since
 * (milliseconds since the epoch), oldest first.
 */
public class InfoSensorLogPacket extends InfoPacket {

	public static final int PACKET_TYPE = 38;

	public final long since;
	public final SensorLogDataPoint[] data;

	public InfoSensorLogPacket(long since, SensorLogDataPoint[] data) {
		this.since = since;
		this.data = data;
	}

	public InfoSensorLogPacket(DataInput in) throws IOException {
		since = in.readLong();
		int count = in.readInt();
		if (count < 0) {
			data = null;
		} else {
			data = new SensorLogDataPoint[count];
			for (int i = 0; i < count; i++) data[i] = new SensorLogDataPoint(in);
		}
	}

	public boolean isQuery() {
		return data == null;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeLong(since);
		out.writeInt(data == null ? -1 : data.length);
		if (data != null) for (SensorLogDataPoint p : data) p.write(out);
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.sensorLogPacket(this);
	}

	@Override
	public String toString() {
		return "sensor log since " + since + (data == null ? " (query)" : ": " + data.length + " points");
	}
}
