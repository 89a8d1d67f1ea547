package com.seltanex.protocols.carrier;

/**
 * A carrier control message that goes out as a request and comes back, filled in, as the response.
 * A new message is a request.
 */
public abstract class RequestResponseMessage extends CarrierControlMessage
{
	boolean response;

	public boolean isRequest()
	{
		return !response;
	}

	public void isRequest(boolean request)
	{
		response = !request;
	}

	public boolean isResponse()
	{
		return response;
	}
}
