package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A configuration command for a data source, or the source's reply to one: the source id, the
 * command (e.g. "getLane1") and its argument or result. Written as the packet type (byte) and the
 * three strings (modified UTF-8).
 */
public final class EventsSourceConfigurationCommandPacket
{
	public static final int PACKET_TYPE = 0x01;

	public final String sourceID;
	public final String command;
	public final String argument;

	public EventsSourceConfigurationCommandPacket(String sourceID, String command, String argument)
	{
		this.sourceID = sourceID;
		this.command = command;
		this.argument = argument;
	}

	/** Reads the body; the type byte has already been read. */
	public EventsSourceConfigurationCommandPacket(DataInput in) throws IOException
	{
		this(in.readUTF(), in.readUTF(), in.readUTF());
	}

	public void write(DataOutput out) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeUTF(sourceID);
		out.writeUTF(command);
		out.writeUTF(argument);
	}

	public void runHandler(EventsPacketHandler handler)
	{
		handler.sourceConfigurationCommand(this);
	}

	@Override
	public String toString()
	{
		return "{EventsSourceConfigurationCommandPacket " + sourceID + " " + command + " " + argument + "}";
	}
}
