package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.RecurrentSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A recurrent schedule: priority (int), start and end (long, seconds since the epoch; end 0 for
 * none), period and duration (int, seconds), sequence title.
 */
public final class SchedulerRecurrentPacket extends SchedulerPacket {

    public static final int PACKET_TYPE = 0x02;

    private final Schedule schedule;

    public SchedulerRecurrentPacket(DataInput in) throws IOException {
        int priority = in.readInt();
        long start = in.readLong();
        long end = in.readLong();
        int period = in.readInt();
        int duration = in.readInt();
        schedule = new RecurrentSchedule(priority, start, end, period, duration, in.readUTF());
    }

    @Override
    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    public void write(DataOutput out, int version) throws IOException {
        schedule.write(out, version);
    }

    public static void writePacket(DataOutput out, int version, int priority, long start, long end, int period, int duration, String title) throws IOException {
        out.writeByte(PACKET_TYPE);
        out.writeInt(priority);
        out.writeLong(start);
        out.writeLong(end);
        out.writeInt(period);
        out.writeInt(duration);
        out.writeUTF(title);
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler) {
        packetHandler.recurrentPacket(this);
    }

    @Override
    public String toString() {
        return "{SchedulerRecurrentPacket: " + schedule + "}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SchedulerRecurrentPacket && schedule.equals(((SchedulerRecurrentPacket)o).schedule);
    }
}
