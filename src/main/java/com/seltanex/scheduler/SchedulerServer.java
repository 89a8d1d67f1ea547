/*
 * Accepts scheduler-protocol connections and serves each one through a fixed pool of protocol
 * threads, each paired with its own SchedulerThread packet handler. Handlers validate incoming
 * schedules and settings against the shared Scheduler, then recalculate and persist it, and then
 * broadcast the change to every open connection; rejected requests get a refusal reply on the
 * sender's connection only. displayChanged pushes display-change notifications to clients that
 * asked for them, using a per-connection table of interned titles to avoid resending text. The
 * threads list holds only handlers whose connections are open. start must run before connections
 * arrive, because it creates the pool that newConnection uses.
 */
package com.seltanex.scheduler;

import com.seltanex.formats.Sequence;
import com.seltanex.info.DiskLog;
import com.seltanex.info.Log;
import com.seltanex.info.UnitDataTransmissionScheduler;
import com.seltanex.net.ConnectionListener;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.ThreadPool;
import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;
import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerDefaultSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerDisplayNotificationPacket;
import com.seltanex.protocols.scheduler.SchedulerDisplayNotificationRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerInvalidSchedulePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerSignShutdownPacket;
import com.seltanex.protocols.scheduler.SchedulerTemporaryMessagePacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;

import java.io.IOException;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Vector;

public final class SchedulerServer implements ConnectionListener
{
    public static final String LOG_ID = "SCHED_SRVR";

    private final Scheduler scheduler;
    
    public volatile boolean run = true;
    
    /**
     * Handlers are added when their connection opens and removed when it closes; the broadcast
     * methods iterate over a toArray snapshot, so adds and removes during a broadcast do not
     * disturb the loop.
     */
    private final List<SchedulerThread> threads = new Vector<>();
    
    private final DirectConnectionManager connectionManager;
    
    /**
     * This is both the pool size and the number of protocol instances created in start; a
     * connection that arrives when the pool reports no free thread is closed immediately.
     */
    private final int THREAD_COUNT = 3;
    private ThreadPool threadPool;
    
	/**
	 * Registers this server with the scheduler at construction, so the link exists before start
	 * creates any thread.
	 */
	public SchedulerServer(String name, DirectConnectionManager cm, Scheduler scheduler) throws IOException
	{  
        connectionManager = cm;
        this.scheduler = scheduler;
        scheduler.setServer(this);
	}
	
    /**
     * Builds the pool, gives each slot a protocol with a fresh handler, starts it, and only then
     * listens, so no connection can reach an empty slot.
     */
    public void start()
    {
        threadPool = new ThreadPool(THREAD_COUNT);
        
        for (int i = 0; i < THREAD_COUNT; ++i)
        {
            // Each protocol gets its own handler, so interned titles and notification preferences
            // are per connection.
            SchedulerThread t = new SchedulerThread();
            
            SchedulerProtocol p = new SchedulerProtocol(
                connectionManager, 
                connectionManager.challengeResponseSecret,
                true, 
                true, 
                false,
                t);
            p.setName("SchedulerProtocol-"+i);
            
            // The slot is filled before the protocol starts, so the pool never hands out an unset
            // thread.
            threadPool.setThread(i, p);
            p.start();
        }
        
        try
        {
            // The port is offset by the scheduler index, e.g. index 2 listens on 40703; a listen
            // failure is only printed, and the pool threads keep running with no listener.
            connectionManager.listen(this, 40701 + scheduler.getIndex(), false, null);
        }
        catch (IOException ex)
        {
            System.out.println("SchedulerServer.start: unable to listen on server port! " + ex);
        }
    }
    
    /**
     * Returns a new handler that is in no list and has no protocol until setProtocolHandler and
     * schedulerConnectionOpened are called on it.
     */
    public SchedulerThread getProtocolThread()
    {
        return new SchedulerThread();
    }
    
    @Override
    public void newConnection(ConnectionManagerConnection c)
    {
        // Refuses the connection rather than queueing it when every pooled thread is busy.
        if (threadPool.availableThreadCount() <= 0)
        {
            c.close();
            return;
        }

        try
        {
            threadPool.assignThread(c);
        }
        catch (IOException ex)
        {
            // If assignment fails, the connection is closed so it is not left open with no thread
            // serving it.
            Log.error(LOG_ID, "SchedulerServer.newConnection: Error! %s", ex.getMessage());
            c.close();
        }
    }
    
