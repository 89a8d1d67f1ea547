package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The names of the libraries; the reply to requestLibraryList.
 */
public class LibrarianLibraryListPacket extends LibrarianPacket {
	public static final int ID = 1;

	private final String[] libraries;

	public LibrarianLibraryListPacket(String[] libraries) {
		this.libraries = libraries;
	}

	LibrarianLibraryListPacket(DataInput in) throws IOException {
		libraries = readStrings(in);
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		writeStrings(out, libraries);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.libraryListPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.sendLibraryList(libraries);
	}

	public String[] getLibraries() {
		return libraries;
	}
}
