/*
 * Turns a raw control datagram into a typed packet by its first byte; only type 0, a resync
 * packet, is recognized, and any other type throws IOException.
 */
package com.seltanex.protocols.connectionless;

import java.io.IOException;

public abstract class ConnectionlessControlPacket
{
	public abstract int getPacketID();
	
	public static ConnectionlessControlPacket readPacket(byte[] packet) throws IOException
	{
		switch(packet[0]&0xFF)
		{
			case 0:
				return new ConnectionlessControlResyncPacket(packet);
			default:
				throw new IOException("Unrecognized packet type "+(packet[0]&0xFF));
		}
	}
}
