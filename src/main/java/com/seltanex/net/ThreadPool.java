package com.seltanex.net;

import java.io.IOException;

/**
 * A class to hoof connections onto threads from a predetermined thread pool
 * instead of allowing each connection to have its own thread.
 *
 * This class does not manage threads. Threads may only be added to the pool
 * one at a time, up to the thread count of the thread pool. Once added, they
 * cannot be removed.
 *
 * Once a thread in the thread pool is handling a connection, that thread will
 * not handle any other connections until it is returned to the pool by
 * calling ThreadPool.connectionFinished(ThreadPoolThread).
 *
 * It is the responsibility of the class which uses a thread pool to ensure
 * that threads are properly returned to the pool by calling
 * ThreadPool.connectionFinished(ThreadPoolThread).
 *
 */
public class ThreadPool
{
    //
    // Member Variables.
    //
    
    private final ThreadPoolThread[] threadPool;
    /**
     * available[i] is true only while slot i holds a thread that is not handling a connection.
     */
    private final boolean[] available;
    

    /**
     * Fixed at construction; both arrays have exactly this length.
     */
    private final int threadCount;

    public volatile boolean debug = false;
    
    // 
    // Constructors.
    //
    
    public ThreadPool(int threadCount)
    {
        this.threadCount = threadCount;

        this.threadPool = new ThreadPoolThread[threadCount];
        this.available = new boolean[threadCount];

        // Presume not to be available until a thread is set via setThread(int,ThreadPoolThread)
        for(int i = 0; i < threadCount; i++)
        {
            // Empty slots start unavailable so assignThread skips them until setThread fills them.
            available[i] = false;
        }
    }
    

    /**
     * Add the given thread to the list of threads this thread pool manages.
     * Only threads properly added to the pool with this method will be used
     * to handle connections.
     *
     * @param threadNumber The number of the thread in the pool.
     * @param t The thread to add to the pool.
     */
    public void setThread(int threadNumber, ThreadPoolThread t)
    {
        // threadNumber must be within 0 to threadCount-1; reusing a slot replaces its thread and
        // marks it available.
        threadPool[threadNumber] = t;
        available[threadNumber] = true;
        t.setThreadPool(this);
    }

    /**
     * Hoof the provided connection onto a thread of the managed threads.
     * THIS METHOD DOES NOT WAIT TO PERFORM CONNECTION. THIS METHOD CONNECTS
     * IMMEDIATELY.
     *
     * @throws IOException if there are no available threads in the thread pool.
     */
    public void assignThread(ConnectionManagerConnection c)
        throws IOException
    {
        boolean assigned = false;

        // The search takes the first free slot, so lower-numbered threads are preferred.
        THREAD_SEARCH_LOOP: for(int i = 0; i < threadCount; i++)
        {
            if(!available[i])
            {
                continue;
            }

            // In an atomic operation, assign this thread to the connection and
            // set it as unavailable. If the first step happens without the second,
            // another connection could be hoofed onto this thread and presumably
            // lost or overwritten.
            synchronized (this)
            {
                if(!available[i])
                {
                    continue;
                }
                available[i] = false;
                threadPool[i].connect(c);
                assigned = true;
                break THREAD_SEARCH_LOOP;
            }
        }

        if(!assigned)
        {
            throw new IOException("Connection requested while no thread from the thread pool was available to handle it.");
        }
    }

    /**
     * wait() releases the lock so connectionFinished can run. Interrupts are ignored and the wait
     * continues until a slot is free.
     */
    public synchronized void waitUntilThreadIsAvailable()
    {
        while(availableThreadCount() == 0)
        {
            try
            {
                this.wait();
            }
            catch(InterruptedException ex)
            {
            }
        }
    }

    public synchronized int availableThreadCount()
    {
        int ret = 0;

        for(int i = 0; i < threadCount;  i++)
        {
            if(available[i])
            {
                ret++;
            }
        }

        return ret;
    }

    /**
     * Used by threads in the thread pool to indicate that they finished
     * handling a connection and are available to be used again.
     */
    public synchronized void connectionFinished(ThreadPoolThread t)
    {
        int index = -1;

        // Stops at the first match; t is expected to be a thread registered through setThread.
        for(int i = 0; index == -1 && i < threadCount; i++)
        {
            if(threadPool[i] == t)
            {
                index = i;
            }
        }

        available[index] = true;
        if(debug)
        {
            System.out.println("ThreadPool.connectionFinished: thread "+index+" finished its connection.");
        }
        
        // One slot was freed, so waking a single waiter in waitUntilThreadIsAvailable is enough.
        this.notify();
    }
}
