/*
 * Callback interface that receives a new socket channel and its protocol number.
 */
package com.seltanex.net;

import java.nio.channels.SocketChannel;

public interface ServerSocketListener
{
    public void newConnection(SocketChannel channel, int protocol);
}
