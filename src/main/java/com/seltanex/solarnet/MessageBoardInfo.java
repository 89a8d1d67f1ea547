package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The stored record of a message board.
 */
@Entity(noClassnameStored=true)
public class MessageBoardInfo extends AssetInfo
{
	@Id
	public ObjectId id;
}
