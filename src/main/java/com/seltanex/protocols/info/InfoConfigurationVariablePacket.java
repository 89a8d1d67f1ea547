package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Sets, asks for, or reports one of the unit's configuration variables. Without a value the packet
 * asks for the variable; the unit answers with its value ("" when unset), and echoes a set.
 */
public class InfoConfigurationVariablePacket extends InfoPacket {

	public static final int PACKET_TYPE = 2;

	private final String key;
	private final String value;

	/** value null: a query. */
	public InfoConfigurationVariablePacket(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public InfoConfigurationVariablePacket(DataInput in) throws IOException {
		key = in.readUTF();
		value = in.readBoolean() ? in.readUTF() : null;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public boolean isQuery() {
		return value == null;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(key);
		out.writeBoolean(value != null);
		if (value != null) out.writeUTF(value);
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.configurationVariablePacket(this);
	}

	@Override
	public String toString() {
		return key + (value == null ? "?" : "=" + value);
	}
}
