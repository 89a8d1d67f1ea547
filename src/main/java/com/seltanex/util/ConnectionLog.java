package com.seltanex.util;

/**
 * Receives a protocol's trace of one connection: free log lines and a description of each packet
 * read.
 */
public interface ConnectionLog
{
	public void log(String format, Object... args);

	public void readPacket(String description);
}
