package com.seltanex.net;

/**
 * An interface for a class which can be handled as a thread by a ThreadPool
 * class.
 *
 */
public interface ThreadPoolThread
{
    /*
     * Set the thread pool which is to be notified when this thread completes
     * its connection.
     *
     * This method should only be used by the thread pool itself.
     */
    public void setThreadPool(ThreadPool tp);

    /**
     * Connect this thread with the given connection.
     */
    public void connect(Connection c);

    /**
     * Disconnect this thread from its current connection.
     */
    public void disconnect();

    /**
     * Terminate this thread. How the thread gets to a termination point
     * depends on the implementing class.
     */
    public void terminate();
}
