package com.seltanex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Times the steps of a piece of work: each mark records how long it took since the previous mark
 * (or since construction).
 */
public class Benchmarks {
	private final List<String> names = new ArrayList<>();
	private final List<Long> durations = new ArrayList<>();
	private final long start = System.nanoTime();
	private long last = start;

	public void mark(String name) {
		long now = System.nanoTime();
		names.add(name);
		durations.add(now - last);
		last = now;
	}

	/** One line per mark, "name: 12.345 ms", then the total. */
	public String format() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < names.size(); i++) b.append(String.format("%s: %.3f ms\n", names.get(i), durations.get(i) / 1e6));
		b.append(String.format("total: %.3f ms", (last - start) / 1e6));
		return b.toString();
	}
}
