package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Attaches an auxiliary library to a library, and confirms it.
 */
public class LibrarianAuxiliaryLibraryAttachmentPacket extends LibrarianPacket {
	public static final int ID = 29;

	private final String auxiliaryLibrary;
	private final String library;

	public LibrarianAuxiliaryLibraryAttachmentPacket(String auxiliaryLibrary, String library) {
		this.auxiliaryLibrary = auxiliaryLibrary;
		this.library = library;
	}

	LibrarianAuxiliaryLibraryAttachmentPacket(DataInput in) throws IOException {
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
		handler.auxiliaryLibraryAttachmentPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.attachAuxiliaryLibrary(library, auxiliaryLibrary);
	}

	public String getAuxiliaryLibraryName() {
		return auxiliaryLibrary;
	}

	public String getLibraryName() {
		return library;
	}
}
