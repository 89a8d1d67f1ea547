package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Deletes an item; an empty library means the active one.
 */
public class LibrarianItemDeletionPacket extends LibrarianPacket {
	public static final int ID = 11;

	private final String library;
	private final String itemName;

	public LibrarianItemDeletionPacket(String library, String itemName) {
		this.library = library;
		this.itemName = itemName;
	}

	LibrarianItemDeletionPacket(DataInput in) throws IOException {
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
		if (library.isEmpty()) librarian.deleteItem(itemName);
		else librarian.deleteLibraryItem(library, itemName);
	}

	public String getLibraryName() {
		return library;
	}

	public String getItemName() {
		return itemName;
	}
}
