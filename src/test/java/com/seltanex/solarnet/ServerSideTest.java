package com.seltanex.solarnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.seltanex.util.GpsPosition;

import de.bwaldvogel.mongo.MongoServer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.MongoStandIn;

class ServerSideTest
{
	@TempDir
	static Path dir;
	static MongoServer mongo;
	static MongoClient client;
	static String pw, badPw;

	@BeforeAll
	static void startMongo() throws Exception
	{
		mongo = MongoStandIn.start("localhost", 0, "secret");
		pw = Files.writeString(dir.resolve("pw"), "secret").toString();
		badPw = Files.writeString(dir.resolve("bad"), "wrong").toString();
		client = new MongoClient(new ServerAddress(mongo.getLocalAddress()), MongoCredential.createCredential(MongoStandIn.USER, "SolarNet", "secret".toCharArray()),
				MongoClientOptions.builder().build());
	}

	@AfterAll
	static void stopMongo()
	{
		client.close();
		mongo.shutdownNow();
	}

	/** Runs the tool in a child JVM against the MongoDB stand-in; returns its exit code. */
	static int run(String tool, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dseltanex.mongoTestHost=localhost:" + mongo.getLocalAddress().getPort(), "com.seltanex.solarnet." + tool));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir.toFile(), "out.txt")).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), tool + " did not finish");
		return p.exitValue();
	}

	static MongoCollection<Document> collection(String name)
	{
		return client.getDatabase("SolarNet").getCollection(name);
	}

	static <T> T await(Supplier<T[]> found) throws InterruptedException
	{
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			if (found.get().length > 0) return found.get()[0];
		return null;
	}

	@Test
	void upgradeRecordsVersion() throws Exception
	{
		assertEquals(0, run("Upgrade", pw, "CC", "1.2.3", "test"));
		Document d = collection("Upgrade").find(Filters.eq("_id", "1.2.3")).first();
		assertEquals("CC", d.get("tag"));
		assertEquals(true, d.get("critical"));
	}

	@Test
	void upgradeWithWrongPasswordIsRefused() throws Exception
	{
		assertEquals(255, run("Upgrade", badPw, "CC", "6.6.6", "test"));
		assertNull(collection("Upgrade").find(Filters.eq("_id", "6.6.6")).first());
	}

	@Test
	void upgradeArgumentErrors() throws Exception
	{
		assertEquals(1, run("Upgrade", pw, "CC", "1.0"));
		assertEquals(2, run("Upgrade", dir.resolve("none").toString(), "CC", "1.0", "test"));
		assertEquals(3, run("Upgrade", pw, "XX", "1.0", "test"));
		assertEquals(4, run("Upgrade", pw, "CC", "1.0", "soon"));
	}

	@Test
	void updateInfoSetsRevision() throws Exception
	{
		assertEquals(0, run("UpdateInfo", pw, "2", "TRAFIX-2.9.0", "test"));
		List<?> traffix = (List<?>) collection("UpdateInfo").find(Filters.eq("_id", "info")).first().get("traffix");
		assertEquals(List.of("", "TRAFIX-1.10.4", "TRAFIX-2.9.0", "TRAFIX-3.1.4"), traffix);
	}

	@Test
	void updateInfoArgumentErrors() throws Exception
	{
		assertEquals(1, run("UpdateInfo", pw, "2"));
		assertEquals(2, run("UpdateInfo", dir.resolve("none").toString(), "2", "TRAFIX-2.9.0"));
		assertEquals(3, run("UpdateInfo", pw, "4", "TRAFIX-2.9.0"));
		assertEquals(4, run("UpdateInfo", pw, "2", ""));
	}

	@Test
	void udpRadarReadingIsStored() throws Exception
	{
		new SmartZoneSensorCollector().start();
		byte[] lane = { 50, 20, 60, 5 }; // average, bottom quartile, top quartile, count
		try (DatagramSocket s = new DatagramSocket())
		{
			s.send(new DatagramPacket(lane, lane.length, InetAddress.getByName("127.0.0.1"), 22290));
		}
		TransientRadarReading r = await(() -> TransientRadarReading.getRange("127.0.0.1", 0, Long.MAX_VALUE));
		assertNotNull(r);
		assertEquals(50, r.average);
		assertEquals(5, r.count);
	}

	@Test
	void demoSimulatorAddsReadings() throws Exception
	{
		SmartZoneDemoRadarUnit unit = new SmartZoneDemoRadarUnit(1, "demo-test", 20, 15, 25, 40);
		SolarNetServer.getMorphiaDS().save(unit);
		SmartZoneDemoRadarSimulator simulator = new SmartZoneDemoRadarSimulator();
		simulator.start();
		try
		{
			assertNotNull(await(() -> TransientRadarReading.getRange("demo-test", 0, Long.MAX_VALUE)));
		}
		finally
		{
			simulator.join();
			simulator.removeSimulator(unit.id.toString());
		}
	}

	@Test
	void unitPositionLooksUpTheNewestFixOfTheUnit() throws Exception
	{
		SolarNetServer.getMorphiaDS().save(new UnitPosition("pos-unit", 1000, new GpsPosition(30.0, -97.0, 5)));
		SolarNetServer.getMorphiaDS().save(new UnitPosition("pos-unit", 2000, new GpsPosition(31.5, -98.5, 5)));
		UnitPosition found = UnitPosition.getPos("pos-unit");
		assertNotNull(found.position);
		assertEquals(31.5, found.position.lat);
		assertEquals(-98.5, found.position.lon);
	}
}
