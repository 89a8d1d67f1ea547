package com.seltanex.info;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InformationDaemonTest
{
	@TempDir
	Path root;

	@AfterEach
	void detach()
	{
		System.clearProperty(InformationDaemon.DEVICE_ROOT_PROPERTY);
		InformationDaemon.readConfigurationVariablesForTesting();
	}

	@Test
	void valueSurvivesReloadAndDefaultsOnlyFillUnsetKeys() throws Exception
	{
		System.setProperty(InformationDaemon.DEVICE_ROOT_PROPERTY, root.toString());
		InformationDaemon.readConfigurationVariables();
		assertEquals("55", InformationDaemon.getConfiguration("SLT Normal Speed"));

		InformationDaemon.setConfiguration("SLT Normal Speed", "60");
		assertEquals("60", InformationDaemon.getConfiguration("SLT Normal Speed"));

		InformationDaemon.readConfigurationVariables();
		assertEquals("60", InformationDaemon.getConfiguration("SLT Normal Speed"));
		assertEquals("45", InformationDaemon.getConfiguration("SLT Workzone Speed"));
		assertTrue(root.resolve("st/configuration.properties").toFile().isFile());
	}

	@Test
	void insertDefaultsKeepsSetValue()
	{
		Map<String, String> map = new HashMap<>();
		map.put("SLT Mode", "blank");
		InformationDaemon.insertDefaultConfigurationValues(map);
		assertEquals("blank", map.get("SLT Mode"));
		assertEquals("off", map.get("SLT Flash Normal"));
	}

	@Test
	void networkConfigurationFromString()
	{
		NetworkConfiguration s = NetworkConfiguration.fromString("static;192.168.1.50;255.255.255.0;192.168.1.1");
		assertEquals("static", s.getMode());
		assertEquals("192.168.1.50", s.getIPAddress());
		assertEquals("255.255.255.0", s.getNetmask());
		assertEquals("192.168.1.1", s.getGateway());

		NetworkConfiguration d = NetworkConfiguration.fromString(new NetworkConfiguration("dhcp;", "", "", "").toString());
		assertEquals("dhcp", d.getMode());

		assertNull(NetworkConfiguration.fromString("static;192.168.1.500;255.255.255.0;"));
		assertNull(NetworkConfiguration.fromString("dhcp"));
	}
}
