package com.seltanex.commandcenter;

import com.seltanex.info.Log;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultListModel;

/**
 * Eight threads are started at construction. Each one works through every queued action, not a
 * share of them.
 */
public class ExecutionThreadPool {

    private static final int THREAD_COUNT = 8;
	public static final String LOG_ID = "ACTION_EXECUTION";
    
    private final ExecutionThread[] threads = new ExecutionThread[THREAD_COUNT];
	
	// Actions that are already processing (or queued to process)
	private final ArrayList<MessageBoardAction> queue = new ArrayList<MessageBoardAction>();
	
	// Actions that finished processing and were removed from the queue.
	private final ArrayList<MessageBoardAction> finished = new ArrayList<MessageBoardAction>();
	
	// A list model for the queued actions in the UI.
	DefaultListModel<MessageBoardAction> listModel = new DefaultListModel<MessageBoardAction>();
	
	// A count of the threads that are working.
	private volatile int workingCount = THREAD_COUNT;
	private final Object workingCountLock = new Object();
	
    private final Object waitLock = new Object();
    
    /**
     * workingCount starts at THREAD_COUNT and each thread lowers it before going idle, so it
     * reaches 0 only when all threads are waiting.
     */
    public ExecutionThreadPool() {
    	for(int i = 0; i < THREAD_COUNT; i++)
    	{
    		threads[i] = new ExecutionThread();
    		threads[i].start();
    	}
    }
    
    public DefaultListModel<MessageBoardAction> getListModel()
    {
    	return listModel;
    }
    
    public void queueAction(MessageBoardAction action)
    {
    	queue.add(action);
    	synchronized(this.waitLock)
    	{
    	    waitLock.notifyAll();
    	}
    	listModel.addElement(action);
    }
    
	/**
	 * Finished actions move from queue to finished only when every thread is idle, so none is
	 * iterating over them. listModel is left unchanged.
	 */
	private void waiting() 
	{
		synchronized(workingCountLock)
		{
			if (workingCount == 0)
			{
    			Iterator<MessageBoardAction> i = queue.iterator();
    			while(i.hasNext())
    			{
    				MessageBoardAction action = i.next();
    				if ( action.processingIsDone() )
    				{
    					finished.add(action);
    					i.remove();
    				}
    			}
    		}
		}
	}

	
    private class ExecutionThread extends Thread
    {
        
    	public boolean working = false;
    	
    	public void run()
        {
            ArrayList<MessageBoardAction> queue_copy = new ArrayList<MessageBoardAction>();
            
            while(true)
            {
            	try
            	{
            		synchronized(workingCountLock)
            		{
            			workingCount--;
            		}
            		ExecutionThreadPool.this.waiting();
            		
            		synchronized(ExecutionThreadPool.this.waitLock)
    		        {
    			        // ArrayList.equals compares element by element. A thread sleeps while the
    			        // queue still matches what it last processed, and any change, such as a
    			        // new action or pruning, lets it run again.
    			        while(queue_copy.equals(ExecutionThreadPool.this.queue))
    			        {
    			            try
    			            {
            			        ExecutionThreadPool.this.waitLock.wait();
    			            }
    			            catch(Exception ex)
    			            {
    			            }
    			        }
    		        }

            		synchronized(workingCountLock)
            		{
            			workingCount++;
            		}
    		        
    		        queue_copy.clear();
    			    queue_copy.addAll(ExecutionThreadPool.this.queue);
    	            // Several threads can run processUnit() on the same action at the same time.
    	            // Each keeps calling it until it returns false.
    	            for(MessageBoardAction action : queue_copy)
    	            {
    	                while(action.processUnit());
    			    }
            	}
            	catch(Exception ex)
            	{
            		// The error is logged and the loop continues, so one failing action does not
            		// end the thread.
            		Log.error(LOG_ID, ex);
            	}
            }
        }
    }
    
	
	
}