    public Scheduler getScheduler()
    {
    	return scheduler;
    }
    
    /**
     * A send failure to one client is logged and does not stop delivery to the rest. The loop
     * runs over a snapshot, so a connection opening or closing meanwhile does not end delivery.
     */
    public void sendToAll(Schedule s) throws IOException
    {
        try
        {
            for(SchedulerThread t: threads.toArray(new SchedulerThread[0]))
            {
                // The snapshot may still hold a handler whose connection closed after the copy was
                // taken, so the flag is checked again.
                if(t.connected)
                {
                    try
                    {
                        t.send(s);
                    }
                    catch(Exception ex)
                    {
                        Log.error(LOG_ID, ex);
                    }
                }
            }
        }
        catch (ConcurrentModificationException ex0)
        {
            Log.error(LOG_ID, ex0);
        }
    }
    
    /**
     * Same delivery rules as the Schedule overload; used to echo cancellation, sequence, override
     * and temporary-message packets.
     */
    public void sendToAll(SchedulerPacket p) throws IOException
    {
        try
        {
            for(SchedulerThread t: threads.toArray(new SchedulerThread[0]))
            {
                if(t.connected)
                {
                    try
                    {
                        t.send(p);
                    }
                    catch(Exception ex)
                    {
                        Log.error(LOG_ID, ex);
                    }
                }
            }
        }
        catch (ConcurrentModificationException ex0)
        {
            Log.error(LOG_ID, ex0);
        }
    }
    
    /**
     * Notifies each connected handler that asked for display notifications. A frequent-event
     * change sets flag bit 1 and skips handlers that did not opt into such changes. Only
     * non-frequent changes are queued for unit data transmission.
     */
    public void displayChanged(Sequence newMessage, boolean frequentRelated)
    {
        Log.info(LOG_ID, "The message changed to %s", newMessage);
        
        int flags = 0;
        if(frequentRelated)
        {
        	// flag bit: change caused by a frequent event
        	flags |= 1;
        }
        
        // Walks a snapshot so handlers opening or closing meanwhile do not break the loop.
        for(SchedulerThread t: threads.toArray(new SchedulerThread[0]))
        {
            try
            {
            	if(t.connected && t.wantsDisplayNotifications && (!frequentRelated || t.notifyOnFrequentEventRelatedChanges))
            	{
            		t.displayNotification(flags, newMessage.getTitle());
            	}
            }
            catch(Exception|Error ex)
            {
                Log.error(LOG_ID, ex);
            }
        }
        
        if(!frequentRelated)
        {
            UnitDataTransmissionScheduler.queueDataForSending(new UnitDisplayingMessageDatum(newMessage, flags));
        }
    }
    
	/**
	 * Per-connection packet handler that is not itself a thread. It receives the protocol through
	 * setProtocolHandler and joins or leaves the server's threads list as its connection opens and
	 * closes. Its title table is reset on every open.
	 */
	private final class SchedulerThread extends SchedulerPacketHandler
	{
        private SchedulerProtocol protocol;
        public volatile boolean connected = false;
        
        /**
         * Both preferences are set only by displayNotificationRequest and read by displayChanged
         * on another call path, hence volatile.
         */
        public volatile boolean wantsDisplayNotifications;
        public volatile boolean notifyOnFrequentEventRelatedChanges;
        
        /** Our array of string titles that we can send using interning if the app supports it. */
        String[] internedMessageTitles = new String[64];
        /**
         * -1 makes the first interned title go into slot 0; the position then advances
         * round-robin, so the 65th distinct title overwrites slot 0.
         */
        int lastInternedMessageTitlePosition = -1;
        
        public SchedulerThread()
        {
        }
        
