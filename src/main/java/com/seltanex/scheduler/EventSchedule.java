package com.seltanex.scheduler;

import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Shows a sequence while a data source's value (e.g. the "Radar" speed) is within
 * [minimum, maximum], and for duration ms after it leaves that range. An unterminated event has
 * no maximum: it is active from its minimum up.
 */
public class EventSchedule extends Schedule
{
    private final String sourceID;
    public final int minimum;
    public final int maximum;
    private final int duration;
    private final String sequence;
    private final boolean terminated;

    public EventSchedule(int priority, String sourceID, int minimum, int maximum, int duration, String sequence)
    {
        this(priority, sourceID, minimum, maximum, duration, sequence, true);
    }

    /** An unterminated event. */
    public EventSchedule(int priority, String sourceID, int minimum, int duration, String sequence)
    {
        this(priority, sourceID, minimum, Integer.MAX_VALUE, duration, sequence, false);
    }

    private EventSchedule(int priority, String sourceID, int minimum, int maximum, int duration, String sequence, boolean terminated)
    {
        super(priority);
        this.sourceID = sourceID;
        this.minimum = minimum;
        this.maximum = maximum;
        this.duration = duration;
        this.sequence = sequence;
        this.terminated = terminated;
    }

    @Override
    public String getSourceID()
    {
        return sourceID;
    }

    /** Two events of one priority on one source conflict when their ranges share a value. */
    @Override
    protected boolean myConflicts(Schedule schedule)
    {
        if (!(schedule instanceof EventSchedule) || schedule.priority != priority)
        {
            return false;
        }
        EventSchedule o = (EventSchedule)schedule;
        return sourceID.equals(o.sourceID) && minimum <= o.maximum && o.minimum <= maximum;
    }

    @Override
    public boolean isDataDriven()
    {
        return true;
    }

    @Override
    public boolean isDataInRange(int data)
    {
        return minimum <= data && data <= maximum;
    }

    /** Data, not time, makes an event active. */
    @Override
    public boolean isActive(long time)
    {
        return false;
    }

    @Override
    public int getDuration()
    {
        return duration;
    }

    @Override
    public String getScheduledSequence()
    {
        return sequence;
    }

    @Override
    public String getScheduleType()
    {
        return terminated ? "Terminated Event" : "Unterminated Event";
    }

    @Override
    public void write(DataOutput out, int protocolVersion) throws IOException
    {
        if (terminated)
        {
            SchedulerTerminatedEventPacket.writePacket(out, protocolVersion, priority, sourceID, minimum, maximum, duration, sequence);
        }
        else
        {
            SchedulerUnterminatedEventPacket.writePacket(out, protocolVersion, priority, sourceID, minimum, duration, sequence);
        }
    }
}
