package com.seltanex.scheduler;

import com.seltanex.display.DisplayDriver;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.librarian.Librarian;
import com.seltanex.protocols.scheduler.SchedulerProtocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decides what one sign panel shows, and keeps its schedules on disk. In order: the override
 * sequence; a temporary message until its time is up; the active schedule with the lowest
 * priority number (time schedules by the unit's clock, events by the latest value of their data
 * source); the default sequence; else nothing (a blank sign). Sequences are the library's items
 * by title; "_blank" is the blank sign. A schedule whose sequence is not in the library is not
 * shown.
 *
 * The choice is made again every second and on every change (recalculate); a new choice goes to
 * the display driver and, through the scheduler server, to its clients.
 */
public class Scheduler
{
	public static final String LOG_ID = "SCHEDULER";
	private static final int STORE_FORMAT = 1;
	private static final Sequence BLANK = new BlankSequence();

	private final int index;
	private final DisplayDriver display;
	private final Librarian librarian;
	private final File storeFile;

	private final List<Schedule> schedules = new ArrayList<>();
	private final Map<String, Integer> sourceData = new HashMap<>();
	/** When (ms) each event schedule last saw its data in range. */
	private final Map<Schedule, Long> lastInRange = new IdentityHashMap<>();
	private String defaultTitle = "";
	private String overrideTitle = "";
	private Sequence temporaryMessage;
	private long temporaryMessageEnd;
	private boolean signOn = true;

	private Sequence currentMessage;
	private Sequence currentInfrequentMessage;
	private volatile SchedulerServer server;
	private boolean running = false;
	private final Object displayLock = new Object();

	public Scheduler(int index, DisplayDriver display, Librarian librarian)
	{
		this.index = index;
		this.display = display;
		this.librarian = librarian;
		storeFile = InformationDaemon.deviceFile("/st/schedules" + index + ".dat");
		loadSchedules();
	}

	public int getIndex()
	{
		return index;
	}

	public void setServer(SchedulerServer server)
	{
		this.server = server;
	}

