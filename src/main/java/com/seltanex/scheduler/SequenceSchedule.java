package com.seltanex.scheduler;

import com.seltanex.protocols.scheduler.SchedulerSequencePacket;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A sequence shown whenever nothing else is: the default sequence, as a schedule. It has the
 * lowest priority, is always active, and there is only one.
 */
public class SequenceSchedule extends Schedule
{
    private final String sequence;

    public SequenceSchedule(String sequence)
    {
        super(Integer.MAX_VALUE);
        this.sequence = sequence;
    }

    @Override
    protected boolean myConflicts(Schedule schedule)
    {
        return schedule instanceof SequenceSchedule;
    }

    @Override
    public boolean isActive(long time)
    {
        return true;
    }

    @Override
    public String getScheduledSequence()
    {
        return sequence;
    }

    @Override
    public String getScheduleType()
    {
        return "Sequence";
    }

    /** Makes the sequence the default. */
    @Override
    public void deployPayload(Scheduler scheduler)
    {
        scheduler.setDefaultSequence(sequence);
    }

    @Override
    public void write(DataOutput out, int protocolVersion) throws IOException
    {
        SchedulerSequencePacket.writePacket(out, protocolVersion, sequence);
    }
}
