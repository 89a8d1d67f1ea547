/*
 * Requests the scheduler list with a packet that is only the 0x06 id byte; requestScheduleList
 * sends it, the reading constructor consumes no bytes, and runHandler hands it to
 * informationRequestPacket.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SchedulerInformationRequestPacket extends SchedulerPacket {
    /** The identifying char used to identify packets of this type. */
    public static final int PACKET_TYPE = 0x06;

    public SchedulerInformationRequestPacket() {
    }

    public SchedulerInformationRequestPacket(DataInput in) throws IOException {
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
        // Because default shares the single branch, every version, including 10 and anything above
        // 18, writes the same one byte.
        switch(version) {
            default :
            case 11 :
            case 12 :
            case 13 :
            case 14 :
            case 15 :
            case 16 :
            case 17 :
            case 18 :
                out.writeByte(PACKET_TYPE);
        }
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler) {
        packetHandler.informationRequestPacket(this);
    }

    @Override
    public String toString() {
        return "{SchedulerInformationRequestPacket}";
    }

    @Override
    public boolean equals(Object o1) {
        // With no fields, any two instances compare equal.
        return o1 instanceof SchedulerInformationRequestPacket;
    }
}
