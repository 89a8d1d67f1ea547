package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.IOException;

/**
 * Confirms a deletion; the library is empty when the item was named without one.
 */
public class LibrarianDeletionAcknowledgementPacket extends LibrarianNamesPacket {
	public static final int ID = 12;

	public LibrarianDeletionAcknowledgementPacket(String library, String itemName) {
		super(ID, library, itemName);
	}

	LibrarianDeletionAcknowledgementPacket(DataInput in) throws IOException {
		super(ID, 2, in);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.deletionAcknowledgementPacket(this);
	}

	public String getLibraryName() {
		return names[0];
	}

	public String getItemName() {
		return names[1];
	}
}
