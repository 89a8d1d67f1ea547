package com.seltanex.scheduler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * When a sequence is shown: by time (singletons, recurrent and day-based schedules) or by the
 * value of a data source (events). Among the schedules active at once, the lowest priority number
 * wins. A schedule travels as the scheduler packet that write produces, so two schedules are equal
 * when they write the same bytes; a cancellation finds its schedule that way.
 */
public abstract class Schedule
{
    protected final int priority;

    protected Schedule(int priority)
    {
        this.priority = priority;
    }

    public int getPriority()
    {
        return priority;
    }

    /** The data source a data-driven schedule watches, null for the others. */
    public String getSourceID()
    {
        return null;
    }

    /**
     * Whether this schedule can't be kept together with the given one. Only one side needs to
     * say so: see conflicts.
     */
    protected abstract boolean myConflicts(Schedule schedule);

    /** Whether a time-based schedule is active at time (seconds since the epoch). */
    public abstract boolean isActive(long time);

    public abstract String getScheduledSequence();

    public abstract String getScheduleType();

    public abstract void write(DataOutput out, int protocolVersion) throws IOException;

    public final boolean conflicts(Schedule other)
    {
        return myConflicts(other) || other.myConflicts(this);
    }

    public boolean isDataDriven()
    {
        return false;
    }

    /** Whether a data-driven schedule is active for this value of its source. */
    public boolean isDataInRange(int data)
    {
        return false;
    }

    /** How long (ms) a data-driven schedule stays up after its data leaves the range. */
    public int getDuration()
    {
        return 0;
    }

    /** Whether the schedule is over for good at time (seconds) and can be dropped. */
    public boolean completed(long time)
    {
        return false;
    }

    public boolean embedsSchedule()
    {
        return false;
    }

    public Schedule getEmbededSchedule()
    {
        return null;
    }

    /** Applies the schedule to the scheduler: most schedules are added to it. */
    public void deployPayload(Scheduler scheduler)
    {
        scheduler.addSchedule(this);
    }

    private byte[] bytes()
    {
        try
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Every protocol version writes schedules alike.
            write(new DataOutputStream(b), 18);
            return b.toByteArray();
        }
        catch (IOException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Schedule && Arrays.equals(bytes(), ((Schedule)o).bytes());
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(bytes());
    }

    @Override
    public String toString()
    {
        return "{" + getScheduleType() + " " + priority + ": " + getScheduledSequence() + "}";
    }
}
