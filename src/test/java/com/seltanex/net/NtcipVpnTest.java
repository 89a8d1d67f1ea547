package com.seltanex.net;

import static org.junit.jupiter.api.Assertions.*;

import com.seltanex.info.InformationDaemon;
import com.seltanex.net.ntcip.PixFailInfoPackage;
import com.seltanex.net.ntcip.PowerInfoPackage;
import com.seltanex.protocols.connectionless.ConnectionlessPacket;
import com.seltanex.smartzone.radarsensors.ModemCommunicator;
import com.seltanex.smartzone.radarsensors.RadarSensorProtocol;
import com.seltanex.smartzone.radarsensors.SierraWirelessCommunicator;
import com.seltanex.solarnet.WavetronixRadarReading;
import com.seltanex.util.Md5Hmac;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.RadarModem;

public class NtcipVpnTest
{
	/** Runs r with System.out captured; returns what it printed. */
	private static String captureOut(Runnable r)
	{
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try { r.run(); } finally { System.setOut(old); }
		return b.toString();
	}

	@Test
	void quirksMainPrintsTheOidValuesOfItsQuirksFile(@TempDir Path root) throws IOException
	{
		Path quirks = root.resolve("var/lib/quirks/SolarTechnologyInc_TRAFIX_TRAFIX1103n");
		Files.createDirectories(quirks.getParent());
		Files.writeString(quirks, "1.3.6.1.4.1.1206.4.2.3.1.1.0::::0::::7\n1.3.6.1.4.1.1206.4.2.3.1.2.0::::1::::Trafix\n");
		System.setProperty(InformationDaemon.DEVICE_ROOT_PROPERTY, root.toString());
		try
		{
			String out = captureOut(() -> NtcipQuirks.main(new String[0]));
			assertTrue(out.contains("1.3.6.1.4.1.1206.4.2.3.1.1.0=7"), out);
			assertTrue(out.contains("1.3.6.1.4.1.1206.4.2.3.1.2.0=Trafix"), out);
		}
		finally
		{
			System.clearProperty(InformationDaemon.DEVICE_ROOT_PROPERTY);
		}
	}

	@Test
	void oidObjectsDecodeTableRowsAndCarryWriteValues()
	{
		assertEquals("[1, Mains, ok, 3, power fail, 1250, 2]", new OidObject(new PowerInfoPackage(new Object[] {1, "Mains", "ok", 3, 1250, 2})).resultDesc);
		assertEquals("[1, 4, 10, 2, 5, [stuck off][color error]]", new OidObject(new PixFailInfoPackage(new Object[] {1, 4, 10, 2, 5})).resultDesc);
		assertTrue(new OidObject(new FontInfoPackage(3, "Big", 16, 2, 4, 0x1234, 4)).resultDesc.endsWith("4660, ready for use]"));
		OidObject write = new OidObject(new OidObject("1.3.6.1.4.1.1206.4.2.3.6.3.0", "msg", 1), 42);
		assertEquals(42, write.value);
		assertEquals(23, write.byteload);
	}

	@Test
	void signedEncryptedConnectionlessPacketIsReadAndATamperedOneRejected() throws Exception
	{
		SecretKeySpec aes = new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.US_ASCII), "AES");
		Cipher encrypt = Cipher.getInstance("AES/ECB/PKCS5Padding"), decrypt = Cipher.getInstance("AES/ECB/PKCS5Padding");
		encrypt.init(Cipher.ENCRYPT_MODE, aes);
		decrypt.init(Cipher.DECRYPT_MODE, aes);
		Md5Hmac mac = new Md5Hmac("shared secret".getBytes(StandardCharsets.UTF_8));
		ConnectionlessPacket sent = new ConnectionlessPacket(77, true);
		sent.payload = "status?".getBytes(StandardCharsets.UTF_8);
		byte[] datagram = sent.getDatagramData(encrypt, mac).clone();

		ConnectionlessPacket read = ConnectionlessPacket.fromDatagramData("10.1.2.3", 7000, datagram, decrypt, mac);
		assertEquals(77, read.sequenceNumber);
		assertEquals("status?", new String(read.payload, StandardCharsets.UTF_8));
		assertEquals(sent, read);

		datagram[2] ^= 1;
		assertThrows(IOException.class, () -> ConnectionlessPacket.fromDatagramData("10.1.2.3", 7000, datagram, decrypt, mac));
	}

	@Test
	void sierraWirelessCommunicatorReadsSpeedsFromTheRadar() throws Exception
	{
		try (RadarModem radar = new RadarModem(0))
		{
			SierraWirelessCommunicator swc = new SierraWirelessCommunicator(ModemCommunicator.MAKE_SIERRA_WIRELESS, "", "127.0.0.1", radar.getPort(), RadarSensorProtocol.MAKE_HOUSTON_RADAR, "DR500");
			String out = captureOut(() -> {
				swc.start();
				try { Thread.sleep(1500); } catch (InterruptedException e) { }
			});
			swc.rsProtocol.stop();
			assertTrue(out.matches("(?s).*modem in--->SPD \\d+,\\d+,\\d+.*"), out);
		}
	}

	@Test
	void wavetronixProtocolStoresOneReadingPerLaneTheRadarReports() throws Exception
	{
		try (RadarModem radar = new RadarModem(0))
		{
			SierraWirelessCommunicator swc = new SierraWirelessCommunicator(ModemCommunicator.MAKE_SIERRA_WIRELESS, "", "127.0.0.1", radar.getPort(), RadarSensorProtocol.MAKE_WAVETRONIX, "HD");
			captureOut(() -> {
				swc.start();
				try { Thread.sleep(1500); } catch (InterruptedException e) { }
			});
			swc.rsProtocol.stop();
			WavetronixRadarReading[] readings = WavetronixRadarReading.getRange("127.0.0.1", 0, Long.MAX_VALUE, -1);
			assertEquals(2, readings.length);
			assertNotEquals(readings[0].lane, readings[1].lane);
			for (WavetronixRadarReading r : readings)
				assertTrue(r.isLane && r.average >= 25 && r.average <= 54, r.toString());
		}
	}
}
