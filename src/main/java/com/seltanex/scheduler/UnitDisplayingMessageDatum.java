package com.seltanex.scheduler;

import com.seltanex.formats.Sequence;
import com.seltanex.info.UnitDatum;

/**
 * The message the sign shows now, to be reported to the server. A newer one replaces one not
 * sent yet.
 */
public class UnitDisplayingMessageDatum extends UnitDatum
{
	private final String title;
	/** The display notification flags of the change (see SchedulerDisplayNotificationPacket). */
	public final int flags;

	public UnitDisplayingMessageDatum(Sequence message, int flags)
	{
		this.title = message == null ? "" : message.getTitle();
		this.flags = flags;
	}

	@Override
	public long getSendingWindow()
	{
		return 30 * 1000000000L; // 30 seconds
	}

	@Override
	public String getConfigurationID()
	{
		return "Current Message";
	}

	@Override
	public String getConfigurationValue()
	{
		return title;
	}

	@Override
	public String toString()
	{
		return "{displaying: " + title + "}";
	}
}
