/*
 * Base of every scheduler message: write serialises it with its id, and runHandler calls the
 * matching handler method.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataOutput;
import java.io.IOException;

public abstract class SchedulerPacket {

	abstract public void runHandler(SchedulerPacketHandler packetHandler);

	abstract public void write(DataOutput out, int version) throws IOException;

	abstract public Schedule getSchedule();
}
