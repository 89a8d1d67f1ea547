package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.IOException;

/**
 * Asks for an item of the active library (or of its auxiliary libraries).
 */
public class LibrarianItemRequestPacket extends LibrarianNamesPacket {
	public static final int ID = 2;

	public LibrarianItemRequestPacket(String itemName) {
		super(ID, itemName);
	}

	LibrarianItemRequestPacket(DataInput in) throws IOException {
		super(ID, 1, in);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.requestItem(getItemName());
	}

	public String getItemName() {
		return names[0];
	}
}
