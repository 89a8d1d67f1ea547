package com.seltanex.commandcenter;

import com.seltanex.protocols.librarian.LibrarianProtocol;

/**
 * The "Foreign Sensors" tab: sensors of other makers, which the server reads through their
 * makers' APIs (NewCmsUnitDialog asks for the API and its account), so they have no actions of
 * their own.
 */
public class PowerUnitForeignSensorsPage extends PowerUnitListPage<PowerUnitForeignSensor>
{
	private static final long serialVersionUID = 1L;

	/** @param librarian the local library, which sensors don't use */
	public PowerUnitForeignSensorsPage(CommandCenter cs, boolean messageView, LibrarianProtocol librarian)
	{
		super(cs, messageView, null, 7, "FOREIGN");
	}

	/** The page has no side bar. */
	@Override
	protected void createSideBar() {}
}
