package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Confirms a deletion; the library is empty when the item was named without one.
 */
public class LibrarianDeletionAcknowledgementPacket extends LibrarianPacket {
	public static final int ID = 12;

	private final String library;
	private final String itemName;

	public LibrarianDeletionAcknowledgementPacket(String library, String itemName) {
		this.library = library;
		this.itemName = itemName;
	}

	LibrarianDeletionAcknowledgementPacket(DataInput in) throws IOException {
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
	public void runHandler(LibrarianPacketHandler handler) {
		handler.deletionAcknowledgementPacket(this);
	}

	public String getLibraryName() {
		return library;
	}

	public String getItemName() {
		return itemName;
	}
}
