package com.seltanex.solarnet;

import com.seltanex.net.ConnectionManager;
import com.seltanex.net.VpnConnectionManager;
import com.seltanex.net.VpnPiercerOrganization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Transient;

/**
 * A customer organization: its units, its message library and the VPN gateway its units are
 * reached through, if any. The units are kept at run time only; each unit's info records its
 * organization's id.
 */
@Entity(noClassnameStored=true)
public class Organization implements VpnPiercerOrganization
{
	@Id
	public ObjectId id;

	@Indexed
	public String name;

	/** The organization's message library; its id is the libraryID of the library's messages. */
	@Embedded
	public Library library = new Library();

	/** The VPN gateway: a list of "host:port", or a primary and a secondary host; and its key. */
	public String[] vpnGatewayHosts;
	public String vpnGatewayHost;
	public int vpnGatewayPort;
	public String vpnGatewayHost2;
	public int vpnGatewayPort2;
	public byte[] vpnGatewayKey;

	@Transient
	final Map<String, Asset> assets = new ConcurrentHashMap<String, Asset>();

	@Transient
	private VpnConnectionManager vpnConnectionManager;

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
	 * The connection manager that reaches this organization's units: through its VPN gateway
	 * where it has one (the manager is made and started at first use), else the server's.
	 */
	public synchronized ConnectionManager getConnectionManager()
	{
		if (vpnGatewayHost == null && vpnGatewayHost2 == null && (vpnGatewayHosts == null || vpnGatewayHosts.length == 0))
			return SolarNetServer.getConnectionManager();
		if (vpnConnectionManager == null)
		{
			vpnConnectionManager = new VpnConnectionManager(this, "vpn:localhost", 0);
			vpnConnectionManager.start();
		}
		return vpnConnectionManager;
	}

	public String getName() { return name; }
	public String[] getVpnGatewayHosts() { return vpnGatewayHosts; }
	public String getVpnGatewayHost() { return vpnGatewayHost; }
	public int getVpnGatewayPort() { return vpnGatewayPort; }
	public String getVpnGatewayHost2() { return vpnGatewayHost2; }
	public int getVpnGatewayPort2() { return vpnGatewayPort2; }
	public byte[] getVpnGatewayKey() { return vpnGatewayKey; }

	public VpnPiercerOrganization getSolarTechOrganization()
	{
		return SolarNetServer.getSolarTechOrganization();
	}

	@Override
	public String toString()
	{
		return name + " (" + id + ")";
	}
}
