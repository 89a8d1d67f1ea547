/*
 * Carries scheduler messages inside a SecureProtocol connection rather than over a stream of its
 * own. Each send method takes the shared protocol.sendLock, opens a frame with
 * startPacket(identifier), writes one scheduler packet into protocol.out at the current
 * protocolVersion, and closes the frame with finishPacket(identifier). Incoming data arrives
 * through setInput, which also fixes the version every writer uses and marks the session
 * authenticated.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.scheduler.Schedule;

import java.io.DataInputStream;
import java.io.IOException;

public class EmbededSchedulerProtocol extends SchedulerProtocol {
	/**
	 * The enclosing connection; every send writes into its out stream and frames its bytes through
	 * its startPacket and finishPacket.
	 */
	final SecureProtocol protocol;
	/**
	 * Channel number handed to both startPacket and finishPacket for every frame this object
	 * sends, so both calls of one frame always get the same value.
	 */
	final int identifier;

	public EmbededSchedulerProtocol(SecureProtocol sp, int ident, SchedulerPacketHandler ph) {
		super(ph);
		protocol = sp;
		identifier = ident;
	}

	/**
	 * Sets the inherited input stream and version directly and flags the session authenticated, so
	 * no handshake runs on this channel; every later writer takes protocolVersion from here.
	 */
	public void setInput(DataInputStream in, int version) {
		this.in = in;
		this.protocolVersion = version;
		authenticated = true;
	}

	@Override
	public int getProtocolVersion() {
		return protocolVersion;
	}

	@Override
	public void requestScheduleList() throws IOException {
		// Holding sendLock from startPacket through finishPacket keeps any other sender that locks
		// the same object from writing into the middle of this frame; every method below follows
		// the same three steps.
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerInformationRequestPacket.writePacket(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void requestDefaultSequence() throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerDefaultSequenceQueryPacket.writePacket(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void sendScheduleList(Schedule[] schedules) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerInformationPacket.writePacket(protocol.out, protocolVersion, schedules);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void refuseSchedule(String explanation, SchedulerPacket packet) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerInvalidSchedulePacket.writePacket(protocol.out, protocolVersion, explanation, packet);
			protocol.finishPacket(identifier);
		}
	}

	/**
	 * Echoes the given packet back unchanged as the acknowledgment, producing the same bytes
	 * send(SchedulerPacket) would.
	 */
	@Override
	public void confirm(SchedulerPacket p) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			p.write(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void send(SchedulerPacket p) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			p.write(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	/**
	 * Frames the schedule's own serialised form directly, without wrapping it in another packet.
	 */
	@Override
	public void send(Schedule s) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			s.write(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void setDefaultSequence(String sequenceName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerSequencePacket.writePacket(protocol.out, protocolVersion, sequenceName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public synchronized void setTemporaryMessage(String library, String messageTitle, int duration) throws IOException {
		// Peers below version 18 get nothing: the call returns quietly before any lock is taken or
		// frame opened, unlike the display notification writers, which throw on an old version.
		if (protocolVersion < 18) return;

		synchronized (protocol.sendLock) {
			log("setTemporaryMessage(%s, %s, %d)", library, messageTitle, duration);
			protocol.startPacket(identifier);
			SchedulerTemporaryMessagePacket.writePacket(protocol.out, protocolVersion, library, messageTitle, duration);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void cancelSchedule(Schedule schedule) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerCancellationPacket.writePacket(protocol.out, protocolVersion, schedule);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void setSignOn(boolean on) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerSignShutdownPacket.writePacket(protocol.out, protocolVersion, on);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void setOverrideSequence(String sequenceName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerOverrideSequencePacket.writePacket(protocol.out, protocolVersion, sequenceName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void requestOverrideSequence() throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerOverrideSequenceQueryPacket.writePacket(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public synchronized void requestDisplayNotification(boolean notify, boolean includeFrequentEvents) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerDisplayNotificationRequestPacket.writePacket(protocol.out, protocolVersion, notify, includeFrequentEvents);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public synchronized void displayNotification(int flags, int messageNumber, String title) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerDisplayNotificationPacket.writePacket(protocol.out, protocolVersion, flags, messageNumber, title);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public String toString() {
		return "EmbededSchedulerProtocol";
	}

}
