package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.IOException;

/**
 * Attaches an auxiliary library to a library, and confirms it.
 */
public class LibrarianAuxiliaryLibraryAttachmentPacket extends LibrarianNamesPacket {
	public static final int ID = 29;

	public LibrarianAuxiliaryLibraryAttachmentPacket(String auxiliaryLibrary, String library) {
		super(ID, auxiliaryLibrary, library);
	}

	LibrarianAuxiliaryLibraryAttachmentPacket(DataInput in) throws IOException {
		super(ID, 2, in);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.auxiliaryLibraryAttachmentPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.attachAuxiliaryLibrary(getLibraryName(), getAuxiliaryLibraryName());
	}

	public String getAuxiliaryLibraryName() {
		return names[0];
	}

	public String getLibraryName() {
		return names[1];
	}
}
