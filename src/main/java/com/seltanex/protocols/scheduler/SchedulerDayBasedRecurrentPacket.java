package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.DayBasedRecurrentSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A day-based recurrent schedule: priority (int), days of the week (byte, bit 0 Sunday), start and
 * end second of the day (int), sequence title.
 */
public final class SchedulerDayBasedRecurrentPacket extends SchedulerSchedulePacket {

    public static final int PACKET_TYPE = 0x0A;

    public SchedulerDayBasedRecurrentPacket(DataInput in) throws IOException {
        super(new DayBasedRecurrentSchedule(in.readInt(), in.readUnsignedByte(), in.readInt(), in.readInt(), in.readUTF()));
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
}
