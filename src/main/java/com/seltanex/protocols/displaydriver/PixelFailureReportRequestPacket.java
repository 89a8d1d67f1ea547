package com.seltanex.protocols.displaydriver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Asks for a pixel failure report; initiateTest asks the sign to test its pixels first. One boolean byte. */
public class PixelFailureReportRequestPacket extends DisplayDriverPacket {

	public static final int PACKET_TYPE = 11;

	public final boolean initiateTest;

	public PixelFailureReportRequestPacket(boolean initiateTest) {
		this.initiateTest = initiateTest;
	}

	public PixelFailureReportRequestPacket(DataInput in) throws IOException {
		initiateTest = in.readBoolean();
	}

	@Override
	public void runHandler(PacketHandler handler) {
		handler.pixelFailureReportRequestPacket(this);
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, initiateTest);
	}

	public static void writePacket(DataOutput out, int version, boolean initiateTest) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeBoolean(initiateTest);
	}
}
