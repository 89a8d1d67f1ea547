/*
 * Carries one sequence title, written as the 0x0C id followed by the title in UTF;
 * setOverrideSequence sends it, and runHandler passes it to overrideSequencePacket. Among the
 * packets shown it is the only one whose getSchedule builds a schedule instead of returning null.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SequenceSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SchedulerOverrideSequencePacket extends SchedulerPacket {

    /** The identifying char used to identify packets of this type. */
    public static final int PACKET_TYPE = 0x0C;

    private final String sequenceTitle;

    public SchedulerOverrideSequencePacket(DataInput in) throws IOException {
        sequenceTitle = in.readUTF();
    }

    public SchedulerOverrideSequencePacket(String title) {
        sequenceTitle = title;
    }

    public String getSequenceTitle() {
        return sequenceTitle;
    }

    @Override
    public Schedule getSchedule() {
        // A new SequenceSchedule is made on each call, so two calls return distinct objects for
        // the same title.
        return new SequenceSchedule(sequenceTitle);
    }

    @Override
    public void write(DataOutput out, int version) throws IOException {
        writePacket(out, version, sequenceTitle);
    }

    public static void writePacket(DataOutput out, int version, String sequenceTitle) throws IOException {
        // The default case shares the only branch, so every version writes the same bytes.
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
                // A null title goes out as the empty string, so a packet read back holds "" rather
                // than null.
                if(sequenceTitle != null) {
                    out.writeUTF(sequenceTitle);
                } else {
                    out.writeUTF("");
                }
        }
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler) {
        packetHandler.overrideSequencePacket(this);
    }

    @Override
    public String toString() {
        return "{SchedulerOverrideSequencePacket: sequenceTitle" + sequenceTitle + "}";
    }

    @Override
    public boolean equals(Object o1) {
        if(!(o1 instanceof SchedulerOverrideSequencePacket)) {
            return false;
        }

        SchedulerOverrideSequencePacket o = (SchedulerOverrideSequencePacket) o1;

        return o.sequenceTitle.equals(sequenceTitle);
    }
}
