package com.seltanex.protocols.scheduler;

import com.seltanex.net.Reconnector;
import com.seltanex.protocols.SolartechProtocol;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ConnectionLog;

import java.io.DataInput;
import java.io.IOException;
import java.util.Vector;

/** Protocol for communicating the set of messages/events that are scheduled to
 * be run at certain times. */
public class SchedulerProtocol extends SolartechProtocol {
	/**
	 * The primary handler; it always runs before any added listener and cannot be removed.
	 */
	private final SchedulerPacketHandler packetHandler;
	/**
	 * Extra handlers, held without duplicates; addListener is the only way in.
	 */
	protected Vector<SchedulerPacketHandler> additionalListeners = new Vector<SchedulerPacketHandler>();

	private volatile boolean running = true;

	private ConnectionLog connectionLog = null;

	
	/**
	 * Highest protocol version this side offers; both constructors install it as
	 * MAXIMUM_PROTOCOL_VERSION.
	 */
	private final static int VERSION = 2;
	
	/** Use like a SolartechPacketHandler that can handle SchedulerPackets. */
	protected SchedulerProtocol(SchedulerPacketHandler ph) {
		// No key, no reconnector, neither restartable nor waiting for a connection, in the
		// argument order of the public constructor's super call.
		super(null,null,false,false);
		this.packetHandler = ph;
		MAXIMUM_PROTOCOL_VERSION = VERSION;
		// Gives the handler a back-reference so it can send replies; a null handler fails here
		// with NullPointerException.
		packetHandler.setProtocolHandler(this);
	}
	
	
	public SchedulerProtocol(Reconnector cm, byte[] key, boolean isServer, boolean restartable, boolean waitForConnect,
			SchedulerPacketHandler packetHandler)
	{
		super(key,cm,restartable,waitForConnect);
		// isServer is stored only after super returns, so the superclass constructor runs before
		// it is set.
		this.isServer = isServer;
		this.packetHandler = packetHandler;
		MAXIMUM_PROTOCOL_VERSION = VERSION;
		packetHandler.setProtocolHandler(this);
	}

