package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SequenceSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Sets or reports the default sequence by title (modified UTF-8; "" for none). */
public final class SchedulerSequencePacket extends SchedulerPacket {

    public static final int PACKET_TYPE = 0x08;

    private final String sequenceTitle;

    public SchedulerSequencePacket(DataInput in) throws IOException {
        sequenceTitle = in.readUTF();
    }

    public SchedulerSequencePacket(String title) {
        sequenceTitle = title == null ? "" : title;
    }

    public String getSequenceTitle() {
        return sequenceTitle;
    }

    @Override
    public Schedule getSchedule() {
        return new SequenceSchedule(sequenceTitle);
    }

    @Override
    public void write(DataOutput out, int version) throws IOException {
        writePacket(out, version, sequenceTitle);
    }

    public static void writePacket(DataOutput out, int version, String sequenceTitle) throws IOException {
        out.writeByte(PACKET_TYPE);
        out.writeUTF(sequenceTitle == null ? "" : sequenceTitle);
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler) {
        packetHandler.sequencePacket(this);
    }

    @Override
    public String toString() {
        return "{SchedulerSequencePacket: " + sequenceTitle + "}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SchedulerSequencePacket && sequenceTitle.equals(((SchedulerSequencePacket)o).sequenceTitle);
    }
}