	/** Starts choosing what the sign shows, once a second. */
	public void start()
	{
		display.setSignOn(signOn);
		Thread t = new Thread(() -> {
			while (true)
			{
				recalculate();
				synchronized (this)
				{
					if (!running)
					{
						running = true;
						notifyAll();
					}
				}
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ex)
				{
					return;
				}
			}
		}, "Scheduler-" + index);
		t.setDaemon(true);
		t.start();
	}

	public synchronized void waitUntilRunning() throws InterruptedException
	{
		while (!running)
		{
			wait();
		}
	}

	public synchronized boolean isScheduleValid(Schedule s)
	{
		for (Schedule existing : schedules)
		{
			if (s.conflicts(existing))
			{
				return false;
			}
		}
		return true;
	}

	public synchronized void addSchedule(Schedule s)
	{
		schedules.add(s);
	}

	/** Removes the schedules equal to s; false if there was none. */
	public synchronized boolean removeSchedule(Schedule s)
	{
		lastInRange.remove(s);
		return schedules.removeIf(s::equals);
	}

	public synchronized Schedule[] getSchedules()
	{
		return schedules.toArray(new Schedule[0]);
	}

	public synchronized boolean unitUsesSchedules()
	{
		return !schedules.isEmpty();
	}

	/** The library item of this title; "_blank" is the blank sign; null if there is none. */
	private Sequence lookUp(String title, String library)
	{
		if (title == null || title.isEmpty())
		{
			return null;
		}
		if ("_blank".equals(title))
		{
			return BLANK;
		}
		return library == null || library.isEmpty() ? librarian.getItem(title) : librarian.getItem(title, library);
	}

	/** "" clears the default; false if the library has no such sequence. */
	public synchronized boolean setDefaultSequence(String title)
	{
		if (title != null && !title.isEmpty() && lookUp(title, null) == null)
		{
			return false;
		}
		defaultTitle = title == null ? "" : title;
		return true;
	}

	public synchronized Sequence getDefaultSequence()
	{
		return lookUp(defaultTitle, null);
	}

	/** "" clears the override; false if the library has no such sequence. */
	public synchronized boolean setOverrideSequence(String title)
	{
		if (title != null && !title.isEmpty() && lookUp(title, null) == null)
		{
			return false;
		}
		overrideTitle = title == null ? "" : title;
		return true;
	}

	/** The override sequence, null when there is none. */
	public synchronized Sequence getOverrideSequence()
	{
		return lookUp(overrideTitle, null);
	}

	/** Shows the library's message for duration seconds; false if there is no such message. */
	public synchronized boolean setTemporaryMessage(String library, String title, int duration)
	{
		Sequence s = lookUp(title, library);
		if (s == null)
		{
			return false;
		}
		temporaryMessage = s;
		temporaryMessageEnd = System.currentTimeMillis() + duration * 1000L;
		return true;
	}

	public void setSignOn(boolean on)
	{
		synchronized (this)
		{
			signOn = on;
		}
		display.setSignOn(on);
	}

	/** A new value of a data source, for the event schedules. */
	public void sourceData(String sourceID, int value)
	{
		synchronized (this)
		{
			sourceData.put(sourceID, value);
		}
		recalculate();
	}

	public synchronized Sequence getCurrentMessage()
	{
		return currentMessage;
	}

	/** The last message not chosen by an event schedule. */
	public synchronized Sequence getCurrentInfrequentMessage()
	{
		return currentInfrequentMessage;
	}

	/** Chooses what the sign shows now and shows it, if it changed. */
	public void recalculate()
	{
		Sequence chosen = null;
		boolean frequent = false;
		synchronized (this)
		{
			long now = System.currentTimeMillis();
			long time = InformationDaemon.getCurrentTime();
			if (temporaryMessage != null && now >= temporaryMessageEnd)
			{
				temporaryMessage = null;
			}
			chosen = lookUp(overrideTitle, null);
			if (chosen == null)
			{
				chosen = temporaryMessage;
			}
			if (chosen == null)
			{
				Schedule best = null;
				Sequence bestSequence = null;
				schedules.removeIf(s -> s.completed(time));
				for (Schedule s : schedules)
				{
					Sequence seq = isActive(s, time, now) ? lookUp(s.getScheduledSequence(), null) : null;
					if (seq != null && (best == null || s.getPriority() < best.getPriority()))
					{
						best = s;
						bestSequence = seq;
					}
				}
				chosen = bestSequence;
				frequent = best != null && best.isDataDriven();
			}
			if (chosen == null)
			{
				chosen = lookUp(defaultTitle, null);
			}
			if (chosen == null)
			{
				chosen = BLANK;
			}
			if (chosen == currentMessage)
			{
				return;
			}
			currentMessage = chosen;
			if (!frequent)
			{
				currentInfrequentMessage = chosen;
			}
		}
		synchronized (displayLock)
		{
			synchronized (this)
			{
				if (chosen != currentMessage)
				{
					return;
				}
			}
			Log.info(LOG_ID, "Sign %d now shows %s", index, chosen.getTitle());
			display.display(chosen);
			SchedulerServer s = server;
			if (s != null)
			{
				s.displayChanged(chosen, frequent);
			}
		}
	}

	private boolean isActive(Schedule s, long time, long now)
	{
		if (!s.isDataDriven())
		{
			return s.isActive(time);
		}
		Integer value = sourceData.get(s.getSourceID());
		if (value != null && s.isDataInRange(value))
		{
			lastInRange.put(s, now);
		}
		Long last = lastInRange.get(s);
		return last != null && now - last <= s.getDuration();
	}

	/**
	 * Writes the default and override titles, whether the sign is on, and the schedules (each in
	 * its scheduler packet form) to the unit's storage.
	 */
	public synchronized void storeSchedules() throws IOException
	{
		storeFile.getParentFile().mkdirs();
		File tmp = new File(storeFile.getPath() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp))))
		{
			out.writeInt(STORE_FORMAT);
			out.writeUTF(defaultTitle);
			out.writeUTF(overrideTitle);
			out.writeBoolean(signOn);
			out.writeInt(schedules.size());
			for (Schedule s : schedules)
			{
				s.write(out, 18);
			}
		}
		Files.move(tmp.toPath(), storeFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private void loadSchedules()
	{
		if (!storeFile.exists())
		{
			return;
		}
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(storeFile))))
		{
			if (in.readInt() != STORE_FORMAT)
			{
				throw new IOException("unknown format");
			}
			defaultTitle = in.readUTF();
			overrideTitle = in.readUTF();
			signOn = in.readBoolean();
			for (int n = in.readInt(); n > 0; n--)
			{
				schedules.add(SchedulerProtocol.readPacket(in).getSchedule());
			}
		}
		catch (IOException ex)
		{
			Log.error(LOG_ID, "Unable to read the stored schedules from " + storeFile, ex);
		}
	}
}
