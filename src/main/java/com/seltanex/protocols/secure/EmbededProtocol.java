package com.seltanex.protocols.secure;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A protocol carried inside a SecureProtocol session: its packets start with its identifier byte,
 * and SecureProtocol.readPacket hands it the rest of each such packet.
 */
public interface EmbededProtocol
{
	/** The identifier byte that starts this protocol's packets. */
	public int getIdentifier();

	/** Read (and act on) one packet; the identifier byte has already been read from in. */
	public void readPacket(DataInputStream in, int protocolVersion) throws IOException;
}
