package com.seltanex.solarnet;

// Stand-in for the SolarNet server host (which commands the units and is not part of this build):
// it holds the units and organizations in memory, keeps its Morphia datastore on an in-memory
// MongoDB (mongo-java-server), and runs the SmartZone sensor collector and demo radar simulator.

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.util.Utilities;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.Morphia;

public class SolarNetServer
{
	private static final String LOG_ID = "SolarNetServer";

	/** All units by Mongo id, and the kinds of unit by Mongo id; unitsBySolarCommID by SolarComm id. */
	public static final Map<String, Asset> units = Collections.synchronizedMap(new HashMap<>());
	public static final Map<String, Asset> messageboards = Collections.synchronizedMap(new HashMap<>());
	public static final Map<String, Asset> cameras = Collections.synchronizedMap(new HashMap<>());
	public static final Map<String, SolarTrakUnit> solarTrakUnits = Collections.synchronizedMap(new HashMap<>());
	public static final Map<String, Asset> unitsBySolarCommID = Collections.synchronizedMap(new HashMap<>());
	/** Organizations by id. */
	public static final Map<String, Organization> organizations = Collections.synchronizedMap(new HashMap<>());

	private static Datastore morphiaDS;
	private static DirectConnectionManager connectionManager;

	/** The datastore, on an in-memory MongoDB started at first use. */
	public static synchronized Datastore getMorphiaDS()
	{
		if (morphiaDS == null)
		{
			MongoServer server = new MongoServer(new MemoryBackend());
			MongoClient client = new MongoClient(new ServerAddress(server.bind()));
			morphiaDS = new Morphia().createDatastore(client, "SolarNet");
			for (Organization o : morphiaDS.find(Organization.class).asList())
				organizations.put(o.id.toString(), o);
		}
		return morphiaDS;
	}

	/** Plain TCP/UDP on this machine's addresses. */
	public static synchronized ConnectionManager getConnectionManager()
	{
		if (connectionManager == null)
		{
			connectionManager = new DirectConnectionManager("localhost", 10, null, false);
			connectionManager.start();
		}
		return connectionManager;
	}

	public static Collection<Organization> getOrganizations()
	{
		getMorphiaDS();
		synchronized (organizations)
		{
			return new ArrayList<>(organizations.values());
		}
	}

	public static Organization getOrganizationById(String id)
	{
		getMorphiaDS();
		return organizations.get(id);
	}

	public static Organization getOrganizationByName(String name)
	{
		for (Organization o : getOrganizations())
			if (o.name.equals(name)) return o;
		return null;
	}

	/** The house organization, created the first time it is asked for. */
	public static synchronized Organization getSolarTechOrganization()
	{
		Organization o = getOrganizationByName("SolarTech");
		if (o == null)
		{
			o = new Organization();
			o.name = "SolarTech";
			o.save();
			organizations.put(o.id.toString(), o);
		}
		return o;
	}

	/** The unit reached at address, or null. */
	public static Asset findUnitByAddress(String address)
	{
		synchronized (units)
		{
			for (Asset a : units.values())
				if (address.equals(a.getConnectionAddress())) return a;
		}
		return null;
	}

	/**
	 * Loads the units, then runs the sensor collector and the demo radar simulator. With no demo
	 * radar unit stored, one doppler and one sidefire demo unit are stored first. Every minute the
	 * stored radar readings are counted in the log.
	 */
	public static void main(String[] args)
	{
		Datastore ds = getMorphiaDS();
		getSolarTechOrganization();
		Camera.loadUnits();
		SolarTrakUnit.loadUnits();
		if (SmartZoneDemoRadarUnit.getRadarSimUnits().isEmpty())
		{
			ds.save(new SmartZoneDemoRadarUnit(1, "demo-doppler", 20, 15, 25, 40));
			ds.save(new SmartZoneDemoRadarUnit(0, "demo-sidefire", 1, 25, 23, 60, 40, 2500, 8, 40, 12, 0));
		}
		new SmartZoneSensorCollector().start();
		new SmartZoneDemoRadarSimulator().start();
		while (true)
		{
			Log.info(LOG_ID, "Stored radar readings: %d doppler, %d sidefire", ds.getCount(TransientRadarReading.class), ds.getCount(WavetronixRadarReading.class));
			Utilities.sleep(60000);
		}
	}
}
