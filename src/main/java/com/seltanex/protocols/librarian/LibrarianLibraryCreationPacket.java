package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.IOException;

/**
 * Creates a library, and confirms it.
 */
public class LibrarianLibraryCreationPacket extends LibrarianNamesPacket {
	public static final int ID = 13;

	public LibrarianLibraryCreationPacket(String library) {
		super(ID, library);
	}

	LibrarianLibraryCreationPacket(DataInput in) throws IOException {
		super(ID, 1, in);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.libraryCreationPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.createLibrary(getLibraryName());
	}

	public String getLibraryName() {
		return names[0];
	}
}
