package com.seltanex.protocols.displaydriver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Tells that the sign reports no failures. The type byte alone. */
public class EverythingWorkingPerfectlyPacket extends DisplayDriverPacket {

	public static final int PACKET_TYPE = 7;

	public EverythingWorkingPerfectlyPacket() {
	}

	public EverythingWorkingPerfectlyPacket(DataInput in) throws IOException {
	}

	@Override
	public void runHandler(PacketHandler handler) {
		handler.everythingWorkingPerfectlyPacket(this);
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version);
	}

	public static void writePacket(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
	}
}
