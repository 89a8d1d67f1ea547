package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.IOException;

/**
 * Deletes a library, and confirms it.
 */
public class LibrarianLibraryDeletionPacket extends LibrarianNamesPacket {
	public static final int ID = 14;

	public LibrarianLibraryDeletionPacket(String library) {
		super(ID, library);
	}

	LibrarianLibraryDeletionPacket(DataInput in) throws IOException {
		super(ID, 1, in);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.libraryDeletionPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.deleteLibrary(getLibraryName());
	}

	public String getLibraryName() {
		return names[0];
	}
}
