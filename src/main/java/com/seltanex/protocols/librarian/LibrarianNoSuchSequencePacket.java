package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.IOException;

/**
 * Tells that a requested item is not in the library (empty when none was named).
 */
public class LibrarianNoSuchSequencePacket extends LibrarianNamesPacket {
	public static final int ID = 31;

	public LibrarianNoSuchSequencePacket(String library, String sequence) {
		super(ID, library, sequence);
	}

	LibrarianNoSuchSequencePacket(DataInput in) throws IOException {
		super(ID, 2, in);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.noSuchSequencePacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.noSuchSequence(getLibraryName(), getSequenceName());
	}

	public String getLibraryName() {
		return names[0];
	}

	public String getSequenceName() {
		return names[1];
	}
}
