package com.seltanex.commandcenter;

import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.gui.TR;
import com.seltanex.net.MessageBoardCommunicator;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Fetches each unit's sensor log and writes it as CSV (time, sensor, value) to
 * diagnostic_logs/UNIT.csv in the working folder.
 */
public class FetchDiagnosticLogsAction extends MessageBoardAction {

	public static final File FOLDER = new File("diagnostic_logs");

	public FetchDiagnosticLogsAction(PowerUnit[] units) {
		super(units);
	}

	@Override
	protected void process(PowerUnit unit) throws Exception {
		CompletableFuture<SensorLogDataPoint[]> log = new CompletableFuture<>();
		unit.requestSensorLogs(log::complete);
		SensorLogDataPoint[] points;
		try {
			points = log.get(MessageBoardCommunicator.TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (TimeoutException ex) {
			throw new IOException("The unit did not answer in time.");
		}
		FOLDER.mkdirs();
		File f = new File(FOLDER, unit.getUnitName().replaceAll("[^A-Za-z0-9._-]", "_") + ".csv");
		try (PrintWriter out = new PrintWriter(f, StandardCharsets.UTF_8)) {
			out.println("time,sensor,value");
			for (SensorLogDataPoint p : points)
				out.println(p.time + "," + p.sensor + "," + p.value);
		}
	}

	@Override
	public String toString() {
		return TR.get("Fetch Diagnostics");
	}
}
