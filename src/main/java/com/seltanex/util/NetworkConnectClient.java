package com.seltanex.util;

/**
 * Told about the progress of a connection manager's connect.
 */
public interface NetworkConnectClient
{
	public void showConnectingStatus(String info);
}
