package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A packet whose body is one or two names (modified UTF-8), in a fixed order after the type byte. */
public abstract class LibrarianNamesPacket extends LibrarianPacket {

	private final int id;
	final String[] names;

	LibrarianNamesPacket(int id, String... names) {
		this.id = id;
		this.names = names;
	}

	/** Reads count names. */
	LibrarianNamesPacket(int id, int count, DataInput in) throws IOException {
		this.id = id;
		names = new String[count];
		for (int i = 0; i < count; i++) names[i] = in.readUTF();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(id);
		for (String n : names) out.writeUTF(n);
	}
}
