package com.seltanex.protocols.displaydriver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Asks for the sign's capabilities. The type byte alone. */
public class CapabilitiesQueryPacket extends DisplayDriverPacket {

	public static final int PACKET_TYPE = 2;

	public CapabilitiesQueryPacket() {
	}

	public CapabilitiesQueryPacket(DataInput in) throws IOException {
	}

	@Override
	public void runHandler(PacketHandler handler) {
		handler.capabilitiesQueryPacket(this);
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version);
	}

	public static void writePacket(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
	}
}
