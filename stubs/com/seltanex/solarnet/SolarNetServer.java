package com.seltanex.solarnet;

// Stand-in for the SolarNet server host (which commands the units and is not part of this build):
// it holds the units and organizations in memory, keeps its Morphia datastore on an in-memory
// MongoDB (mongo-java-server), and runs the SmartZone sensor collector, the demo radar simulator
// and the BlueTOAD requester. Setting seltanex.vpnGateway=host:port:key gives the SolarTech
// organization that VPN gateway (key as UTF-8 text).

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.seltanex.info.Log;
import com.seltanex.its.PhysicalSensor;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.util.Utilities;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.charset.StandardCharsets;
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
	 * Loads the units, then runs the sensor collector, the demo radar simulator and the BlueTOAD
	 * requester. With no demo radar unit stored, one doppler and one sidefire demo unit are stored
	 * first; with no BlueTOAD group sensor stored, one for group FTE of the site named by
	 * seltanex.bluetoadUrl, with a source for its pair 23484. Every minute the stored radar and
	 * travel-time readings are counted in the log, with the newest travel-time reading.
	 */
	public static void main(String[] args)
	{
		Datastore ds = getMorphiaDS();
		Organization solarTech = getSolarTechOrganization();
		String[] gateway = System.getProperty("seltanex.vpnGateway", "").split(":", 3);
		if (gateway.length == 3)
		{
			solarTech.vpnGatewayHosts = new String[] { gateway[0] + ":" + gateway[1] };
			solarTech.vpnGatewayKey = gateway[2].getBytes(StandardCharsets.UTF_8);
		}
		Camera.loadUnits();
		SolarTrakUnit.loadUnits();
		if (SmartZoneDemoRadarUnit.getRadarSimUnits().isEmpty())
		{
			ds.save(new SmartZoneDemoRadarUnit(1, "demo-doppler", 20, 15, 25, 40));
			ds.save(new SmartZoneDemoRadarUnit(0, "demo-sidefire", 1, 25, 23, 60, 40, 2500, 8, 40, 12, 0));
		}
		boolean blueToadGroup = false;
		for (SmartzoneSensor s : SmartzoneSensor.getSensors(2))
			blueToadGroup |= s.sensor != null && s.sensor.name.startsWith("BlueTOAD-group-");
		if (!blueToadGroup)
		{
			PhysicalSensor group = new PhysicalSensor();
			group.id = "BlueTOAD-group-FTE";
			group.type = 2;
			group.organizationID = solarTech.id.toString();
			group.sensor = new MsgItsDataSources.ItsSensor();
			group.sensor.id = group.sensor.name = group.id;
			group.sensor.type = 2;
			group.sensor.groupID = "FTE";
			group.sensor.accessUsername = group.sensor.accessPassword = "solarnet";
			group.source = new MsgItsDataSources.ItsSource();
			group.source.id = "BlueTOAD-FTE-23484";
			group.source.name = group.source.id + " Travel Time";
			group.source.readingType = 5;
			group.source.sensorType = 2;
			group.save();
		}
		new SmartZoneSensorCollector().start();
		new SmartZoneDemoRadarSimulator().start();
		new BlueTOADRequester().start();
		while (true)
		{
			Log.info(LOG_ID, "Stored radar readings: %d doppler, %d sidefire; travel-time readings: %d, the newest %s", ds.getCount(TransientRadarReading.class), ds.getCount(WavetronixRadarReading.class),
					ds.getCount(TravelTimeReading.class), ds.createQuery(TravelTimeReading.class).order("-date").get());
			Utilities.sleep(60000);
		}
	}
}
