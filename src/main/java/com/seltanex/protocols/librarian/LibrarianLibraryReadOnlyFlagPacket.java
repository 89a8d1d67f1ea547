package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Whether a library is read-only: sets it, and answers queryReadOnly.
 */
public class LibrarianLibraryReadOnlyFlagPacket extends LibrarianPacket {
	public static final int ID = 24;

	private final String library;
	private final boolean readOnly;

	public LibrarianLibraryReadOnlyFlagPacket(String library, boolean readOnly) {
		this.library = library;
		this.readOnly = readOnly;
	}

	LibrarianLibraryReadOnlyFlagPacket(DataInput in) throws IOException {
		library = in.readUTF();
		readOnly = in.readBoolean();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		out.writeUTF(library);
		out.writeBoolean(readOnly);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.libraryReadOnlyFlagPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.sendReadOnly(library, readOnly);
	}

	public String getLibraryName() {
		return library;
	}

	public boolean isReadOnly() {
		return readOnly;
	}
}
