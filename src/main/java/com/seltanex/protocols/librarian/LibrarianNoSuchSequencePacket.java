package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Tells that a requested item is not in the library (empty when none was named).
 */
public class LibrarianNoSuchSequencePacket extends LibrarianPacket {
	public static final int ID = 31;

	private final String library;
	private final String sequence;

	public LibrarianNoSuchSequencePacket(String library, String sequence) {
		this.library = library;
		this.sequence = sequence;
	}

	LibrarianNoSuchSequencePacket(DataInput in) throws IOException {
		library = in.readUTF();
		sequence = in.readUTF();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		out.writeUTF(library);
		out.writeUTF(sequence);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.noSuchSequencePacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.noSuchSequence(library, sequence);
	}

	public String getLibraryName() {
		return library;
	}

	public String getSequenceName() {
		return sequence;
	}
}
