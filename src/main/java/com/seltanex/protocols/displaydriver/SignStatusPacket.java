package com.seltanex.protocols.displaydriver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Reports the sign's status. One int. */
public class SignStatusPacket extends DisplayDriverPacket {

	public static final int PACKET_TYPE = 8;

	public final int status;

	public SignStatusPacket(int status) {
		this.status = status;
	}

	public SignStatusPacket(DataInput in) throws IOException {
		status = in.readInt();
	}

	@Override
	public void runHandler(PacketHandler handler) {
		handler.signStatusPacket(this);
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, status);
	}

	public static void writePacket(DataOutput out, int version, int status) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeInt(status);
	}
}
