package com.seltanex.util;

import java.io.OutputStream;

/**
 * Takes the raw bytes of a carrier channel as they arrive, without a read queue or thread of its
 * own, and writes its replies to the stream it is given.
 */
public interface DataConsumer
{
	/** The stream that sends on this consumer's channel. */
	public void setOutput(OutputStream out);

	/**
	 * Called on the carrier's reader thread with the bytes of one carrier packet. Packet
	 * boundaries say nothing about the boundaries of what was written.
	 */
	public void consumeData(byte[] data);
}
