/*
 * Relays radar sensor proxy traffic. Flags mark a connection-state request, a startup, a teardown
 * or a data packet, and the raw bytes travel as the message's binary blob.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgRadarSensorProxy extends SolarNetControlMessage
{
	public static final int ID = 42;
	private static final String LOG_ID = "MsgRadarSensorProxy";

	public boolean connectionStateRequest = false;
	public boolean isStartup = false;
	public boolean isTeardown = false;
	public boolean isDataPacket = false;
	public String result;
	public int port;
	/**
	 * Marked transient; the bytes enter and leave the message only through binaryBlob and
	 * getBinaryBlob.
	 */
	public transient byte[] data;


	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.radarSensorProxy(this);
	}
	
	@Override
	public void binaryBlob(byte[] blob)
	{
		data = blob;
	}
	
	@Override
	public byte[] getBinaryBlob()
	{
		return data;
	}
}
