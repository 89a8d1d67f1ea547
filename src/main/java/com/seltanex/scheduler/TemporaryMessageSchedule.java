/*
 * Schedule that asks the scheduler to show a message title from a library for a duration. It is
 * never active, completed or data-driven on its own; its only effect comes from deployPayload,
 * which passes its three values to Scheduler.setTemporaryMessage. It is written to the wire as a
 * temporary-message packet. It conflicts with any other TemporaryMessageSchedule.
 */
package com.seltanex.scheduler;

import com.seltanex.protocols.scheduler.SchedulerTemporaryMessagePacket;

import java.io.DataOutput;
import java.io.IOException;

public class TemporaryMessageSchedule extends Schedule
{
    public String library;
    public String messageTitle;
    public int duration;
    private final long startTimeMonotonic; // uses System.nanoTime()
    
    public TemporaryMessageSchedule(String message, String library, int duration)
    {
        super(2);
        
        this.library = library;
        this.messageTitle = message;
        this.duration = duration;
        this.startTimeMonotonic = System.nanoTime();
    }
    
    public boolean isDataDriven()
    {
        return false;
    }
    
    protected boolean myConflicts(Schedule schedule)
    {
        // Any two temporary-message schedules conflict, whatever their titles or durations.
        return schedule instanceof TemporaryMessageSchedule;
    }
    
    public boolean isActive(long time)
    {
        return false;
    }

    /**
     * Scales the stored duration by 1000, e.g. 30 returns 30000.
     */
    public int getDuration()
    {
        return this.duration * 1000;
    }
    
    public boolean completed(long time)
    {
        return false;
    }
    
    public String getScheduledSequence()
    {
        return this.messageTitle;
    }
    
    public void deployPayload(Scheduler scheduler)
    {
        scheduler.setTemporaryMessage(library, messageTitle, duration);
    }
    
    public String getScheduleType()
    {
        return "Temporary";
    }
    
    public boolean isDataInRange(int data)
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
    
    /**
     * Serialized as a temporary-message packet so the protocol version decides the layout.
     */
    public void write(DataOutput out, int protocolVersion) throws IOException
    {
        SchedulerTemporaryMessagePacket.writePacket(out, protocolVersion, library, messageTitle, duration);
    }
}
