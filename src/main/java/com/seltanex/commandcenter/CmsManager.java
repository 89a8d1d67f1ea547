package com.seltanex.commandcenter;

/** Opens a unit's management tab. */
public interface CmsManager {

	/** Opens (or, with switchTo, shows) the tab that manages the unit. */
	void manageCmsUnit(UnitData cmsData, boolean switchTo);
}
