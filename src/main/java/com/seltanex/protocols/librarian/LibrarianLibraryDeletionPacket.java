package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Deletes a library, and confirms it.
 */
public class LibrarianLibraryDeletionPacket extends LibrarianPacket {
	public static final int ID = 14;

	private final String library;

	public LibrarianLibraryDeletionPacket(String library) {
		this.library = library;
	}

	LibrarianLibraryDeletionPacket(DataInput in) throws IOException {
		library = in.readUTF();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		out.writeUTF(library);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.libraryDeletionPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.deleteLibrary(library);
	}

	public String getLibraryName() {
		return library;
	}
}
