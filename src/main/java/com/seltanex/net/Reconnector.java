package com.seltanex.net;

/**
 * Something is interested in being notified if the connection is lost and
 * desired to be re-established.
 *
 */
public interface Reconnector
{
    /**
     * Called when a lost connection should be re-established; reason says why.
     */
    public void reconnectDesired(Object reason);
}
