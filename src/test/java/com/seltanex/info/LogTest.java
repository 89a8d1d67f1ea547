package com.seltanex.info;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LogTest {

	/**
	 * The self-test logs "message 1" to "message 14" (10 and 11 as warnings, so two level rings are
	 * merged); the dump it prints must hold them in order.
	 */
	@Test
	void selfTestDumpHoldsTheLoggedLinesInOrder() {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
			Log.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String text = captured.toString(StandardCharsets.UTF_8);
		int at = text.indexOf("bytes of compressed data");
		assertTrue(at >= 0, text);
		String dump = text.substring(at);
		for (int i = 1; i <= 14; i++) {
			int next = dump.indexOf("  message " + i + "\n");
			assertTrue(next >= 0, "message " + i + " missing or out of order in:\n" + text.substring(at));
			dump = dump.substring(next);
		}
	}
}
