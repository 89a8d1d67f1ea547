package com.seltanex.protocols.carrier;

import java.util.List;

/**
 * Asks for the released unit software versions, oldest first.
 */
public class MsgGetReleasedTRAFIXVersions extends RequestResponseMessage
{
	List<String> versions;

	public boolean hasVersions()
	{
		return versions != null && !versions.isEmpty();
	}

	public List<String> getVersions()
	{
		return versions;
	}

	/** Makes this message the response carrying the versions. */
	public void setVersions(List<String> versions)
	{
		this.versions = versions;
		isRequest(false);
	}

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.getReleasedTRAFIXSoftwareVersions(this);
	}
}
