package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SingletonSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A singleton schedule without an end: priority (int), start (long, seconds since the epoch),
 * sequence title.
 */
public final class SchedulerUnterminatedSingletonPacket extends SchedulerPacket {

    public static final int PACKET_TYPE = 0x01;

    private final Schedule schedule;

    public SchedulerUnterminatedSingletonPacket(DataInput in) throws IOException {
        int priority = in.readInt();
        long start = in.readLong();
        schedule = new SingletonSchedule(priority, start, 0, in.readUTF());
    }

    @Override
    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    public void write(DataOutput out, int version) throws IOException {
        schedule.write(out, version);
    }

    public static void writePacket(DataOutput out, int version, int priority, long start, String title) throws IOException {
        out.writeByte(PACKET_TYPE);
        out.writeInt(priority);
        out.writeLong(start);
        out.writeUTF(title);
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler) {
        packetHandler.unterminatedSingletonPacket(this);
    }

    @Override
    public String toString() {
        return "{SchedulerUnterminatedSingletonPacket: " + schedule + "}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SchedulerUnterminatedSingletonPacket && schedule.equals(((SchedulerUnterminatedSingletonPacket)o).schedule);
    }
}
