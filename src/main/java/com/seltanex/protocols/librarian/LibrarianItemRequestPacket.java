package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks for an item of the active library (or of its auxiliary libraries).
 */
public class LibrarianItemRequestPacket extends LibrarianPacket {
	public static final int ID = 2;

	private final String itemName;

	public LibrarianItemRequestPacket(String itemName) {
		this.itemName = itemName;
	}

	LibrarianItemRequestPacket(DataInput in) throws IOException {
		itemName = in.readUTF();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		out.writeUTF(itemName);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.requestItem(itemName);
	}

	public String getItemName() {
		return itemName;
	}
}
