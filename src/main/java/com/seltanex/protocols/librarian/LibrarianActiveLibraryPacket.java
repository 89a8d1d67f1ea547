package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.IOException;

/**
 * Makes a library the active one; also the reply to queryActiveLibrary.
 */
public class LibrarianActiveLibraryPacket extends LibrarianNamesPacket {
	public static final int ID = 17;

	public LibrarianActiveLibraryPacket(String library) {
		super(ID, library);
	}

	LibrarianActiveLibraryPacket(DataInput in) throws IOException {
		super(ID, 1, in);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.activeLibraryPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.setActiveLibrary(getLibraryName());
	}

	public String getLibraryName() {
		return names[0];
	}
}
