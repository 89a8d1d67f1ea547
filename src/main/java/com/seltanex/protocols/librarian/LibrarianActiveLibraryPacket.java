package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Makes a library the active one; also the reply to queryActiveLibrary.
 */
public class LibrarianActiveLibraryPacket extends LibrarianPacket {
	public static final int ID = 17;

	private final String library;

	public LibrarianActiveLibraryPacket(String library) {
		this.library = library;
	}

	LibrarianActiveLibraryPacket(DataInput in) throws IOException {
		library = in.readUTF();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		out.writeUTF(library);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.activeLibraryPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.setActiveLibrary(library);
	}

	public String getLibraryName() {
		return library;
	}
}
