package com.seltanex.protocols.displaydriver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What the sign can show: width and height in pixels, the target frame period (ms), bits per
 * pixel and bytes per colour channel; five ints.
 */
public class CapabilitiesPacket extends DisplayDriverPacket {

	public static final int PACKET_TYPE = 3;

	public final int width, height, targetFramePeriod, bitsPerPixel, bytesPerChannel;

	public CapabilitiesPacket(DataInput in) throws IOException {
		width = in.readInt();
		height = in.readInt();
		targetFramePeriod = in.readInt();
		bitsPerPixel = in.readInt();
		bytesPerChannel = in.readInt();
	}

	@Override
	public void runHandler(PacketHandler handler) {
		handler.capabilitiesPacket(this);
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, width, height, targetFramePeriod, bitsPerPixel, bytesPerChannel);
	}

	public static void writePacket(DataOutput out, int version, int width, int height, int targetFramePeriod,
	    int bitsPerPixel, int bytesPerChannel) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeInt(width);
		out.writeInt(height);
		out.writeInt(targetFramePeriod);
		out.writeInt(bitsPerPixel);
		out.writeInt(bytesPerChannel);
	}
}
