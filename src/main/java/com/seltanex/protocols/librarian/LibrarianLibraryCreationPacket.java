package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Creates a library, and confirms it.
 */
public class LibrarianLibraryCreationPacket extends LibrarianPacket {
	public static final int ID = 13;

	private final String library;

	public LibrarianLibraryCreationPacket(String library) {
		this.library = library;
	}

	LibrarianLibraryCreationPacket(DataInput in) throws IOException {
		library = in.readUTF();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		out.writeUTF(library);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.libraryCreationPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.createLibrary(library);
	}

	public String getLibraryName() {
		return library;
	}
}
