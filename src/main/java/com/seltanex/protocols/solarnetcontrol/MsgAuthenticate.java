package com.seltanex.protocols.solarnetcontrol;

/**
 * Switches the connection to another account; answered with a MsgResponse.
 */
public class MsgAuthenticate extends SolarNetControlMessage
{
	public String organization;
	public String username;
	public String password;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.authenticate(this);
	}
}
