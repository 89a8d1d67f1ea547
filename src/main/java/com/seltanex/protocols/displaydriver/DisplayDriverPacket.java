package com.seltanex.protocols.displaydriver;

import java.io.DataOutput;
import java.io.IOException;

/**
 * One display driver message. Its write starts with the type byte that
 * DisplayDriverProtocol.readPacket switches on; the constructor that takes a DataInput reads the
 * body after it.
 */
public abstract class DisplayDriverPacket {

	public abstract void runHandler(PacketHandler handler);

	public abstract void write(DataOutput out, int version) throws IOException;
}