        /**
         * Sends nothing to clients below version 11. A title already in the table is sent as its
         * index with a null title; a new title takes the next ring slot and is sent with its text.
         * Example: on an empty table "A" is stored at 0 and sent as (flags, 0, "A"); a second "A"
         * is sent as (flags, 0, null).
         */
        public void displayNotification(int flags, String title) throws IOException
        {
            // interning needs protocol version 11 or later
            if(protocol.getProtocolVersion() < 11)
            {
                return;
            }
            
            int intern_number = -1;
            boolean include_message = true;
            
            try
            {
            	// The lookup and ring update are done under the array's lock so concurrent callers
            	// cannot claim the same slot or skip one; the send itself happens outside the
            	// lock.
            	synchronized (internedMessageTitles)
            	{
	                for(int i = 0; i < internedMessageTitles.length; i++)
	                {
	                    // A title is only stored when no slot holds it, so at most one slot
	                    // matches and the loop needs no early exit.
	                    if(internedMessageTitles[i] != null && title.equals(internedMessageTitles[i]))
	                    {
	                        intern_number = i;
	                        include_message = false;
	                    }
	                }
	                if(intern_number == -1)
	                {
	                    // re-intern the title.
	                    lastInternedMessageTitlePosition = (lastInternedMessageTitlePosition + 1) % internedMessageTitles.length;                   
	                    intern_number = lastInternedMessageTitlePosition;
	                    internedMessageTitles[intern_number] = title;
	                    include_message = true;
	                }
            	}
                
                protocol.displayNotification(flags, intern_number, include_message?title:null);
            }
            catch (Exception ex)
            {
                Log.error(LOG_ID, ex);
                // If the send fails right after a new title was interned, the slot is cleared so
                // the next call sends the text again instead of assuming the client has it.
                if(include_message && intern_number != -1)
                {
                    internedMessageTitles[intern_number] = null;
                }
            }
        }
        
		@Override
		public void setProtocolHandler(SchedulerProtocol p)
		{
			// Must be set before any packet, send or notification is handled, since every reply
			// goes through this protocol.
			this.protocol = p;
		}
		
		@Override
        public void schedulerConnectionOpened()
        {
            // Marks the handler connected before adding it, so a broadcast that picks it up does
            // not skip it.
            connected = true;
            threads.add(this);
            
            // Whenever a new connection is established, all of the message titles
            // need to be re-interned.
            Arrays.fill(internedMessageTitles, null);
            lastInternedMessageTitlePosition = -1;
        }
        
		@Override
        public void schedulerConnectionClosed()
        {
            // Cleared before removal, so a broadcast holding an older snapshot skips this handler.
            connected = false;
            threads.remove(this);
        }
        
        public void send(Schedule s) throws IOException
        {
        	protocol.send(s);
        }
        
        public void send(SchedulerPacket p) throws IOException
        {
        	protocol.send(p);
        }
		
		/**
		 * A valid schedule is added, the scheduler recalculated and persisted, and the schedule
		 * broadcast to every connection, the sender included. If storing fails, the broadcast is
		 * skipped because both share one try. An invalid schedule gets a refusal sent only to this
		 * client.
		 */
		@Override
		public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p)
		{
            Schedule s = p.getSchedule();
            
    		if (scheduler.isScheduleValid(s))
            {
                scheduler.addSchedule(s);
                scheduler.recalculate();
                try
                {
                    scheduler.storeSchedules();
                    sendToAll(s);
                }
                catch (IOException e)
                {
                	System.out.println("FIXME: handle when there's an error sending the packet (" + e + ")");
                }
            }
            else
            {
            	try
            	{
					protocol.refuseSchedule("Schedule conflicts with an existing schedule", p);
            	}
            	catch (IOException e)
            	{
                	System.out.println("FIXME: handle when there's an error sending the packet (" + e + ")");
            	}
            }
		}
		
