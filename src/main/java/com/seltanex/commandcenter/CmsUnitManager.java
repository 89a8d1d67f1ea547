package com.seltanex.commandcenter;

import java.awt.Component;

/** A tab that manages one unit. */
public interface CmsUnitManager {

	UnitData getUnitData();

	/** The tab's component. */
	Component getComponent();

	/** Closes the tab (asking the user first where there is something to lose). */
	void close();

	/** Closes the connection to the unit. */
	void disconnect();

	/** Releases what the tab holds, once it is removed. */
	void finish();
}
