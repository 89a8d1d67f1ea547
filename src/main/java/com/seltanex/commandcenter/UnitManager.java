package com.seltanex.commandcenter;

/** The unit actions of a page, which UnitFunctionsDialog offers for the selected units. */
public interface UnitManager {

	boolean canEditUnits();

	boolean canUserCreateUnits();

	void createUnit();

	void editUnit();

	/** Deactivates (deletes) the selected units. */
	void deleteUnit();

	void undeleteUnit();

	/** Puts the selected units into storage. */
	void deactivateUnit();

	/** Takes the selected units out of storage. */
	void activateUnit();

	void manageUnit();

	void showUnitPositionHistory();

	void debugUnit();

	void goConnectionless();

	void goNotConnectionless();

	void applyUpgrade();

	void upgradeToInhouseRelease();

	void bulkMoveToNewOrg();

	void setSmartZoneSensor();

	void deactivateSmartZoneSensor();

	void manageSmartzoneRadarSensor();

	void setSmartzoneSensorType();

	void debugDopplerRadarRecords();
}
