package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A request that failed: its error code and a text for the user.
 */
public class LibrarianErrorPacket extends LibrarianPacket {
	public static final int ID = 22;

	private final int errorCode;
	private final String error;

	public LibrarianErrorPacket(int errorCode, String error) {
		this.errorCode = errorCode;
		this.error = error;
	}

	LibrarianErrorPacket(DataInput in) throws IOException {
		errorCode = in.readInt();
		error = in.readUTF();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(ID);
		out.writeInt(errorCode);
		out.writeUTF(error);
	}

	@Override
	public void runHandler(LibrarianPacketHandler handler) {
		handler.errorPacket(this);
	}

	@Override
	public void invoke(LibrarianProtocol librarian) throws IOException {
		librarian.sendError(errorCode, error);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getError() {
		return error;
	}
}
