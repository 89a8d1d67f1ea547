/*
 * Represents a request for the font list with no payload. On the wire it is only type byte 16, so
 * the stream constructor reads nothing, and runHandler passes it to fontListRequestPacket.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoFontListRequestPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 16;

	public InfoFontListRequestPacket() {
	}

	public InfoFontListRequestPacket(DataInput in) throws IOException {
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion);
	}

	public static void writePacket(DataOutput out, int version) throws IOException {
		switch (version) {
                    default:
			out.writeByte(PACKET_TYPE);
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.fontListRequestPacket(this);
	}

	@Override
	public String toString() {
		return "{InfoFontListRequestPacket}";
	}

	@Override
	public boolean equals(Object o1) {
		// With no fields, any two request packets are equal.
		if (!(o1 instanceof InfoFontListRequestPacket))
			return false;
		return true;
	}

}
