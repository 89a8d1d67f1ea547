package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.DayBasedRecurrentSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A day-based recurrent schedule: priority (int), days of the week (byte, bit 0 Sunday), start and
 * end second of the day (int), sequence title.
 */
public final class SchedulerDayBasedRecurrentPacket extends SchedulerPacket {

    public static final int PACKET_TYPE = 0x0A;

    private final Schedule schedule;

    public SchedulerDayBasedRecurrentPacket(DataInput in) throws IOException {
        int priority = in.readInt();
        int days = in.readUnsignedByte();
        int start = in.readInt();
        int end = in.readInt();
        schedule = new DayBasedRecurrentSchedule(priority, days, start, end, in.readUTF());
    }

    @Override
    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    public void write(DataOutput out, int version) throws IOException {
        schedule.write(out, version);
    }

    public static void writePacket(DataOutput out, int version, int priority, int days, int startSecond, int endSecond, String title) throws IOException {
        out.writeByte(PACKET_TYPE);
        out.writeInt(priority);
        out.writeByte(days);
        out.writeInt(startSecond);
        out.writeInt(endSecond);
        out.writeUTF(title);
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler) {
        packetHandler.dayBasedRecurrentPacket(this);
    }

    @Override
    public String toString() {
        return "{SchedulerDayBasedRecurrentPacket: " + schedule + "}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SchedulerDayBasedRecurrentPacket && schedule.equals(((SchedulerDayBasedRecurrentPacket)o).schedule);
    }
}
