package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Whether a library's items may use special effects: sets it, and answers querySpecialEffectsEnabled.
 */
public class LibrarianSpecialEffectsEnabledPacket extends LibrarianPacket {
	public static final int ID = 26;

	private final String library;
	private final boolean enabled;

	public LibrarianSpecialEffectsEnabledPacket(String library, boolean enabled) {
		this.library = library;
		this.enabled = enabled;
	}

	LibrarianSpecialEffectsEnabledPacket(DataInput in) throws IOException {
		library = in.readUTF();
		enabled = in.readBoolean();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		out.writeUTF(library);
		out.writeBoolean(enabled);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.specialEffectsEnabledPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.sendSpecialEffectsEnabled(library, enabled);
	}

	public String getLibraryName() {
		return library;
	}

	public boolean areSpecialEffectsEnabled() {
		return enabled;
	}
}
