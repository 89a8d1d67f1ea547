package com.seltanex.protocols.secure;

import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A session that carries several embedded protocols. Each packet starts with the identifier byte
 * of the protocol it belongs to, followed by that protocol's own packet. Senders hold sendLock
 * from startPacket through finishPacket, so packets are never interleaved.
 *
 * On a plain stream the packets simply follow one another; subclasses may frame them otherwise
 * (StatelessUnitMultiplexedSecureProtocol hands each finished packet to its multiplexer).
 */
public class SecureProtocol
{
	private static final String LOG_ID = "SecureProtocol";

	/** The highest session protocol version this side speaks. */
	public static final int MAX_PROTOCOL_VERSION = 13;

	public DataInputStream in;
	public DataOutputStream out;
	/** Held by senders from startPacket through finishPacket. */
	public final Object sendLock = new Object();

	public volatile boolean debugPackets = false;
	protected volatile boolean terminated = false;
	protected volatile Connection connection;
	protected volatile int protocolVersion = -1;

	private volatile SolarNetControlProtocol solarNetControlProtocol;
	private volatile EmbededProtocol solarNetLibrarianProtocol;

	/**
	 * Run this session over the given streams.
	 * @param protocolVersion the session protocol version agreed with the other side
	 * @param startReading start a thread that reads and dispatches packets until the stream ends;
	 *                     without it, someone else calls readPacket
	 */
	public void connect(Connection c, InputStream in, OutputStream out, int protocolVersion, boolean startReading)
	{
		connection = c;
		this.in = in instanceof DataInputStream ? (DataInputStream)in : new DataInputStream(in);
		this.out = out instanceof DataOutputStream ? (DataOutputStream)out : new DataOutputStream(new BufferedOutputStream(out));
		this.protocolVersion = protocolVersion;
		terminated = false;

		if(startReading)
		{
			new Thread(() -> {
				try
				{
					while(!terminated) readPacket();
				}
				catch(EOFException ex)
				{
					Log.info(LOG_ID, "Connection closed by the other side.");
				}
				catch(Exception | Error ex)
				{
					if(!terminated) Log.warn(LOG_ID, ex);
				}
				dispose();
			}, "SecureProtocol-reader").start();
		}
	}

	public int getMaxProtocolVersion()
	{
		return MAX_PROTOCOL_VERSION;
	}

	public void setSolarNetControlProtocol(SolarNetControlProtocol p)
	{
		solarNetControlProtocol = p;
	}

	public void setSolarNetLibrarianProtocol(EmbededProtocol p)
	{
		solarNetLibrarianProtocol = p;
	}

	/** Begin a packet for the embedded protocol with this identifier. Call with sendLock held. */
	public void startPacket(int identifier) throws IOException
	{
		out.writeByte(identifier);
	}

	/** Send the packet begun by startPacket. Call with sendLock held. */
	public void finishPacket(int identifier) throws IOException
	{
		out.flush();
	}

	/**
	 * Read one packet and hand it to the embedded protocol it is for.
	 * @throws IOException also for a packet of an unknown protocol, whose length can't be known
	 */
	public void readPacket() throws IOException
	{
		int identifier = in.readUnsignedByte();
		EmbededProtocol p = solarNetControlProtocol;
		if(p == null || p.getIdentifier() != identifier) p = solarNetLibrarianProtocol;
		if(p == null || p.getIdentifier() != identifier)
			throw new IOException("Packet for unknown embedded protocol " + identifier);
		if(debugPackets) Log.info(LOG_ID, "Packet for embedded protocol %d", identifier);
		p.readPacket(in, protocolVersion);
	}

	public boolean connected()
	{
		Connection c = connection;
		return !terminated && c != null && !c.isClosed();
	}

	public void disconnect() throws IOException
	{
		Connection c = connection;
		if(c != null) c.close();
	}

	/** Stop for good: no more packets are sent or read, and the connection is closed. */
	public void dispose()
	{
		terminated = true;
		Connection c = connection;
		if(c != null) c.close();
	}
}
