package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The titles of the items of the active library; the reply to requestItemList.
 */
public class LibrarianItemListPacket extends LibrarianPacket {
	public static final int ID = 9;

	private final String[] items;

	public LibrarianItemListPacket(String[] items) {
		this.items = items;
	}

	LibrarianItemListPacket(DataInput in) throws IOException {
		items = readStrings(in);
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		writeStrings(out, items);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.itemListPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.sendItemList(items);
	}

	public String[] getItems() {
		return items;
	}
}
