package com.seltanex.commandcenter;

import com.seltanex.protocols.librarian.LibrarianProtocol;

/**
 * The "SolarTrak" tab: the organization's SolarTrak trackers, which report their position and
 * battery only, so they have no actions of their own.
 */
public class PowerUnitSolarTrakPage extends PowerUnitListPage<PowerUnitSolarTrak>
{
	private static final long serialVersionUID = 1L;

	/** @param librarian the local library, which trackers don't use */
	public PowerUnitSolarTrakPage(CommandCenter cs, boolean messageView, LibrarianProtocol librarian)
	{
		super(cs, messageView, null, 3, "SOLARTRAK");
	}

	/** The page has no side bar. */
	@Override
	protected void createSideBar() {}
}
