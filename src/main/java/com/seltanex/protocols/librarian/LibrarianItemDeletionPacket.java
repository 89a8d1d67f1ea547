package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.IOException;

/**
 * Deletes an item; an empty library means the active one.
 */
public class LibrarianItemDeletionPacket extends LibrarianNamesPacket {
	public static final int ID = 11;

	public LibrarianItemDeletionPacket(String library, String itemName) {
		super(ID, library, itemName);
	}

	LibrarianItemDeletionPacket(DataInput in) throws IOException {
		super(ID, 2, in);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		if (getLibraryName().isEmpty()) librarian.deleteItem(getItemName());
		else librarian.deleteLibraryItem(getLibraryName(), getItemName());
	}

	public String getLibraryName() {
		return names[0];
	}

	public String getItemName() {
		return names[1];
	}
}
