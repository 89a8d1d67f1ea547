package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.IOException;

/**
 * Renames a library, and confirms it.
 */
public class LibrarianRenameLibraryPacket extends LibrarianNamesPacket {
	public static final int ID = 15;

	public LibrarianRenameLibraryPacket(String oldName, String newName) {
		super(ID, oldName, newName);
	}

	LibrarianRenameLibraryPacket(DataInput in) throws IOException {
		super(ID, 2, in);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.renameLibraryPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.renameLibrary(getOldName(), getNewName());
	}

	public String getOldName() {
		return names[0];
	}

	public String getNewName() {
		return names[1];
	}
}
