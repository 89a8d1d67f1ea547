package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Asks for the default sequence; answered with a SchedulerSequencePacket. The type byte alone. */
public final class SchedulerDefaultSequenceQueryPacket extends SchedulerPacket {

    public static final int PACKET_TYPE = 0x0E;

    public SchedulerDefaultSequenceQueryPacket() {
    }

    public SchedulerDefaultSequenceQueryPacket(DataInput in) throws IOException {
    }

    @Override
    public Schedule getSchedule() {
        return null;
    }

    @Override
    public void write(DataOutput out, int version) throws IOException {
        writePacket(out, version);
    }

    public static void writePacket(DataOutput out, int version) throws IOException {
        out.writeByte(PACKET_TYPE);
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler) {
        packetHandler.defaultSequenceQueryPacket(this);
    }

    @Override
    public String toString() {
        return "{SchedulerDefaultSequenceQueryPacket}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SchedulerDefaultSequenceQueryPacket;
    }
}
