package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.PartnerFeedInstancePayload;

/**
 * The response to a MsgPartnerFeed refresh or dynamic tracking test.
 */
public class MsgPartnerFeedResponse extends MsgResponse
{
	public PartnerFeedInstancePayload mostRecentHistory;
	public String dynamicTrackingTestResult;

	public MsgPartnerFeedResponse()
	{
	}

	public MsgPartnerFeedResponse(SolarNetControlMessage msg)
	{
		super(msg);
	}
}
