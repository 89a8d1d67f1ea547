package com.seltanex.solarnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.seltanex.protocols.vpn.VpnTransport;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.BlueToadSite;
import stubs.VpnGateway;

/** The SolarNet server host as the README starts it, with the BlueTOAD stand-in and a VPN gateway for its organization. */
class ServerHostTest
{
	static final byte[] KEY = "org-key".getBytes(StandardCharsets.UTF_8);
	static HttpServer site;
	static VpnGateway gateway;

	@BeforeAll
	static void startHost() throws Exception
	{
		site = BlueToadSite.start(0, "stubs/stubs/bluetoad-pairs.csv");
		gateway = new VpnGateway(0, KEY);
		System.setProperty("seltanex.bluetoadUrl", "http://localhost:" + site.getAddress().getPort());
		System.setProperty("seltanex.vpnGateway", "localhost:" + gateway.getPort() + ":org-key");
		Thread host = new Thread(() -> SolarNetServer.main(new String[0]));
		host.setDaemon(true);
		host.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		site.stop(0);
		gateway.close();
	}

	@Test
	void requesterStoresTheSitesTravelTimes() throws Exception
	{
		TravelTimeReading r = ServerSideTest.await(() -> TravelTimeReading.getRange("BlueTOAD-FTE-23484", 0, Long.MAX_VALUE));
		assertNotNull(r);
		assertEquals(83, r.speedKPH); // 52 mph
		assertEquals(2.3, r.travelTime, 1e-9); // 138 s
	}

	@Test
	void radarDatagramThroughTheGatewayIsStored() throws Exception
	{
		// A unit behind the gateway sends to an address (a documentation one) that does not reach the host
		// directly: only the gateway's relay to the organization's listener brings it to the collector.
		VpnTransport unit = VpnTransport.getTransport(null, "127.0.0.1", gateway.getPort(), null, 0, KEY).get(0);
		byte[] lane = { 50, 20, 60, 5 };
		TransientRadarReading r = ServerSideTest.await(() -> {
			try { unit.sendDatagram("192.0.2.1", 22290, lane); } catch (Exception ex) { throw new RuntimeException(ex); }
			return TransientRadarReading.getRange("127.0.0.1", 0, Long.MAX_VALUE);
		});
		assertNotNull(r);
		assertEquals(50, r.average);
	}
}
