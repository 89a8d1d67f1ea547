package com.seltanex.protocols.displaydriver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Sets or reports the display intensity, 0 to 255. One int. */
public class DisplayIntensityPacket extends DisplayDriverPacket {

	public static final int PACKET_TYPE = 4;

	public final int intensity;

	public DisplayIntensityPacket(int intensity) {
		this.intensity = intensity;
	}

	public DisplayIntensityPacket(DataInput in) throws IOException {
		intensity = in.readInt();
	}

	@Override
	public void runHandler(PacketHandler handler) {
		handler.displayIntensityPacket(this);
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, intensity);
	}

	public static void writePacket(DataOutput out, int version, int intensity) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeInt(intensity);
	}
}
