package com.seltanex.protocols.librarian;

import com.seltanex.formats.Sequence;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An item of the active library: sent to insert it, and the reply to requestItem.
 */
public class LibrarianItemInsertionPacket extends LibrarianPacket {
	public static final int ID = 4;

	private final Sequence item;

	public LibrarianItemInsertionPacket(Sequence item) {
		this.item = item;
	}

	LibrarianItemInsertionPacket(DataInput in) throws IOException {
		item = readItem(in);
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		writeItem(out, item);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.itemInsertionPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.sendItem(item);
	}

	public Sequence getItem() {
		return item;
	}
}
