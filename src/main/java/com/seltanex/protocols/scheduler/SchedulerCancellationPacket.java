package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.CancellationSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Cancels a schedule. The body is the cancelled schedule in its own packet form, type byte
 * included.
 */
public final class SchedulerCancellationPacket extends SchedulerPacket {

    public static final int PACKET_TYPE = 0x05;

    private final Schedule schedule;

    public SchedulerCancellationPacket(DataInput in) throws IOException {
        schedule = new CancellationSchedule(SchedulerProtocol.readPacket(in).getSchedule());
    }

    /** The cancellation, whose embedded schedule is the one cancelled. */
    @Override
    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    public void write(DataOutput out, int version) throws IOException {
        schedule.write(out, version);
    }

    public static void writePacket(DataOutput out, int version, Schedule cancelled) throws IOException {
        out.writeByte(PACKET_TYPE);
        cancelled.write(out, version);
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler) {
        packetHandler.cancellationPacket(this);
    }

    @Override
    public String toString() {
        return "{SchedulerCancellationPacket: " + schedule.getEmbededSchedule() + "}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SchedulerCancellationPacket && schedule.equals(((SchedulerCancellationPacket)o).schedule);
    }
}
