package com.seltanex.net;

/**
 * Told about each connection accepted on a port it listens on (see DirectConnectionManager.listen).
 */
public interface ConnectionListener
{
	public void newConnection(ConnectionManagerConnection c);
}
