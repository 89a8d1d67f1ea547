package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.IOException;

/**
 * Confirms an insertion; the library is empty when the item was sent without one.
 */
public class LibrarianInsertionAcknowledgementPacket extends LibrarianNamesPacket {
	public static final int ID = 6;

	public LibrarianInsertionAcknowledgementPacket(String library, String title) {
		super(ID, library, title);
	}

	LibrarianInsertionAcknowledgementPacket(DataInput in) throws IOException {
		super(ID, 2, in);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.insertionAcknowledgementPacket(this);
	}

	public String getLibraryName() {
		return names[0];
	}

	public String getTitle() {
		return names[1];
	}
}
