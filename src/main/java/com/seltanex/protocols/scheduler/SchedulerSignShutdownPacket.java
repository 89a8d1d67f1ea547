package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Turns the sign on (true) or off (false): one boolean byte. */
public final class SchedulerSignShutdownPacket extends SchedulerPacket {

    public static final int PACKET_TYPE = 0x0B;

    private final boolean on;

    public SchedulerSignShutdownPacket(DataInput in) throws IOException {
        on = in.readBoolean();
    }

    public SchedulerSignShutdownPacket(boolean on) {
        this.on = on;
    }

    public boolean getOn() {
        return on;
    }

    @Override
    public Schedule getSchedule() {
        return null;
    }

    @Override
    public void write(DataOutput out, int version) throws IOException {
        writePacket(out, version, on);
    }

    public static void writePacket(DataOutput out, int version, boolean on) throws IOException {
        out.writeByte(PACKET_TYPE);
        out.writeBoolean(on);
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler) {
        packetHandler.signShutdownPacket(this);
    }

    @Override
    public String toString() {
        return "{SchedulerSignShutdownPacket: " + (on ? "on" : "off") + "}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SchedulerSignShutdownPacket && on == ((SchedulerSignShutdownPacket)o).on;
    }
}
