package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks for an item of a named library.
 */
public class LibrarianLibraryItemRequestPacket extends LibrarianPacket {
	public static final int ID = 3;

	private final String library;
	private final String itemName;

	public LibrarianLibraryItemRequestPacket(String library, String itemName) {
		this.library = library;
		this.itemName = itemName;
	}

	LibrarianLibraryItemRequestPacket(DataInput in) throws IOException {
		library = in.readUTF();
		itemName = in.readUTF();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		out.writeUTF(library);
		out.writeUTF(itemName);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.requestLibraryItem(library, itemName);
	}

	public String getLibraryName() {
		return library;
	}

	public String getItemName() {
		return itemName;
	}
}
