package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.render.DisplayFont;

/**
 * Asks for (request) or carries the display font with the given md5.
 */
public class MsgFont extends SolarNetControlMessage
{
	public boolean request;
	public byte[] md5;
	public DisplayFont font;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.font(this);
	}
}
