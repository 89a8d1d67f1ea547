package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Removes a font from a library's font restriction list, and confirms it.
 */
public class LibrarianLibraryFontRestrictionListDeletionPacket extends LibrarianPacket {
	public static final int ID = 21;

	private final String font;
	private final String library;

	public LibrarianLibraryFontRestrictionListDeletionPacket(String font, String library) {
		this.font = font;
		this.library = library;
	}

	LibrarianLibraryFontRestrictionListDeletionPacket(DataInput in) throws IOException {
		font = in.readUTF();
		library = in.readUTF();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		out.writeUTF(font);
		out.writeUTF(library);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.libraryFontRestrictionListDeletionPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.removeFontFromRestrictionList(library, font);
	}

	public String getFont() {
		return font;
	}

	public String getLibraryName() {
		return library;
	}
}
