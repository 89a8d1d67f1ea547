package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An event schedule without a maximum: priority (int), source ID, minimum value (int), duration
 * (int, ms), sequence title.
 */
public final class SchedulerUnterminatedEventPacket extends SchedulerPacket {

    public static final int PACKET_TYPE = 0x04;

    private final Schedule schedule;

    public SchedulerUnterminatedEventPacket(DataInput in) throws IOException {
        int priority = in.readInt();
        String source = in.readUTF();
        int minimum = in.readInt();
        int duration = in.readInt();
        schedule = new EventSchedule(priority, source, minimum, duration, in.readUTF());
    }

    @Override
    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    public void write(DataOutput out, int version) throws IOException {
        schedule.write(out, version);
    }

    public static void writePacket(DataOutput out, int version, int priority, String source, int minimum, int duration, String title) throws IOException {
        out.writeByte(PACKET_TYPE);
        out.writeInt(priority);
        out.writeUTF(source);
        out.writeInt(minimum);
        out.writeInt(duration);
        out.writeUTF(title);
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler) {
        packetHandler.unterminatedEventPacket(this);
    }

    @Override
    public String toString() {
        return "{SchedulerUnterminatedEventPacket: " + schedule + "}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SchedulerUnterminatedEventPacket && schedule.equals(((SchedulerUnterminatedEventPacket)o).schedule);
    }
}
