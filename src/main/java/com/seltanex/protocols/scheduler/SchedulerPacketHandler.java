/*
 * Receives decoded scheduler packets through one method per packet type, each reached from that
 * packet's runHandler. Every method here has an empty default, so a subclass overrides only the
 * messages it handles and the rest are dropped silently. setProtocolHandler and the two connection
 * methods are the only callbacks not tied to a packet.
 */
package com.seltanex.protocols.scheduler;

public abstract class SchedulerPacketHandler {

	/**
	 * Empty by default; a subclass that overrides it can keep the protocol to send through later.
	 */
	public void setProtocolHandler(SchedulerProtocol protocol) {}
	
	public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p) {}

	public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p) {}

	public void recurrentPacket(SchedulerRecurrentPacket p) {}

	public void terminatedEventPacket(SchedulerTerminatedEventPacket p) {}

	public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p) {}

	public void cancellationPacket(SchedulerCancellationPacket p) {}

	public void informationRequestPacket(SchedulerInformationRequestPacket p) {}

	public void informationPacket(SchedulerInformationPacket p) {}

	public void sequencePacket(SchedulerSequencePacket p) {}

	public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p) {}

	public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p) {}

	public void signShutdownPacket(SchedulerSignShutdownPacket p) {}

	public void overrideSequencePacket(SchedulerOverrideSequencePacket p) {}

	public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket p) {}

	public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket p) {}

	public void displayNotificationRequest(SchedulerDisplayNotificationRequestPacket p) {}

	public void displayNotification(SchedulerDisplayNotificationPacket p) {}

	public void temporaryMessage(SchedulerTemporaryMessagePacket schedulerTemporaryMessagePacket) {}

	public void schedulerConnectionOpened() {}

	public void schedulerConnectionClosed() {}
}
