package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.RecurrentSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A recurrent schedule: priority (int), start and end (long, seconds since the epoch; end 0 for
 * none), period and duration (int, seconds), sequence title.
 */
public final class SchedulerRecurrentPacket extends SchedulerSchedulePacket {

    public static final int PACKET_TYPE = 0x02;

    public SchedulerRecurrentPacket(DataInput in) throws IOException {
        super(new RecurrentSchedule(in.readInt(), in.readLong(), in.readLong(), in.readInt(), in.readInt(), in.readUTF()));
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
}
