package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Renames a library, and confirms it.
 */
public class LibrarianRenameLibraryPacket extends LibrarianPacket {
	public static final int ID = 15;

	private final String oldName;
	private final String newName;

	public LibrarianRenameLibraryPacket(String oldName, String newName) {
		this.oldName = oldName;
		this.newName = newName;
	}

	LibrarianRenameLibraryPacket(DataInput in) throws IOException {
		oldName = in.readUTF();
		newName = in.readUTF();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		out.writeUTF(oldName);
		out.writeUTF(newName);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.renameLibraryPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.renameLibrary(oldName, newName);
	}

	public String getOldName() {
		return oldName;
	}

	public String getNewName() {
		return newName;
	}
}
