package com.seltanex.protocols.displaydriver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Turns test mode on or off; in test mode the sign shows test patterns instead of sequences. One boolean byte. */
public class SetTestModePacket extends DisplayDriverPacket {

	public static final int PACKET_TYPE = 9;

	public final boolean on;

	public SetTestModePacket(boolean on) {
		this.on = on;
	}

	public SetTestModePacket(DataInput in) throws IOException {
		on = in.readBoolean();
	}

	@Override
	public void runHandler(PacketHandler handler) {
		handler.setTestModePacket(this);
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, on);
	}

	public static void writePacket(DataOutput out, int version, boolean on) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeBoolean(on);
	}
}
