/*
 * Carries an array of organizations with unit counts, feature flags and master server links;
 * invoke passes it to organizationList.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgOrganizationList extends SolarNetControlMessage
{
	public static final int ID = 16;

	public Organization[] organizations;
	
	/**
	 * Sorts by name without regard to case, through the raw Comparable interface.
	 */
	public static class Organization implements Comparable
	{
		public String name;
		public String id;
		public String comment;
		public int unitCount;
		public int undeletedUnitCount;
		public int activeUnitCount;
		public int connectedUnitCount;
		public boolean enabled;
		public boolean enterprise;
		public boolean ntcip;
		public boolean smartzone = false;

		public String masterServer;
		public String masterOrgId;
		public String smartzonePlan;

		@Override
		public int compareTo(Object other)
		{
			// Compared with anything that is not an Organization, the result is 0, so such pairs
			// count as equal in order.
			if (other instanceof Organization) {
				Organization o = (Organization) other;
				return name.compareToIgnoreCase(o.name);
			}
			else return 0;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.organizationList(this);
	}
}