		/**
		 * Unlike the terminated variant, this adds the schedule without an isScheduleValid check.
		 */
		@Override
		public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p)
		{
            Schedule s = p.getSchedule();
            scheduler.addSchedule(s);
            scheduler.recalculate();
            try
            {
                scheduler.storeSchedules();
                sendToAll(s);
            }
            catch (IOException e)
            {
            	System.out.println("FIXME: handle when there's an error sending the packet (" + e + ")");
            }
		}
		
		/**
		 * Follows the same validate, add, recalculate, store and broadcast path as
		 * terminatedSingletonPacket.
		 */
		@Override
		public void recurrentPacket(SchedulerRecurrentPacket p)
		{
            Schedule s = p.getSchedule();
            
    		if (scheduler.isScheduleValid(s))
            {
                scheduler.addSchedule(s);
                scheduler.recalculate();
                try
                {
                    scheduler.storeSchedules();
                    sendToAll(s);
                }
                catch (IOException e)
                {
                	System.out.println("FIXME: handle when there's an error sending the packet (" + e + ")");
                }
            }
            else
            {
            	try
            	{
					protocol.refuseSchedule("Schedule conflicts with an existing schedule", p);
            	}
            	catch (IOException e)
            	{
                	System.out.println("FIXME: handle when there's an error sending the packet (" + e + ")");
            	}
            }
		}
		
		/**
		 * Follows the same path as terminatedSingletonPacket, also printing the stack trace when
		 * store or broadcast fails.
		 */
		@Override
		public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p)
		{
            Schedule s = p.getSchedule();
            
    		if (scheduler.isScheduleValid(s))
            {
                scheduler.addSchedule(s);
                scheduler.recalculate();
                try
                {
                    scheduler.storeSchedules();
                    sendToAll(s);
                }
                catch (IOException e)
                {
                	System.out.println("FIXME: handle when there's an error sending the packet (" + e + ")");
                	e.printStackTrace();
                }
            }
            else
            {
            	try
            	{
					protocol.refuseSchedule("Schedule conflicts with an existing schedule", p);
            	}
            	catch (IOException e)
            	{
                	System.out.println("FIXME: handle when there's an error sending the packet (" + e + ")");
            	}
            }
		}
		
		/**
		 * Follows the same validate, add, recalculate, store and broadcast path as
		 * terminatedSingletonPacket.
		 */
		@Override
		public void terminatedEventPacket(SchedulerTerminatedEventPacket p)
		{
            Schedule s = p.getSchedule();
            
    		if (scheduler.isScheduleValid(s))
            {
                scheduler.addSchedule(s);
                scheduler.recalculate();
                try
                {
                    scheduler.storeSchedules();
                    sendToAll(s);
                }
                catch (IOException e)
                {
                	System.out.println("FIXME: handle when there's an error sending the packet (" + e + ")");
                }
            }
            else
            {
            	try
            	{
					protocol.refuseSchedule("Schedule conflicts with an existing schedule", p);
            	}
            	catch (IOException e)
            	{
                	System.out.println("FIXME: handle when there's an error sending the packet (" + e + ")");
            	}
            }
		}
		
		/**
		 * Adds the schedule with no validity check, as unterminatedSingletonPacket does.
		 */
		@Override
		public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p)
		{
            Schedule s = p.getSchedule();
            scheduler.addSchedule(s);
            scheduler.recalculate();
            
            try
            {
                scheduler.storeSchedules();
                sendToAll(s);
            }
            catch(IOException ex)
            {
            	System.out.println("FIXME: handle when there's an error sending the packet (" + ex + ")");
            }
		}
		
		/**
		 * The carried schedule acts on the scheduler through deployPayload instead of being added.
		 * The cancellation packet itself, not a schedule, is then broadcast.
		 */
		@Override
		public void cancellationPacket(SchedulerCancellationPacket p)
		{
            Schedule s = p.getSchedule();

            s.deployPayload(scheduler);
            
            scheduler.recalculate();
            try
            {
                scheduler.storeSchedules();
                sendToAll(p);
            }
            catch(IOException ex)
            {
            	System.out.println("FIXME: handle when there's an error sending the packet (" + ex + ")");
            	ex.printStackTrace();

            }
		}
		
		/**
		 * Replies only to the requesting client with every schedule the scheduler currently holds.
		 */
		@Override
		public void informationRequestPacket(SchedulerInformationRequestPacket p)
		{
            try
            {
	            Schedule[] schedules = scheduler.getSchedules();
	            
	            protocol.sendScheduleList(schedules);
            }
            catch(IOException ex)
            {
            	System.out.println("FIXME: handle when there's an error sending the packet (" + ex + ")");
            }

		}
		
		@Override
		public void informationPacket(SchedulerInformationPacket p)
		{
		}
		
		/**
		 * A false return from setDefaultSequence is refused with a "no such sequence" reply. On
		 * success, a failure to store or broadcast is only logged as a warning. The disk log
		 * records both outcomes.
		 */
		@Override
		public void sequencePacket(SchedulerSequencePacket p)
		{
            String title = p.getSequenceTitle();

            if (scheduler.setDefaultSequence(title))
            {
                scheduler.recalculate();
                try
                {
                    scheduler.storeSchedules();
                    sendToAll(p);
                }
                catch (Exception ex)
                {
                    Log.warn(LOG_ID, ex);
                }
                
                DiskLog.log("set the default message to %s", title);
            }
            else
            {
            	Log.error(LOG_ID, "SchedulerServer: for some reason we weren't able to set the default sequence.");
                
                try
                {
					protocol.refuseSchedule("No such sequence in library.", p);
                }
                catch (Exception e)
                {
                	Log.error(LOG_ID, e);
                }
                
                DiskLog.log("setting the default message to %s failed.", title);
            }
		}
		
		/**
		 * Unlike the default-sequence path, a successful temporary message is recalculated and
		 * broadcast but never written with storeSchedules.
		 */
		@Override
		public void temporaryMessage(SchedulerTemporaryMessagePacket p)
		{
            Log.info(LOG_ID, "temporaryMessage(%s)", p);

            if (scheduler.setTemporaryMessage(p.library, p.messageTitle, p.duration)) {
            	scheduler.recalculate();
            	try {
            		sendToAll(p);
            	}
            	catch(Exception|Error e) {
            		Log.error(LOG_ID, e);
            	}
            }
            else
            {
            	Log.error(LOG_ID, "SchedulerServer: for some reason we aren't able to set the temporary message.");

            	try
					{
						protocol.refuseSchedule("No such sequence in library.", p);
            }
            catch (Exception e)
            {
            	Log.error(LOG_ID, e);
					}
			}
		}
		
		@Override
		public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p)
		{
		}
		
        /**
         * Blanks the default sequence whatever the on/off value is, ignores the result of
         * setDefaultSequence, persists, and sends neither a reply nor a broadcast.
         */
        @Override
        public void signShutdownPacket(SchedulerSignShutdownPacket packet)
        {
            scheduler.setDefaultSequence("_blank");
            scheduler.setSignOn(packet.getOn());
            scheduler.recalculate();
            try
            {
                scheduler.storeSchedules();
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }   
        }
        
        @Override
        public void overrideSequencePacket(SchedulerOverrideSequencePacket p)
        {
            String title = p.getSequenceTitle();
            // The attempt is disk-logged before the outcome is known; a failure is logged again
            // below.
            DiskLog.log("set the override message to %s", title);
            
            if (scheduler.setOverrideSequence(title))
            {
                scheduler.recalculate();
                try
                {
                    scheduler.storeSchedules();
                    sendToAll(p);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                DiskLog.log("setting the override message to '%s' failed.", title);
                try
                {
                    protocol.refuseSchedule("No such sequence in library.", p);
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        
        /**
         * An empty string is sent when no override is set, so the client always gets a reply.
         */
        @Override
        public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket p)
        {
            try
            {
                Sequence os = scheduler.getOverrideSequence();
                protocol.setOverrideSequence(os == null ? "" : os.getTitle());
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
        
		@Override
        public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket p)
        {
            try
            {
                Sequence seq = scheduler.getDefaultSequence();
                if(seq != null)
                {
                    protocol.setDefaultSequence(seq.getTitle());
                }
                else
                {
                    protocol.setDefaultSequence("");
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
		
		/**
		 * Stores the preferences and, if notifications are wanted, immediately sends the current
		 * title with flags 0: the full current message when frequent events are included,
		 * otherwise the current infrequent one. waitUntilRunning blocks this protocol thread until
		 * the scheduler is running.
		 */
		@Override
		public void displayNotificationRequest(SchedulerDisplayNotificationRequestPacket p)
		{
			wantsDisplayNotifications = p.notifyOfMessage;
			notifyOnFrequentEventRelatedChanges = p.includeFrequentEvents;
            
            try
            {
                if(wantsDisplayNotifications)
                {
                	scheduler.waitUntilRunning();
                	if(notifyOnFrequentEventRelatedChanges) {
                		displayNotification(0, scheduler.getCurrentMessage().getTitle());
                	}
                	else
                	{
                		displayNotification(0, scheduler.getCurrentInfrequentMessage().getTitle());
                	}
                }
            }
            catch(Exception | Error ex)
            {
                Log.error(LOG_ID, ex);
            }		
		}
		
		/**
		 * Display notifications only flow from server to client, so one arriving here is only
		 * logged.
		 */
		@Override
		public void displayNotification(SchedulerDisplayNotificationPacket p)
		{
            Log.error(LOG_ID, "We should not have received a display notification.");
		}
	}
}
