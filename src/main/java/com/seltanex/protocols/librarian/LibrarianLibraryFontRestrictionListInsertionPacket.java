package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.IOException;

/**
 * Adds a font to a library's font restriction list, and confirms it.
 */
public class LibrarianLibraryFontRestrictionListInsertionPacket extends LibrarianNamesPacket {
	public static final int ID = 20;

	public LibrarianLibraryFontRestrictionListInsertionPacket(String font, String library) {
		super(ID, font, library);
	}

	LibrarianLibraryFontRestrictionListInsertionPacket(DataInput in) throws IOException {
		super(ID, 2, in);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.libraryFontRestrictionListInsertionPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.addFontToRestrictionList(getLibraryName(), getFont());
	}

	public String getFont() {
		return names[0];
	}

	public String getLibraryName() {
		return names[1];
	}
}
