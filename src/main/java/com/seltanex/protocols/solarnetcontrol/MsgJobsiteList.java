package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for (query) or carries the organization's legacy jobsites.
 */
public class MsgJobsiteList extends SolarNetControlMessage
{
	public boolean query;
	public JobsiteMsg[] jobsites = new JobsiteMsg[0];

	/**
	 * The first jobsite with the given title, or null.
	 */
	public JobsiteMsg getJobsiteByTitle(String title)
	{
		if (jobsites != null)
			for (JobsiteMsg j : jobsites)
				if (title.equals(j.title))
					return j;
		return null;
	}

	/**
	 * A jobsite: a title and the names of the units at it, by kind.
	 */
	public static class JobsiteMsg
	{
		public String jobsiteID;
		public long revision;
		public String title;
		public String description;
		public long dateCreated;

		public String[] sensors = new String[0];
		public String[] messageBoards = new String[0];
		public String[] arrowBoards = new String[0];
		public String[] rsts = new String[0];
		public String[] cameras = new String[0];

		/**
		 * The names of all the jobsite's units, of every kind.
		 */
		public List<String> getAllUnitNames()
		{
			List<String> names = new ArrayList<>();
			for (String[] list : new String[][] {sensors, messageBoards, arrowBoards, rsts, cameras})
				if (list != null)
					names.addAll(Arrays.asList(list));
			return names;
		}
	}

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.jobsiteList(this);
	}
}
