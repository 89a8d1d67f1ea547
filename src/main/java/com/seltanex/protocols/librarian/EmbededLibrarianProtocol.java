package com.seltanex.protocols.librarian;

import com.seltanex.protocols.secure.EmbededProtocol;
import com.seltanex.protocols.secure.SecureProtocol;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Librarian protocol carried inside a SecureProtocol session under one identifier. Each packet is
 * framed by startPacket/finishPacket; the session's reader hands this protocol the packets that
 * carry its identifier (see SecureProtocol.setSolarNetLibrarianProtocol).
 */
public class EmbededLibrarianProtocol extends LibrarianProtocol implements EmbededProtocol {
	final SecureProtocol protocol;
	final int identifier;

	public EmbededLibrarianProtocol(SecureProtocol sp, int ident) {
		protocol = sp;
		identifier = ident;
	}

	/** Nothing to start: the session reads the packets. */
	@Override
	public void start() {}

	@Override
	public void send(LibrarianPacket p) throws IOException {
		synchronized (protocol.sendLock) {
			if (protocol.out == null) throw new IOException("The session is closed.");
			protocol.startPacket(identifier);
			p.write(protocol.out);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public int getIdentifier() {
		return identifier;
	}

	@Override
	public void readPacket(DataInputStream in, int protocolVersion) throws IOException {
		dispatchPacket(readPacket(in));
	}

	@Override
	public String toString() {
		return "EmbededLibrarianProtocol";
	}
}