	/**
	 * Reads a counted batch of packets from the given DataInput and hands 
	 * them to the given SchedulerPacketHandler.
	 * This method is for use by clients in need of a simpler alternative to this
	 * class that doesn't create an entire protocol implementation and can simply
	 * work with a stream of packets.
	 * This class uses a variation of this method 
	 * ({@link #readPacket(DataInput)}) that just reads rather than reads and 
	 * dispatches.
	 */
	public static void readPackets(DataInput in, SchedulerPacketHandler packetHandler) throws IOException {
		// The leading byte is the batch format version; only 0 and 1 are read, anything else
		// throws before the count is read.
		int version = (int)in.readByte();
		switch(version) {
			case 0:
			case 1:
				// A count of zero or less dispatches nothing. Handler exceptions are not caught
				// here, so one failing packet abandons the rest of the batch.
				int count = in.readInt();
				for(int i=0; i<count; i++) {
					SchedulerPacket packet = readPacket(in);
					packet.runHandler(packetHandler);
				}
				break;
			default:
				throw new IOException("Unsupported protocol version.");
		}
	}
	
	
	public void dispatchPacket(SchedulerPacket packet) {
		// Logged before any handler runs, so the log shows the packet even if a handler throws.
		if(connectionLog != null){
			connectionLog.readPacket(packet.getClass().getSimpleName() + ": " + packet.toString());
		}
	
		// Each handler runs in its own try, so one that throws does not keep the packet from the
		// others.
		try {
			packet.runHandler(packetHandler);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Size is read once; a listener added while dispatching misses this packet.
		int count = additionalListeners.size();
		for (int i=0; i<count; i++) {
			try {
				packet.runHandler(additionalListeners.get(i));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public void close() {
		running = false;
		
		// Input and output are closed separately so a failure on one still closes the other; close
		// errors are ignored.
		try {
			in.close();
		} catch (IOException e) {
		}
		try {
			out.close();
		} catch (IOException e) {  
		}
	}
	
	public void addListener(SchedulerPacketHandler handler) {
		if(!additionalListeners.contains(handler)) {
			additionalListeners.add(handler);
		}
		// Called even when the handler was already registered.
		handler.setProtocolHandler(this);
	}
	
	public void removeListener(SchedulerPacketHandler handler) {
		additionalListeners.remove(handler);
	}
	
	@Override
	public void connectionOpened() {
		// Primary handler first, then listeners in registration order. Exceptions are not caught,
		// so a throwing handler stops the ones after it.
		packetHandler.schedulerConnectionOpened();
		for (int i = 0; i < additionalListeners.size(); i++) {
			additionalListeners.get(i).schedulerConnectionOpened();
		}
	}

	@Override
	public void connectionClosed() {
		// Same order and same lack of exception guard as connectionOpened.
		packetHandler.schedulerConnectionClosed();
		for (int i = 0; i < additionalListeners.size(); i++) {
			additionalListeners.get(i).schedulerConnectionClosed();
		}
	}
	

	/** Reads the next packet and lets the packet handler process it. */
	@Override
	public void readPacket() throws IOException {
		dispatchPacket(readPacket(in));
	}
	
	public static SchedulerPacket readPacket(DataInput in) throws IOException {
		// The type id is one unsigned byte; each packet's constructor reads its own body. These
		// ids must match the ID each packet writes, e.g. 17 for SchedulerTemporaryMessagePacket.
		int type = (int)in.readUnsignedByte();
        switch(type) {
		case 0:               return new SchedulerTerminatedSingletonPacket(in);
		case 1:               return new SchedulerUnterminatedSingletonPacket(in);
		case 2:               return new SchedulerRecurrentPacket(in);
		case 3:               return new SchedulerTerminatedEventPacket(in);
		case 4:               return new SchedulerUnterminatedEventPacket(in);
		case 5:               return new SchedulerCancellationPacket(in);
		case 6:               return new SchedulerInformationRequestPacket(in);
		case 7:               return new SchedulerInformationPacket(in);
		case 8:               return new SchedulerSequencePacket(in);
		case 9:               return new SchedulerInvalidSchedulePacket(in);
		case 10:              return new SchedulerDayBasedRecurrentPacket(in);
		case 11:              return new SchedulerSignShutdownPacket(in);
		case 12:              return new SchedulerOverrideSequencePacket(in); 
		case 13:              return new SchedulerOverrideSequenceQueryPacket(in);
		case 14:              return new SchedulerDefaultSequenceQueryPacket(in);
		case 15:              return new SchedulerDisplayNotificationRequestPacket(in);
		case 16:              return new SchedulerDisplayNotificationPacket(in);
		case 17:              return new SchedulerTemporaryMessagePacket(in);
		    
		// The body of an unknown packet is left unread, so later reads from the same stream would
		// start inside it.
		default:
			throw new IOException("Unsupported packet! (pakcet id 0x" + Integer.toHexString(type) + ")");
		}
	}
	
	
	/**
	 * Sends a packet that asks the other side to send back its entire schedule list.
	 */
	public synchronized void requestScheduleList() throws IOException  {
		// Every sender waits for version negotiation first because protocolVersion decides how the
		// packet is written, and is synchronized so packets from different threads never
		// interleave on out.
		waitForVersionNegotiation();
		SchedulerInformationRequestPacket.writePacket(out, protocolVersion);
		out.flush();
	}

	/** Asks the other side for its default sequence. */
	public synchronized void requestDefaultSequence() throws IOException {
		waitForVersionNegotiation();
		SchedulerDefaultSequenceQueryPacket.writePacket(out, protocolVersion);  
		out.flush();
	}
	
	/**
	 * Answers a request for the schedule list.
	 */
	public synchronized void sendScheduleList(Schedule schedules[]) throws IOException {
		waitForVersionNegotiation();
		SchedulerInformationPacket.writePacket(out, protocolVersion, schedules);
		out.flush();
	}
	
	public synchronized void refuseSchedule(String explanation, SchedulerPacket receivedPacket) throws IOException {
		waitForVersionNegotiation();
		SchedulerInvalidSchedulePacket.writePacket(out, protocolVersion, explanation, receivedPacket);
		out.flush();
	}
	
	public synchronized void confirm(SchedulerPacket p) throws IOException {
		waitForVersionNegotiation();
		// Writes the packet back unchanged; identical on the wire to send(SchedulerPacket).
		p.write(out, protocolVersion);
		out.flush();
	}
	
	public synchronized void send(SchedulerPacket p) throws IOException {
		waitForVersionNegotiation();
		p.write(out, protocolVersion);
		out.flush();
	}

	public synchronized void send(Schedule s) throws IOException {
		waitForVersionNegotiation();
		s.write(out, protocolVersion);
		out.flush();
	}
	
	public synchronized void setDefaultSequence(String sequenceName) throws IOException {
		waitForVersionNegotiation();
		SchedulerSequencePacket.writePacket(out, protocolVersion, sequenceName);
		out.flush();
	}

	public synchronized void setTemporaryMessage(String library, String messageTitle, int duration) throws IOException {
		waitForVersionNegotiation();
		// Peers below protocol version 18 are not sent this packet.
		if (protocolVersion < 18) { 
			// Returns without writing, logging or throwing.
			return;
		}
		log("setTemporaryMessage(%s, %s, %d)", library, messageTitle, duration);
		SchedulerTemporaryMessagePacket.writePacket(out, protocolVersion, library, messageTitle, duration);
		out.flush();
	}

	/**
	 * Asks the other side to cancel the given schedule.
	 */
	public synchronized void cancelSchedule(Schedule schedule) throws IOException {
		waitForVersionNegotiation();
		SchedulerCancellationPacket.writePacket(out, protocolVersion, schedule);
		out.flush();	
	}

	/**
	 * If true, turn on sign.  If false, turn off sign.
	 */
	public synchronized void setSignOn(boolean signOn) throws IOException {
		waitForVersionNegotiation();
		SchedulerSignShutdownPacket.writePacket(out, protocolVersion, signOn);
		out.flush();	
	}
	
	/**
	 * Request the given sequence to be played as the "override" sequence.
	 */
	public synchronized void setOverrideSequence(String sequenceName) throws IOException {
		waitForVersionNegotiation();
		SchedulerOverrideSequencePacket.writePacket(out, protocolVersion, sequenceName);
		out.flush();	
	}
	
	/**
	 * Request that a SchedulerOverrideSequencePacket be sent by the server in response to this.
	 */
	public synchronized void requestOverrideSequence() throws IOException {
		waitForVersionNegotiation();
		SchedulerOverrideSequenceQueryPacket.writePacket(out, protocolVersion);
		out.flush();	
	}

	/**
	 * Requests that the server send some number of SchedulerDisplayNotificationPackets to indicate
	 * the current state of the display.
	 */
	public synchronized void requestDisplayNotification(boolean withCurrentMessage, boolean withFrequentMessages) throws IOException {
		waitForVersionNegotiation();
		SchedulerDisplayNotificationRequestPacket.writePacket(out, protocolVersion, withCurrentMessage, withFrequentMessages);
		out.flush();	
	}
	
	/**
	 * Send information about what message is currently being shown on the display.  May be
	 * sent without being requested to communicate the state of the display.
	 */
	public synchronized void displayNotification(int flags, int displayNumber, String currentMessage) throws IOException {
		waitForVersionNegotiation();
		SchedulerDisplayNotificationPacket.writePacket(out, protocolVersion, flags, displayNumber, currentMessage);
		out.flush();	
	}
	
	
	public final void setConnectionLog(ConnectionLog log) {
		this.connectionLog = log;
	}
	
	/**
	 * No-op until a ConnectionLog has been set.
	 */
	protected final void log(String format, Object...args) {
		if (connectionLog != null) connectionLog.log(format, args);
	}

	protected final void logReadPacket(String desc) {
		if (connectionLog != null) connectionLog.readPacket(desc);
	}

	@Override
	public String toString() {
		return "SchedulerProtocol";
	}
	

}
