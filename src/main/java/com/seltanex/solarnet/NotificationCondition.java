package com.seltanex.solarnet;

import java.util.Objects;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * A condition of a unit that users can be notified about. The subclasses share the
 * "notifications" collection; notificationTypeID holds one of the ids in
 * util.NotificationConditions.
 */
@Entity("notifications")
public abstract class NotificationCondition
{
	@Id
	public ObjectId id;

	public String notificationTypeID;

	/** Checks the condition on the asset, reading its stored data if fetchDataIfNecessary. */
	abstract void evaluate(Asset asset, boolean fetchDataIfNecessary);

	/** Conditions of the same type are equal; the id is ignored. */
	@Override
	public boolean equals(Object o)
	{
		return (o instanceof NotificationCondition) && Objects.equals(notificationTypeID, ((NotificationCondition) o).notificationTypeID);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(notificationTypeID);
	}
}
