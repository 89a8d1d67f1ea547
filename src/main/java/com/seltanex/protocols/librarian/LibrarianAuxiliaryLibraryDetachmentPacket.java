package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Detaches an auxiliary library from a library, and confirms it.
 */
public class LibrarianAuxiliaryLibraryDetachmentPacket extends LibrarianPacket {
	public static final int ID = 30;

	private final String auxiliaryLibrary;
	private final String library;

	public LibrarianAuxiliaryLibraryDetachmentPacket(String auxiliaryLibrary, String library) {
		this.auxiliaryLibrary = auxiliaryLibrary;
		this.library = library;
	}

	LibrarianAuxiliaryLibraryDetachmentPacket(DataInput in) throws IOException {
		auxiliaryLibrary = in.readUTF();
		library = in.readUTF();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		out.writeUTF(auxiliaryLibrary);
		out.writeUTF(library);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.auxiliaryLibraryDetachmentPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.detachAuxiliaryLibrary(library, auxiliaryLibrary);
	}

	public String getAuxiliaryLibraryName() {
		return auxiliaryLibrary;
	}

	public String getLibraryName() {
		return library;
	}
}
