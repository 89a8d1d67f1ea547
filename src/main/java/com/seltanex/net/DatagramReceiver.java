package com.seltanex.net;

/**
 * Receives the datagrams a connection manager was asked to deliver (registerForIncomingDatagrams).
 */
public interface DatagramReceiver
{
	public void packet(String host, int port, byte[] data);
}
