package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The fonts a library's items may use: sets them, and answers queryFontRestrictionList.
 */
public class LibrarianLibraryFontRestrictionListPacket extends LibrarianPacket {
	public static final int ID = 19;

	private final String[] fonts;
	private final String library;

	public LibrarianLibraryFontRestrictionListPacket(String[] fonts, String library) {
		this.fonts = fonts;
		this.library = library;
	}

	LibrarianLibraryFontRestrictionListPacket(DataInput in) throws IOException {
		fonts = readStrings(in);
		library = in.readUTF();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		writeStrings(out, fonts);
		out.writeUTF(library);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.libraryFontRestrictionListPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.sendFontRestrictionList(library, fonts);
	}

	public String[] getFonts() {
		return fonts;
	}

	public String getLibraryName() {
		return library;
	}
}
