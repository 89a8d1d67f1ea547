package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.EventSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An event schedule with a range: priority (int), source ID (modified UTF-8), minimum and
 * maximum value (int), duration (int, ms), sequence title.
 */
public final class SchedulerTerminatedEventPacket extends SchedulerSchedulePacket {

    public static final int PACKET_TYPE = 0x03;

    public SchedulerTerminatedEventPacket(DataInput in) throws IOException {
        super(new EventSchedule(in.readInt(), in.readUTF(), in.readInt(), in.readInt(), in.readInt(), in.readUTF()));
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
}
