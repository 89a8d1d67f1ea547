package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgLostPower;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.util.GpsPosition;

/**
 * Told what a unit's communicator hears from the unit and from the server about it. Every callback
 * is empty, so a manager overrides only what it needs. The callbacks run on the communication
 * thread.
 */
public class MessageBoardManager {

	public final MessageBoardCommunicator communicator;

	/**
	 * @param addAsListener register with the communicator right away; pass false when the subclass
	 *                      registers itself once it is fully built
	 */
	public MessageBoardManager(MessageBoardCommunicator comm, boolean addAsListener) {
		this.communicator = comm;
		if (addAsListener) comm.addListener(this);
	}

	/** The session with the unit was opened (true) or closed (false). */
	public void connectionChanged(boolean connected) {}

	/** Whether the server is connected to the unit. */
	public void connectionStatus(MsgUnitConnected msg) {}

	public void lostPower(MsgLostPower msg) {}

	public void batteryVoltage(double voltage) {}

	public void position(GpsPosition pos) {}

	/** Battery voltages, oldest first. */
	public void batteryHistory(double[] history) {}

	public void energyData(double batVoltage, double ampsConsumed, double solarVoltage, double solarCurrent) {}

	public void sensorLogs(InfoSensorLogPacket report) {}

	public void antennaHistory(MsgAntennaHistory msg) {}

	/** A configuration variable's value as the unit reported it ("" when unset). */
	public void configurationVariable(String key, String value) {}

	/** The message the unit is showing now, or null when it cannot be had from the unit. */
	public void displayingMessage(String title, Sequence message) {}
}
