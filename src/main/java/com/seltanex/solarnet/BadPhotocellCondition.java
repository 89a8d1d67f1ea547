/*
 * Defines the failed-photocell notification condition, stored in the notifications collection. The
 * constructors choose the regular or mobile type ID, and evaluate performs no checks.
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;

@Entity("notifications")
public class BadPhotocellCondition extends NotificationCondition
{

	public BadPhotocellCondition()
	{
		notificationTypeID = "Failed Photocell";
	}
	
	public BadPhotocellCondition(boolean mobile)
	{
		if (mobile) notificationTypeID = "M Failed Photocell";
		else notificationTypeID = "Failed Photocell";
	}
	
	@Override
	void evaluate(Asset asset, boolean fetchDataIfNecessary)
	{
	}

	@Override
	public boolean equals(Object o) {
		// Requires a BadPhotocellCondition and then defers to the parent's field comparison.
		return (o instanceof BadPhotocellCondition) && super.equals(o);
	}
}
