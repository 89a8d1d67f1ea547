package com.seltanex.protocols.displaydriver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Shows a test pattern on one module of the sign: row, column and pattern, three ints. */
public class TestModulePacket extends DisplayDriverPacket {

	public static final int PACKET_TYPE = 10;

	public final int row, column, testPattern;

	public TestModulePacket(DataInput in) throws IOException {
		row = in.readInt();
		column = in.readInt();
		testPattern = in.readInt();
	}

	@Override
	public void runHandler(PacketHandler handler) {
		handler.testModulePacket(this);
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, row, column, testPattern);
	}

	public static void writePacket(DataOutput out, int version, int row, int column, int testPattern) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeInt(row);
		out.writeInt(column);
		out.writeInt(testPattern);
	}
}
