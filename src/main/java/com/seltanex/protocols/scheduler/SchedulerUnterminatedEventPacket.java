package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.EventSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An event schedule without a maximum: priority (int), source ID, minimum value (int), duration
 * (int, ms), sequence title.
 */
public final class SchedulerUnterminatedEventPacket extends SchedulerSchedulePacket {

    public static final int PACKET_TYPE = 0x04;

    public SchedulerUnterminatedEventPacket(DataInput in) throws IOException {
        super(new EventSchedule(in.readInt(), in.readUTF(), in.readInt(), in.readInt(), in.readUTF()));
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
}
