package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SingletonSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A singleton schedule with an end: priority (int), start and end (long, seconds since the
 * epoch), sequence title (modified UTF-8).
 */
public final class SchedulerTerminatedSingletonPacket extends SchedulerPacket {

    public static final int PACKET_TYPE = 0x00;

    private final Schedule schedule;

    public SchedulerTerminatedSingletonPacket(DataInput in) throws IOException {
        int priority = in.readInt();
        long start = in.readLong();
        long end = in.readLong();
        schedule = new SingletonSchedule(priority, start, end, in.readUTF());
    }

    @Override
    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    public void write(DataOutput out, int version) throws IOException {
        schedule.write(out, version);
    }

    public static void writePacket(DataOutput out, int version, int priority, long start, long end, String title) throws IOException {
        out.writeByte(PACKET_TYPE);
        out.writeInt(priority);
        out.writeLong(start);
        out.writeLong(end);
        out.writeUTF(title);
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler) {
        packetHandler.terminatedSingletonPacket(this);
    }

    @Override
    public String toString() {
        return "{SchedulerTerminatedSingletonPacket: " + schedule + "}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SchedulerTerminatedSingletonPacket && schedule.equals(((SchedulerTerminatedSingletonPacket)o).schedule);
    }
}
