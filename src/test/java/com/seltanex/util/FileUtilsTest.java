package com.seltanex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FileUtilsTest {

	@Test
	void longUtfRoundTripsStringsPastTheShortLimit() throws Exception {
		String big = "\u00e9\u20ac".repeat(20000) + "{\"end\":true}"; // 100,000+ UTF-8 bytes
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileUtils.writeLongUTF(out, big);
		FileUtils.writeLongUTF(out, "login");
		InputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals(big, FileUtils.readLongUTF(in));
		assertEquals("login", FileUtils.readLongUTF(in));
	}

	@Test
	void truncatedLongUtfIsAnError() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileUtils.writeLongUTF(out, "cut short");
		byte[] b = out.toByteArray();
		assertThrows(EOFException.class, () -> FileUtils.readLongUTF(new ByteArrayInputStream(Arrays.copyOf(b, b.length - 1))));
	}
}
