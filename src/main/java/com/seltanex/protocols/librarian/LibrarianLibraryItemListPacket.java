package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The titles of the items of a named library; the reply to requestLibraryItemList.
 */
public class LibrarianLibraryItemListPacket extends LibrarianPacket {
	public static final int ID = 10;

	private final String[] items;
	private final String library;

	public LibrarianLibraryItemListPacket(String[] items, String library) {
		this.items = items;
		this.library = library;
	}

	LibrarianLibraryItemListPacket(DataInput in) throws IOException {
		items = readStrings(in);
		library = in.readUTF();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		writeStrings(out, items);
		out.writeUTF(library);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.libraryItemListPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.sendLibraryItemList(library, items);
	}

	public String[] getItems() {
		return items;
	}

	public String getLibraryName() {
		return library;
	}
}
