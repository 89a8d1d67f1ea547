package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Confirms an insertion; the library is empty when the item was sent without one.
 */
public class LibrarianInsertionAcknowledgementPacket extends LibrarianPacket {
	public static final int ID = 6;

	private final String library;
	private final String title;

	public LibrarianInsertionAcknowledgementPacket(String library, String title) {
		this.library = library;
		this.title = title;
	}

	LibrarianInsertionAcknowledgementPacket(DataInput in) throws IOException {
		library = in.readUTF();
		title = in.readUTF();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		out.writeUTF(library);
		out.writeUTF(title);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.insertionAcknowledgementPacket(this);
	}

	public String getLibraryName() {
		return library;
	}

	public String getTitle() {
		return title;
	}
}
