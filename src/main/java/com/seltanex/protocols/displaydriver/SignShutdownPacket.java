package com.seltanex.protocols.displaydriver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Turns the sign on (true) or off (false). One boolean byte. */
public class SignShutdownPacket extends DisplayDriverPacket {

	public static final int PACKET_TYPE = 6;

	public final boolean on;

	public SignShutdownPacket(boolean on) {
		this.on = on;
	}

	public SignShutdownPacket(DataInput in) throws IOException {
		on = in.readBoolean();
	}

	@Override
	public void runHandler(PacketHandler handler) {
		handler.signShutdownPacket(this);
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
