package com.seltanex.protocols.displaydriver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One end of an in-process display driver connection: what one end flushes, the other end reads
 * on its protocol thread. The unit's programs make a client end with
 * new LocalDisplayDriverProtocol(true) and hand it to DisplayDriver.addLocalClient, which makes
 * the serving end with this one as its peer and starts both.
 */
public class LocalDisplayDriverProtocol extends DisplayDriverProtocol {

	/** Sent to the peer when this end closes: its reads then see the end of the stream. */
	private static final byte[] EOF = new byte[0];

	private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
	private volatile LocalDisplayDriverProtocol peer;

	/** An end without a peer yet; isClient is false for a serving end. */
	public LocalDisplayDriverProtocol(boolean isClient) {
		isServer = !isClient;
		in = new DataInputStream(new InputStream() {
			private byte[] buf = new byte[0];
			private int pos = 0;

			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				while (buf != EOF && pos == buf.length) {
					try {
						buf = received.take();
					} catch (InterruptedException ex) {
						throw new InterruptedIOException();
					}
					pos = 0;
				}
				if (buf == EOF) {
					return -1;
				}
				int n = Math.min(len, buf.length - pos);
				System.arraycopy(buf, pos, b, off, n);
				pos += n;
				return n;
			}
		});
		out = new DataOutputStream(new ByteArrayOutputStream() {
			@Override
			public synchronized void flush() throws IOException {
				LocalDisplayDriverProtocol p = peer;
				if (p == null) {
					throw new IOException("Not connected to a display driver.");
				}
				if (count > 0) {
					p.received.add(toByteArray());
					reset();
				}
			}

			@Override
			public void close() {
				LocalDisplayDriverProtocol p = peer;
				if (p != null) {
					p.received.add(EOF);
				}
			}
		});
	}

	/** The serving end for client; both ends start reading at once. */
	public LocalDisplayDriverProtocol(LocalDisplayDriverProtocol client) {
		this(false);
		peer = client;
		client.peer = this;
		negotiated(MAXIMUM_PROTOCOL_VERSION);
		client.negotiated(MAXIMUM_PROTOCOL_VERSION);
		start();
		client.start();
	}

	/** Sends the packet at once: a local end delivers what is flushed. */
	@Override
	public void send(DisplayDriverPacket p) throws IOException {
		super.send(p);
		out.flush();
	}

	/** Ends the connection on both ends. */
	public void close() {
		try {
			out.close();
		} catch (IOException ex) {
		}
		received.add(EOF);
	}

	@Override
	public String toString() {
		return "LocalDisplayDriverProtocol";
	}
}
