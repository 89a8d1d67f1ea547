package com.seltanex.protocols.librarian;

import com.seltanex.formats.Sequence;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An item of a named library: sent to insert it, and the reply to requestLibraryItem.
 */
public class LibrarianLibraryItemInsertionPacket extends LibrarianPacket {
	public static final int ID = 5;

	private final Sequence item;
	private final String library;

	public LibrarianLibraryItemInsertionPacket(Sequence item, String library) {
		this.item = item;
		this.library = library;
	}

	LibrarianLibraryItemInsertionPacket(DataInput in) throws IOException {
		item = readItem(in);
		library = in.readUTF();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		writeItem(out, item);
		out.writeUTF(library);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.libraryItemInsertionPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.sendLibraryItem(library, item);
	}

	public Sequence getItem() {
		return item;
	}

	public String getLibraryName() {
		return library;
	}
}
