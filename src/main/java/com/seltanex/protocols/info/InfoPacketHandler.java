package com.seltanex.protocols.info;

/**
 * Receives Info Protocol packets. Every callback is empty, so a handler overrides only the packets
 * it cares about.
 */
public abstract class InfoPacketHandler {

	public void componentInformationPacket(InfoComponentInformationPacket p) {}

	public void configurationVariablePacket(InfoConfigurationVariablePacket p) {}

	public void setTimePacket(InfoSetTimePacket p) {}

	public void errorPacket(InfoErrorPacket p) {}

	public void fontListRequestPacket(InfoFontListRequestPacket p) {}

	public void fontListPacket(InfoFontListPacket p) {}

	public void fontPacket(InfoFontPacket p) {}

	public void fileManagementPacket(InfoFileManagementPacket p) {}

	public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p) {}

	public void emsDataLogRequestPacket(InfoEmsDataLogRequestPacket p) {}

	public void emsDataLogPacket(InfoEmsDataLogPacket p) {}

	public void emsCurrentDataPacket(InfoEmsCurrentDataPacket p) {}

	public void sensorLogPacket(InfoSensorLogPacket p) {}
}
