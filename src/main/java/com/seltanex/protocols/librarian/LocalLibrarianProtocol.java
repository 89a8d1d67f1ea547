package com.seltanex.protocols.librarian;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One end of an in-process librarian connection: what one end sends, the other end receives. The
 * unit's programs make a client end with new LocalLibrarianProtocol(null, true) and hand it to
 * the unit daemon's librarian server, which makes the serving end (see
 * librarian.LibrarianServer.addLocalClient).
 */
public class LocalLibrarianProtocol extends LibrarianProtocol {
	private volatile LocalLibrarianProtocol peer;
	private final LinkedBlockingQueue<LibrarianPacket> received;
	private final Thread dispatcher;

	/**
	 * @param peer the other end, or null until an end is made with this one as its peer
	 * @param asynchronous true to hand received packets to the listeners on a thread of this end's
	 *            own, as a connection would; false to hand them over on the sender's thread
	 */
	public LocalLibrarianProtocol(LocalLibrarianProtocol peer, boolean asynchronous) {
		this.peer = peer;
		if (peer != null) peer.peer = this;
		if (asynchronous) {
			received = new LinkedBlockingQueue<>();
			dispatcher = new Thread(this, "LocalLibrarianProtocol");
			dispatcher.setDaemon(true);
			dispatcher.start();
		} else {
			received = null;
			dispatcher = null;
		}
	}

	/** Nothing to start: an asynchronous end starts its thread when it is made. */
	@Override
	public void start() {}

	/** The thread of an asynchronous end: dispatches received packets in order until closed. */
	@Override
	public void run() {
		try {
			while (!closed) dispatchPacket(received.take());
		} catch (InterruptedException ex) {
		}
	}

	@Override
	public void send(LibrarianPacket p) throws IOException {
		LocalLibrarianProtocol other = peer;
		if (other == null || closed) throw new IOException("Not connected to a librarian.");
		if (other.received != null) other.received.add(p);
		else other.dispatchPacket(p);
	}

	/** Closes both ends. */
	@Override
	public void close() {
		closed = true;
		if (dispatcher != null) dispatcher.interrupt();
		LocalLibrarianProtocol other = peer;
		peer = null;
		if (other != null && !other.closed) other.close();
	}
}
