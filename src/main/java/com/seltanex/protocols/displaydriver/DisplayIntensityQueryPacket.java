package com.seltanex.protocols.displaydriver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Asks for the display intensity. The type byte alone. */
public class DisplayIntensityQueryPacket extends DisplayDriverPacket {

	public static final int PACKET_TYPE = 5;

	public DisplayIntensityQueryPacket() {
	}

	public DisplayIntensityQueryPacket(DataInput in) throws IOException {
	}

	@Override
	public void runHandler(PacketHandler handler) {
		handler.displayIntensityQueryPacket(this);
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version);
	}

	public static void writePacket(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
	}
}
