package com.seltanex.protocols.secure;

/**
 * Told when a connection closes. The protocol is the one whose connection closed, or null when
 * the whole carrier connection went down.
 */
public interface DisconnectListener
{
	public void connectionClosed(SecureProtocol p);
}
