package com.seltanex.librarian;

import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianPacket;
import com.seltanex.protocols.librarian.LibrarianProtocol;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Answers librarian clients from one Librarian: the in-process clients of the unit's programs,
 * and any connection whose serving end is handed to serve (a LibrarianProtocol over a pair of
 * streams, or an EmbededLibrarianProtocol of a secure session). Each connection gets a
 * LocalLibrarianProtocol of its own that answers its requests, so replies go only to the client
 * that asked.
 */
public class LibrarianServer
{
	private static final String LOG_ID = "Librarian";

	private final Librarian librarian;

	public LibrarianServer(Librarian librarian) {
		this.librarian = librarian;
	}

	public Librarian getLibrarian() {
		return librarian;
	}

	/**
	 * Makes connection the serving end: its requests are answered from the library, back over it.
	 * A connection over a pair of streams still needs its start() to read them.
	 */
	public void serve(final LibrarianProtocol connection) {
		try {
			connection.answerWith(new LocalLibrarianProtocol(librarian) {
				@Override
				public void dispatchPacket(LibrarianPacket reply) {
					try {
						connection.send(reply);
					} catch (IOException ex) {
						Log.warn(LOG_ID, "Unable to answer a librarian client", ex);
					}
				}
			});
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/** Connects a client end made with new LocalLibrarianProtocol(null, …) to this server. */
	public void addLocalClient(com.seltanex.protocols.librarian.LocalLibrarianProtocol client) {
		serve(new com.seltanex.protocols.librarian.LocalLibrarianProtocol(client, false));
	}

	public void removeLocalClient(com.seltanex.protocols.librarian.LocalLibrarianProtocol client) {
		client.close();
	}
}
