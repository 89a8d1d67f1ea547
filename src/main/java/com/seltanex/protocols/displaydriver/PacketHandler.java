package com.seltanex.protocols.displaydriver;

/**
 * Receives display driver packets; every callback is empty, so a handler overrides only the
 * packets it needs.
 */
public abstract class PacketHandler {

	/** Called when the handler is added to a protocol, which it can use to answer. */
	public void setProtocolHandler(DisplayDriverProtocol protocol) {}

	public void displayDriverConnectionClosed() {}

	public void sequencePacket(SequencePacket packet) {}

	public void sequenceQueryPacket(SequenceQueryPacket packet) {}

	public void capabilitiesQueryPacket(CapabilitiesQueryPacket packet) {}

	public void capabilitiesPacket(CapabilitiesPacket packet) {}

	public void displayIntensityPacket(DisplayIntensityPacket packet) {}

	public void displayIntensityQueryPacket(DisplayIntensityQueryPacket packet) {}

	public void signShutdownPacket(SignShutdownPacket packet) {}

	public void everythingWorkingPerfectlyPacket(EverythingWorkingPerfectlyPacket packet) {}

	public void signStatusPacket(SignStatusPacket packet) {}

	public void setTestModePacket(SetTestModePacket packet) {}

	public void testModulePacket(TestModulePacket packet) {}

	public void pixelFailureReportRequestPacket(PixelFailureReportRequestPacket packet) {}

	public void pixelFailureReportPacket(PixelFailureReportPacket packet) {}
}
