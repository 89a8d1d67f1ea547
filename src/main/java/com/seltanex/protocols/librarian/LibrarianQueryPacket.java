package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A request for one of the lists or settings of the library. The query says which; the library
 * names the library it is about, and is empty for the queries that take none.
 */
public class LibrarianQueryPacket extends LibrarianPacket {
	public static final int ID = 0;

	public static final int LIBRARY_LIST = 0;
	public static final int ITEM_LIST = 1;
	public static final int LIBRARY_ITEM_LIST = 2;
	public static final int ACTIVE_LIBRARY = 3;
	public static final int FONT_RESTRICTION_LIST = 4;
	public static final int READ_ONLY = 5;
	public static final int SPECIAL_EFFECTS_ENABLED = 6;
	public static final int AUXILIARY_LIBRARY_LIST = 7;

	private final int query;
	private final String library;

	public LibrarianQueryPacket(int query, String library) {
		this.query = query;
		this.library = library;
	}

	LibrarianQueryPacket(DataInput in) throws IOException {
		query = in.readUnsignedByte();
		library = in.readUTF();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		out.writeByte(query);
		out.writeUTF(library);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		switch (query) {
		case LIBRARY_LIST:            librarian.requestLibraryList(); break;
		case ITEM_LIST:               librarian.requestItemList(); break;
		case LIBRARY_ITEM_LIST:       librarian.requestLibraryItemList(library); break;
		case ACTIVE_LIBRARY:          librarian.queryActiveLibrary(); break;
		case FONT_RESTRICTION_LIST:   librarian.queryFontRestrictionList(library); break;
		case READ_ONLY:               librarian.queryReadOnly(library); break;
		case SPECIAL_EFFECTS_ENABLED: librarian.querySpecialEffectsEnabled(library); break;
		case AUXILIARY_LIBRARY_LIST:  librarian.queryAuxiliaryLibraryList(library); break;
		default: throw new IOException("Unknown librarian query " + query);
		}
	}

	public int getQuery() {
		return query;
	}

	public String getLibraryName() {
		return library;
	}
}
