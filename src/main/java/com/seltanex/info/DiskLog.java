package com.seltanex.info;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log of operator actions that is appended to a file on the unit's storage, so it outlasts the
 * in-memory log. Each entry is also passed to Log.
 */
public class DiskLog
{
	private static final String LOG_ID = "DISK_LOG";
	private static final String LOG_FILE = "/st/disk_log.txt";

	public static synchronized void log(String format, Object... args)
	{
		String text = String.format(format, args);
		Log.info(LOG_ID, "%s", text);
		File f = InformationDaemon.deviceFile(LOG_FILE);
		f.getParentFile().mkdirs();
		try (Writer out = new FileWriter(f, true))
		{
			out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text + "\n");
		}
		catch (IOException ex)
		{
			Log.error(LOG_ID, "Could not write " + f, ex);
		}
	}
}
