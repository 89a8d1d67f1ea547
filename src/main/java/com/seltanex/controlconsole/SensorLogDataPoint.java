package com.seltanex.controlconsole;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** One reading of the unit's sensor log: when (milliseconds since the epoch), which sensor, what value. */
public class SensorLogDataPoint {

	public final long time;
	public final String sensor;
	public final double value;

	public SensorLogDataPoint(long time, String sensor, double value) {
		this.time = time;
		this.sensor = sensor;
		this.value = value;
	}

	public SensorLogDataPoint(DataInput in) throws IOException {
		time = in.readLong();
		sensor = in.readUTF();
		value = in.readDouble();
	}

	public void write(DataOutput out) throws IOException {
		out.writeLong(time);
		out.writeUTF(sensor);
		out.writeDouble(value);
	}

	@Override
	public String toString() {
		return time + " " + sensor + "=" + value;
	}
}
