package com.seltanex.protocols.carrier;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;

import java.net.URL;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

class MessagesTest
{
	/** A remote file response crosses the wire as JSON plus blob, and arrives whole with a matching checksum. */
	@Test
	void remoteFileResponseArrivesWithItsBytesAndChecksum() throws Exception
	{
		MsgGetRemoteFile request = new MsgGetRemoteFile();
		request.requestURL(new URL("http://localhost/updates/cc.jar"));
		Gson gson = new Gson();
		MsgGetRemoteFile atServer = gson.fromJson(gson.toJson(request), MsgGetRemoteFile.class);
		assertTrue(atServer.isRequest());
		assertEquals("cc.jar", atServer.getFileName());

		byte[] file = {1, 2, 3, 4, 5};
		atServer.setData(file);
		MsgGetRemoteFile atClient = gson.fromJson(gson.toJson(atServer), MsgGetRemoteFile.class);
		assertFalse(atClient.hasData());
		atClient.binaryBlob(atServer.getBinaryBlob());

		assertTrue(atClient.isResponse());
		assertArrayEquals(file, atClient.getData());
		CRC32 crc = new CRC32();
		crc.update(atClient.getData());
		assertEquals(crc.getValue(), atClient.getChecksum());
		assertEquals("cc.jar", atClient.getFileName());
	}
}
