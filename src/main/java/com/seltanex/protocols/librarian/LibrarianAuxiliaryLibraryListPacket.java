package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The auxiliary libraries attached to a library: sets them, and answers queryAuxiliaryLibraryList.
 */
public class LibrarianAuxiliaryLibraryListPacket extends LibrarianPacket {
	public static final int ID = 28;

	private final String[] auxiliaryLibraries;
	private final String library;

	public LibrarianAuxiliaryLibraryListPacket(String[] auxiliaryLibraries, String library) {
		this.auxiliaryLibraries = auxiliaryLibraries;
		this.library = library;
	}

	LibrarianAuxiliaryLibraryListPacket(DataInput in) throws IOException {
		auxiliaryLibraries = readStrings(in);
		library = in.readUTF();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		writeStrings(out, auxiliaryLibraries);
		out.writeUTF(library);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.auxiliaryLibraryListPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.sendAuxiliaryLibraryList(library, auxiliaryLibraries);
	}

	public String[] getAuxiliaryLibraries() {
		return auxiliaryLibraries;
	}

	public String getLibraryName() {
		return library;
	}
}
