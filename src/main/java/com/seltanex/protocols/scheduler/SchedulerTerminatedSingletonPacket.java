package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.SingletonSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A singleton schedule with an end: priority (int), start and end (long, seconds since the
 * epoch), sequence title (modified UTF-8).
 */
public final class SchedulerTerminatedSingletonPacket extends SchedulerSchedulePacket {

    public static final int PACKET_TYPE = 0x00;

    public SchedulerTerminatedSingletonPacket(DataInput in) throws IOException {
        super(new SingletonSchedule(in.readInt(), in.readLong(), in.readLong(), in.readUTF()));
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
}
