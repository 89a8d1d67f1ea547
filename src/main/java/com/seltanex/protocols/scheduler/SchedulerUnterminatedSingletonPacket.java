package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.SingletonSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A singleton schedule without an end: priority (int), start (long, seconds since the epoch),
 * sequence title.
 */
public final class SchedulerUnterminatedSingletonPacket extends SchedulerSchedulePacket {

    public static final int PACKET_TYPE = 0x01;

    public SchedulerUnterminatedSingletonPacket(DataInput in) throws IOException {
        super(new SingletonSchedule(in.readInt(), in.readLong(), 0, in.readUTF()));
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
}
