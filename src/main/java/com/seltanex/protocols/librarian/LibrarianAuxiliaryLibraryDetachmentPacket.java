package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.IOException;

/**
 * Detaches an auxiliary library from a library, and confirms it.
 */
public class LibrarianAuxiliaryLibraryDetachmentPacket extends LibrarianNamesPacket {
	public static final int ID = 30;

	public LibrarianAuxiliaryLibraryDetachmentPacket(String auxiliaryLibrary, String library) {
		super(ID, auxiliaryLibrary, library);
	}

	LibrarianAuxiliaryLibraryDetachmentPacket(DataInput in) throws IOException {
		super(ID, 2, in);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.auxiliaryLibraryDetachmentPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.detachAuxiliaryLibrary(getLibraryName(), getAuxiliaryLibraryName());
	}

	public String getAuxiliaryLibraryName() {
		return names[0];
	}

	public String getLibraryName() {
		return names[1];
	}
}
