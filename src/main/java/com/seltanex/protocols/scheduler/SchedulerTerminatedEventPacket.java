package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An event schedule with a range: priority (int), source ID (modified UTF-8), minimum and
 * maximum value (int), duration (int, ms), sequence title.
 */
public final class SchedulerTerminatedEventPacket extends SchedulerPacket {

    public static final int PACKET_TYPE = 0x03;

    private final Schedule schedule;

    public SchedulerTerminatedEventPacket(DataInput in) throws IOException {
        int priority = in.readInt();
        String source = in.readUTF();
        int minimum = in.readInt();
        int maximum = in.readInt();
        int duration = in.readInt();
        schedule = new EventSchedule(priority, source, minimum, maximum, duration, in.readUTF());
    }

    @Override
    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    public void write(DataOutput out, int version) throws IOException {
        schedule.write(out, version);
    }

    public static void writePacket(DataOutput out, int version, int priority, String source, int minimum, int maximum, int duration, String title) throws IOException {
        out.writeByte(PACKET_TYPE);
        out.writeInt(priority);
        out.writeUTF(source);
        out.writeInt(minimum);
        out.writeInt(maximum);
        out.writeInt(duration);
        out.writeUTF(title);
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler) {
        packetHandler.terminatedEventPacket(this);
    }

    @Override
    public String toString() {
        return "{SchedulerTerminatedEventPacket: " + schedule + "}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SchedulerTerminatedEventPacket && schedule.equals(((SchedulerTerminatedEventPacket)o).schedule);
    }
}
