/*
 * A list of scheduler packets sent as one message: the 0x07 id, a four-byte count, then each
 * element written as a complete packet with its own id. Reading rebuilds every element through
 * SchedulerProtocol.readPacket, so an element can be any type that reader knows, and runHandler
 * gives the whole list to informationPacket. Three writePacket overloads take packets, a list of
 * schedules or an array of schedules and all emit this same layout.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SchedulerInformationPacket extends SchedulerPacket {

    /**
     * 0x06 is SchedulerInformationRequestPacket's id (SchedulerProtocol.readPacket); no writer here
     * uses it.
     */
    public static final int PACKET_TYPE1 = 0x06;

    /*
     * The identifying byte of this packet, whether it carries schedules or scheduler packets: a
     * schedule is written as its scheduler packet, so the body reads the same either way.
     */
    public static final int PACKET_TYPE2 = 0x07;

    /**
     * Used only by equals; for a packet read from a stream it always equals
     * schedulerPackets.length, since the loop adds exactly count elements.
     */
    private final int count;
    private final SchedulerPacket[] schedulerPackets;

    public SchedulerInformationPacket(DataInput in) throws IOException {
        count = in.readInt();
        // A negative count is rejected before any element is read; a count of zero gives an empty
        // array.
        if(count < 0) {
            throw new IOException("Invalid scheduler packet count: " + count);
        }
        // The list grows one element per packet read, so no storage is sized from the count up
        // front.
        List<SchedulerPacket> packets = new ArrayList<SchedulerPacket>();
        for(int i = 0;i < count;i++) {
            packets.add(SchedulerProtocol.readPacket(in));
        }
        schedulerPackets = packets.toArray(new SchedulerPacket[0]);
    }

    /**
     * Returns the stored array itself, so changes made through it show up in later write and
     * equals calls.
     */
    public SchedulerPacket[] getSchedulerPackets() {
        return schedulerPackets;
    }

    @Override
    public Schedule getSchedule() {
        return null;
    }

    @Override
    public void write(DataOutput out, int version) throws IOException {
        writePacket(out, version, schedulerPackets);
    }

    public static void writePacket(DataOutput out, int version, SchedulerPacket[] packets) throws IOException {
        // Every version gets the same bytes: case 10 and the default branch, which also covers 11
        // through 18 and any other value, write identical output, and each element is written at
        // the caller's version.
        switch(version) {
            case 10 :
                out.writeByte(PACKET_TYPE2);
                out.writeInt(packets.length);
                for(int i = 0;i < packets.length;i++) {
                    packets[i].write(out, version);
                }
                break;
            default :
            case 11 :
            case 12 :
            case 13 :
            case 14 :
            case 15 :
            case 16 :
            case 17 :
            case 18 :
                out.writeByte(PACKET_TYPE2);
                out.writeInt(packets.length);
                for(int i = 0;i < packets.length;i++) {
                    packets[i].write(out, version);
                }
        }
    }

    /**
     * Same layout as the array form, with the count taken from schedules.size(); an empty list
     * writes only the id and a count of zero.
     */
    public static void writePacket(DataOutput out, int version, List<Schedule> schedules) throws IOException {
        switch(version) {
            case 10 :
                out.writeByte(PACKET_TYPE2);
                out.writeInt(schedules.size());
                for(Schedule s : schedules) {
                    s.write(out, version);
                }
                break;
            default :
            case 11 :
            case 12 :
            case 13 :
            case 14 :
            case 15 :
            case 16 :
            case 17 :
            case 18 :
                out.writeByte(PACKET_TYPE2);
                out.writeInt(schedules.size());
                for(Schedule s : schedules) {
                    s.write(out, version);
                }
        }
    }

    /**
     * Tagged with PACKET_TYPE2 (0x07), the id SchedulerProtocol.readPacket reads this packet by.
     */
    public static void writePacket(DataOutput out, int version, Schedule[] schedules) throws IOException {
        switch(version) {
            case 10 :
                out.writeByte(PACKET_TYPE2);
                out.writeInt(schedules.length);
                for(int i = 0;i < schedules.length;i++) {
                    schedules[i].write(out, version);
                }
                break;
            default :
            case 11 :
                out.writeByte(PACKET_TYPE2);
                out.writeInt(schedules.length);
                for(int i = 0;i < schedules.length;i++) {
                    schedules[i].write(out, version);
                }
        }
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler) {
        packetHandler.informationPacket(this);
    }

    @Override
    public String toString() {
        return "{SchedulerInformationPacket: Scheduler packets" + Arrays.toString(schedulerPackets) + "}";
    }

    @Override
    public boolean equals(Object o1) {
        if(!(o1 instanceof SchedulerInformationPacket)) {
            return false;
        }

        SchedulerInformationPacket o = (SchedulerInformationPacket) o1;

        // Elements are compared pairwise, in order, with their own equals, so the same packets in
        // a different order are unequal.
        return Arrays.equals(schedulerPackets, o.schedulerPackets) && count == o.count;
    }
}
