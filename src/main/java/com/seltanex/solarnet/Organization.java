package com.seltanex.solarnet;

import com.seltanex.net.ConnectionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Transient;

/**
 * A customer organization: its units and its message library. The units are kept at run time
 * only; each unit's info records its organization's id.
 */
@Entity(noClassnameStored=true)
public class Organization
{
	@Id
	public ObjectId id;

	@Indexed
	public String name;

	/** The organization's message library; its id is the libraryID of the library's messages. */
	@Embedded
	public Library library = new Library();

	@Transient
	final Map<String, Asset> assets = new ConcurrentHashMap<String, Asset>();

	public static final class Library
	{
		public ObjectId id = new ObjectId();
	}

	public void save()
	{
		SolarNetServer.getMorphiaDS().save(this);
	}

	/** Adds the unit to this organization's units, keyed by its Mongo id. */
	public void addAsset(Asset asset)
	{
		assets.put(asset.getMongoID(), asset);
	}

	/**
	 * The connection manager that reaches this organization's units. Organizations have no
	 * gateway of their own here, so it is the server's.
	 */
	public ConnectionManager getConnectionManager()
	{
		return SolarNetServer.getConnectionManager();
	}

	@Override
	public String toString()
	{
		return name + " (" + id + ")";
	}
}
