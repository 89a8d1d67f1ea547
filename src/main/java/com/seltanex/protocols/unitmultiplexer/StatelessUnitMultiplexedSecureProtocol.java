/*
 * Runs a SecureProtocol for one unit ID over a shared StatelessUnitMultiplexerProtocol, using a
 * FakeConnection and in-memory streams in place of a socket. Outgoing writes collect in a buffer
 * between startPacket and finishPacket, and finishPacket hands the buffer to the multiplexer
 * tagged with the unit ID. Incoming data arrives through packet(), which points the proxy input
 * stream at the given slice and runs the inherited readPacket on it. setMultiplexer (which
 * registerUnit calls) must run before connected, disconnect, dispose, finishPacket or connect(),
 * because they use the multiplexer without a null check.
 */
package com.seltanex.protocols.unitmultiplexer;

import com.seltanex.info.Log;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.util.FakeConnection;
import com.seltanex.util.ProxyInputStream;
import com.seltanex.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StatelessUnitMultiplexedSecureProtocol extends SecureProtocol
{
	private static final String LOG_ID = "StatelessUnitMultiplexed";

	private final String unitID;

	/**
	 * Holds exactly one outgoing packet; it is cleared at startPacket and again after the packet
	 * is sent.
	 */
	private final ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
	/**
	 * Retargeted to each incoming slice by packet(), so the inherited reader always sees only the
	 * current packet.
	 */
	private final ProxyInputStream proxyInputStream = new ProxyInputStream();

	/**
	 * Volatile so that a multiplexer set on one thread is seen by the pool threads that later call
	 * packet or finishPacket.
	 */
	private volatile StatelessUnitMultiplexerProtocol multiplexer;
	
	
	public StatelessUnitMultiplexedSecureProtocol(String unitID)
	{
		this.unitID = unitID;
		debug("DEBUG: StatelessUnitMultiplexedSecureProtocol(%s)", unitID);
		// The inherited in and out streams are wired to memory, so SecureProtocol's reads and
		// writes never reach a network connection.
		this.in = new DataInputStream(proxyInputStream);
		this.out = new DataOutputStream(packetBuffer);
	}

	public void setMultiplexer(StatelessUnitMultiplexerProtocol protocol)
	{
		debug("%s.setMultiplexer(%s)", unitID, protocol);
		multiplexer = protocol;
	}

	@Override
	public boolean connected()
	{
		return multiplexer.isConnected();
	}
	
	@Override
	public void disconnect() throws IOException
	{
		debug("%s.disconnect()", unitID);
		// Only this unit leaves the multiplexer's routing table; the shared connection and other
		// units are untouched.
		multiplexer.deregisterUnit(this);
	}
	
	@Override
	public void dispose()
	{
		Log.debug(LOG_ID, "%s.dispose()", unitID);
		// deregisterUnit removes the mapping only if it still points at this instance, so a
		// replacement unit with the same ID stays registered.
		multiplexer.deregisterUnit(this);
		super.dispose();
		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (IOException ex)
			{
				Log.error(LOG_ID, unitID+" Error shutting down input stream", ex);
			}
			in = null;
		}
		if (proxyInputStream != null)
		{
			try {
				proxyInputStream.close();
			}
			catch (IOException ex) {
				Log.error(LOG_ID, unitID+" Error shutting down proxy stream", ex);
			}
		}
		if (out != null)
		{
			try {
				out.close();
			}
			catch (IOException ex) {
				Log.error(LOG_ID, unitID+" Error shutting down output stream", ex);
			}
			out = null;
		}
		if (packetBuffer != null)
		{
			try {
				packetBuffer.close();
			}
			catch (IOException ex) {
				Log.error(LOG_ID, unitID+" Error shutting down packet buffer", ex);
			}
		}
	}

	@Override
	public void startPacket(int identifier) throws IOException
	{
		if (terminated)
		{
			Log.error(LOG_ID, "startPacket() called after dispose()");
			return;
		}
		try {
			// Discards the bytes of any unfinished packet, so each packet begins with its
			// identifier byte.
			this.packetBuffer.reset();
			this.out.writeByte(identifier);
		} catch (NullPointerException ex) {
			Log.error(LOG_ID, unitID + ": ", ex);
		}
	}

	@Override
	public void finishPacket(int identifier) throws IOException
	{
		if (terminated) return;
		try
		{
			debug("finishPacket(%d)", identifier);
			this.out.flush();
			byte[] data = packetBuffer.toByteArray();
			multiplexer.sendPacket(unitID, data);
			packetBuffer.reset();
		} catch (NullPointerException ex) {
			Log.error(LOG_ID, unitID + ": ", ex);
		}
	}

	
	public void packet(byte[] data, int offset, int length)
	{
		debug("%s.packet(data, %d, %d)", unitID, offset, length);
		try {
			// Exceptions and Errors from readPacket are caught and logged, so one bad packet does
			// not escape into the dispatcher thread that delivered it.
			try (ByteArrayInputStream is = new ByteArrayInputStream(data, offset, length);)
			{
				proxyInputStream.setBuffer(is);
				this.readPacket();
			}
		}
		catch (Exception | Error ex) {
			Log.error(LOG_ID, "Error reading packet " + Utilities.arrayToString(data, offset, length) + ":\n", ex);
		}
		debug("%s.packet        finished.", unitID);
	}
	
	private final void debug(String format, Object... args)
	{
		if (debugPackets)
		{
			Log.info(LOG_ID, format, args);
		}
		else
		{
			Log.debug(LOG_ID, format, args);
		}
	}


	public String getUnitID()
	{
		return unitID;
	}
	
	public void connect(int protocolVersion)
	{
		// A protocolVersion of -1 selects getMaxProtocolVersion().
		connect(new FakeConnection(),
				in,
				out,
				protocolVersion == -1 ? getMaxProtocolVersion() :
			        protocolVersion,
				false);

	}
	public void connect()
	{
		// The multiplexer's version defaults to -1, which again means the maximum version.
		int protocolVersion = multiplexer.getSecureProtocolVersion();
		connect(new FakeConnection(),
				in,
				out,
				protocolVersion == -1 ? getMaxProtocolVersion() :
			        protocolVersion,
				false);

	}
}
