/*
 * Persists a tagged status message with creation and expiration times in status_messages, without
 * storing the Java class name.
 */
package com.seltanex.solarnet;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import org.bson.types.ObjectId;

@Entity(value = "status_messages", noClassnameStored = true)
public class StatusMessage {
	@Id
	public org.bson.types.ObjectId	id;

	public String message;
	public String tag;
	public long creationDate;
	public long expirationDate = -1;

	public String toString() {
		return "{\"" + message + "\"}";
	}
}
