package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.IOException;

/**
 * Asks for an item of a named library.
 */
public class LibrarianLibraryItemRequestPacket extends LibrarianNamesPacket {
	public static final int ID = 3;

	public LibrarianLibraryItemRequestPacket(String library, String itemName) {
		super(ID, library, itemName);
	}

	LibrarianLibraryItemRequestPacket(DataInput in) throws IOException {
		super(ID, 2, in);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.requestLibraryItem(getLibraryName(), getItemName());
	}

	public String getLibraryName() {
		return names[0];
	}

	public String getItemName() {
		return names[1];
	}
}
