package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.IOException;

/**
 * Removes a font from a library's font restriction list, and confirms it.
 */
public class LibrarianLibraryFontRestrictionListDeletionPacket extends LibrarianNamesPacket {
	public static final int ID = 21;

	public LibrarianLibraryFontRestrictionListDeletionPacket(String font, String library) {
		super(ID, font, library);
	}

	LibrarianLibraryFontRestrictionListDeletionPacket(DataInput in) throws IOException {
		super(ID, 2, in);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.libraryFontRestrictionListDeletionPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.removeFontFromRestrictionList(getLibraryName(), getFont());
	}

	public String getFont() {
		return names[0];
	}

	public String getLibraryName() {
		return names[1];
	}
}
