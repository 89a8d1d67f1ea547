/*
 * Frames display-board messages over a pair of data streams. readPacket reads one type byte and
 * builds the matching packet from the stream, and dispatchPacket hands it to every registered
 * PacketHandler, logging it first when a ConnectionLog is set. Each send method writes one packet
 * under sendLock and, except for send, flushes at once. Handlers register through addListener,
 * which also points them back at this protocol, and all of them are told when the connection
 * closes.
 */
package com.seltanex.protocols.displaydriver;

import com.seltanex.formats.Sequence;
import com.seltanex.net.Connection;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.SolartechProtocol;
import com.seltanex.util.ConnectionLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * DisplayDriverProtocol is the base class for the protocol that's used
 * communication between a display board and a sign controller.
 */
public class DisplayDriverProtocol extends SolartechProtocol {
	
	/** The list of handlers */
	protected List<PacketHandler> listeners =	new Vector<>();

	/** Lock used to synchronize transmissions */
	private final Object sendLock = new Object();

	/**
	 * Create a DisplayDriverProtocol instance. Packet handlers can be added
	 * after construction using {@link #addListener(PacketHandler)}.
	 * 
	 * @param cm
	 *          the reconnection manager
	 * @param secret
	 *          the shared secret
	 * @param connection
	 *          the connection to the other client
	 * @param isServer
	 *          whether this end is the server
	 * @param canRestart
	 *          whether the connection may be restarted
	 * @param packetHandler
	 *          the packet handler to add to the listeners list
	 * 
	 * @throws IOException
	 *           if there is an I/O error initializing the input and output
	 *           streams
	 */
	public DisplayDriverProtocol(Reconnector cm, byte[] secret, Connection connection, boolean isServer,
	    boolean canRestart, PacketHandler packetHandler) throws IOException {
		// secret, the reconnector and canRestart go to the superclass unchanged; the fourth
		// argument is false here but true in the constructor without a connection.
		super(secret, cm, canRestart, false);
		// Set after super returns, so the superclass constructor runs before this value is in
		// place.
		MAXIMUM_PROTOCOL_VERSION = 3;
		this.isServer = isServer;
		this.connection = connection;
		// Both streams use 4096-byte buffers, so written bytes reach the connection only on a
		// flush or when the buffer fills.
		this.in = new DataInputStream(new BufferedInputStream(connection.getInputStream(), 4096));
		this.out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream(), 4096));
		if (packetHandler != null) {
			addListener(packetHandler);
		}
	}

	/**
	 * Create a DisplayDriverProtocol instance. Packet handlers can be added
	 * after construction using {@link #addListener(PacketHandler)}.
	 * 
	 * @param cm
	 *          the reconnection manager
	 * @param secret
	 *          the shared secret
	 * @param isServer
	 *          whether this end is the server
	 * @param canRestart
	 *          whether the connection may be restarted
	 * @param packetHandler
	 *          the packet handler to add to the listeners list, if non-null
	 */
	public DisplayDriverProtocol(Reconnector cm, byte[] secret, boolean isServer, boolean canRestart,
	    PacketHandler packetHandler) {
		super(secret, cm, canRestart, true);
		MAXIMUM_PROTOCOL_VERSION = 3;
		this.isServer = isServer;
		if (packetHandler != null) {
			addListener(packetHandler);
		}
	}

	/**
	 * Create a DisplayDriverProtocol without a connection.
	 */
	protected DisplayDriverProtocol() {
		super(null, null, false, false);
		MAXIMUM_PROTOCOL_VERSION = 3;
		isServer = false;
		protocolVersion = -1;
	}

	/** Read a single packet from the input stream. */
	@Override
	public void readPacket() throws IOException {
		// The switch has only a default branch, so every protocol version, including -1, uses the
		// same type mapping 0 to 12.
		switch (protocolVersion) {
			default:
				// The packet constructor reads its own fields from the same stream, so a
				// constructor that reads too few or too many bytes misaligns every later packet.
				int type = in.readUnsignedByte();
				switch (type) {
					case 0:
						dispatchPacket(new SequencePacket(in));
						break;
					case 1:
						dispatchPacket(new SequenceQueryPacket(in));
						break;
					case 2:
						dispatchPacket(new CapabilitiesQueryPacket(in));
						break;
					case 3:
						dispatchPacket(new CapabilitiesPacket(in));
						break;
					case 4:
						dispatchPacket(new DisplayIntensityPacket(in));
						break;
					case 5:
						dispatchPacket(new DisplayIntensityQueryPacket(in));
						break;
					case 6:
						dispatchPacket(new SignShutdownPacket(in));
						break;
					case 7:
						dispatchPacket(new EverythingWorkingPerfectlyPacket(in));
						break;
					case 8:
						dispatchPacket(new SignStatusPacket(in));
						break;
					case 9:
						dispatchPacket(new SetTestModePacket(in));
						break;
					case 10:
						dispatchPacket(new TestModulePacket(in));
						break;
					case 11:
						dispatchPacket(new PixelFailureReportRequestPacket(in));
						break;
					case 12:
						dispatchPacket(new PixelFailureReportPacket(in));
						break;
					// An unknown type byte throws, as the stream carries no length here to skip
					// its body by.
					default:
						// Unknown packet type
						throw new IOException("Unsupported packet!");
				}
				break;
		}
	}

	/**
	 * Dispatch a packet to all registered listeners.
	 * 
	 * @param packet
	 *          the packet to dispatch
	 */
	public void dispatchPacket(DisplayDriverPacket packet) {
		// Logging uses the packet's class name and toString and happens before any handler runs.
		if (connectionLog != null) {
			connectionLog.readPacket(packet.getClass().getName() + ": " + packet.toString());
		}
		// Each handler gets the packet through packet.runHandler, in registration order, on the
		// thread that called readPacket.
		for (PacketHandler h : listeners)
			packet.runHandler(h);
	}
	
	/**
	 * Opening needs no action here; handlers hear only of closing.
	 */
	@Override
	public void connectionOpened()
	{
	}
	
	/** Notify all listeners that the connection has closed. */
	@Override
	public void connectionClosed()
	{
		for(PacketHandler h : listeners)
		{
			h.displayDriverConnectionClosed();
		}
	}

	/**
	 * Add a new packet handler to the list of listeners and set its protocol
	 * handler to this instance.
	 * 
	 * @param handler
	 *          the packet handler to register
	 */
	synchronized public void addListener(PacketHandler handler) {
		listeners.add(handler);
		handler.setProtocolHandler(this);
	}

	/**
	 * Remove a packet handler from the list of listeners.
	 * 
	 * @param handler
	 *          the packet handler to remove
	 */
	synchronized public void removeListener(PacketHandler handler) {
		// Removing a handler does not clear the protocol reference that addListener set on it.
		listeners.remove(handler);
	}

	/********************************************************************
	 * Methods for sending packets
	 ********************************************************************/

	/**
	 * Send a DisplayDriverPacket. The packet is serialized but not flushed.
	 * 
	 * @param p
	 *          the packet to send
	 * 
	 * @throws IOException
	 *           if there is an I/O error while writing the packet
	 */
	public void send(DisplayDriverPacket p) throws IOException {
		// Waiting comes before taking sendLock, so a thread stuck here does not block other
		// threads' writes; the packet then uses protocolVersion as it stands at that point.
		waitForVersionNegotiation();
		// sendLock keeps each packet's bytes contiguous on the shared stream when several threads
		// send at once.
		synchronized (sendLock) {
			// Without a flush these bytes can sit in the 4096-byte buffer until a later send
			// flushes or the buffer fills.
			p.write(out, protocolVersion);
		}
	}

	/**
	 * Transmit the current display intensity for this sign.
	 * 
	 * @param intensity
	 *          the display intensity
	 * 
	 * @throws IOException
	 *           if there is an I/O error while writing the packet
	 */
	public void sendDisplayIntensity(int intensity) throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock) {
			DisplayIntensityPacket.writePacket(out, protocolVersion, intensity);
			// The flush is inside the lock, so the packet leaves the buffer before another thread
			// can append to it.
			out.flush();
		}

	}

	/**
	 * Request the current display intensity from this sign.
	 * 
	 * @throws IOException
	 *           if there is an I/O error while writing the packet
	 */
	public void queryDisplayIntensity() throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock) {
			new DisplayIntensityQueryPacket().write(out, protocolVersion);
			out.flush();
		}
	}

	/**
	 * Transmit a Sequence object to the other side.
	 * 
	 * @param sequence
	 *          the sequence to transmit
	 * 
	 * @throws IOException
	 *           if there is an I/O error while writing the packet
	 */
	public void sendSequence(Sequence sequence) throws IOException {
		// The null check comes before any waiting or locking, so a bad call fails at once with
		// IllegalArgumentException.
		if (sequence == null) {
			throw new IllegalArgumentException("It is illegal to call sendSequence() with a null sequence");
		}
		waitForVersionNegotiation();
		synchronized (sendLock) {
			SequencePacket.writePacket(out, protocolVersion, sequence);
			out.flush();
		}
	}

	/**
	 * Query for the sequence currently being played.
	 * 
	 * @throws IOException
	 *           if there is an I/O error while writing the packet
	 */
	public void querySequence() throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock) {
			new SequenceQueryPacket().write(out, protocolVersion);
			out.flush();
		}
	}

	/**
	 * Request a capabilities packet from the other side.
	 * 
	 * @throws IOException
	 *           if there is an I/O error while writing the packet
	 */
	public void queryCapabilities() throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock) {
			new CapabilitiesQueryPacket().write(out, protocolVersion);
			out.flush();
		}
	}

	/**
	 * Transmit a {@link CapabilitiesPacket} to the other side.
	 * 
	 * @param width
	 *          the width of the display
	 * @param height
	 *          the height of the display
	 * @param targetFramePeriod
	 *          the frame period
	 * @param bitsPerPixel
	 *          the bits per pixel
	 * @param bytesPerChannel
	 *          the per-channel size
	 * 
	 * @throws IOException
	 *           if there is an I/O error while writing the packet
	 */
	public void sendCapabilities(int width, int height, int targetFramePeriod, int bitsPerPixel, int bytesPerChannel)
	    throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock) {
			CapabilitiesPacket.writePacket(out, protocolVersion, width, height, targetFramePeriod, bitsPerPixel,
			    bytesPerChannel);
			out.flush();
		}
	}

	/**
	 * Transmit an {@link EverythingWorkingPerfectlyPacket} to the other side of
	 * the connection.
	 * 
	 * @throws IOException
	 *           if there is an I/O error while writing the packet
	 */
	public void everythingWorkingPerfectly() throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock) {
			EverythingWorkingPerfectlyPacket.writePacket(out, protocolVersion);
			out.flush();
		}
	}

	/**
	 * Transmit a sign status packet to the other side of the connection.
	 * 
	 * @throws IOException
	 *           if there is an I/O error while writing the packet
	 */
	public void sendSignStatus(int status) throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock) {
			SignStatusPacket.writePacket(out, protocolVersion, status);
			out.flush();
		}
	}

	/**
	 * Same wait, lock, write and flush order as the other send methods; the flag goes to
	 * SetTestModePacket.writePacket unchanged.
	 */
	public void setTestMode(boolean on) throws IOException
	{
		waitForVersionNegotiation();
		synchronized(sendLock)
		{
			SetTestModePacket.writePacket(out, protocolVersion, on);
			out.flush();
		}
	}
	
	/**
	 * row, column and testPattern are passed to TestModulePacket.writePacket without any checking
	 * here.
	 */
	public void testModule(int row, int column, int testPattern) throws IOException
	{
		waitForVersionNegotiation();
		synchronized(sendLock)
		{
			TestModulePacket.writePacket(out, protocolVersion, row, column, testPattern);
			out.flush();
		}
	}
	
	public void requestPixelFailureReport(boolean initiateTest) throws IOException
	{
		waitForVersionNegotiation();
		synchronized(sendLock)
		{
			PixelFailureReportRequestPacket.writePacket(out, protocolVersion, initiateTest);
			out.flush();
		}
	}
	
	/**
	 * The reports and rectangles arrays go to PixelFailureReportPacket.writePacket as given; their
	 * encoding and any null handling are up to that method.
	 */
	public void sendPixelFailureReport(boolean initiatedTest, PixelFailureReportPacket.Report[] reports,
	    PixelFailureReportPacket.Rectangle[] rectangles) throws IOException
	{
		waitForVersionNegotiation();
		synchronized(sendLock)
		{
			PixelFailureReportPacket.writePacket(out, protocolVersion, initiatedTest, reports, rectangles);
			out.flush();
		}
	}

	/**
	 * Null until setConnectionLog is called; while it is null, dispatchPacket, log and
	 * logReadPacket write nothing to any log.
	 */
	private ConnectionLog connectionLog = null;
	
	public final void setConnectionLog(ConnectionLog log)
	{
		connectionLog = log;
	}
	
	/**
	 * format and args go to connectionLog.log unchanged; with no log set the call does nothing.
	 */
	protected final void log(String format, Object... args)
	{
		if(connectionLog != null) connectionLog.log(format, args);
	}
	
	protected final void logReadPacket(String desc)
	{
		if(connectionLog != null) connectionLog.readPacket(desc);
	}
	
	/**
	 * Returns a fixed name with no connection details.
	 */
	public String toString()
  {
		return "DisplayDriverProtocol";
  }
}
