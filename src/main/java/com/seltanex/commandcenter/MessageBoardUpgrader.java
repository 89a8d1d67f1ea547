package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;

import java.io.File;
import java.nio.file.Files;

/**
 * Upgrades a unit's software: an upgrade package (.stu) is stored on the unit in UPGRADE_FOLDER,
 * where the unit picks it up; an in-house release is asked of the unit through its
 * INHOUSE_VARIABLE configuration variable, and the unit fetches it itself.
 */
public class MessageBoardUpgrader {

	private static final String LOG_ID = "UPGRADE";

	public static final String UPGRADE_FOLDER = "/download/";
	public static final String INHOUSE_VARIABLE = "Cellular Upgrade";

	/**
	 * Starts the upgrade on a thread of its own.
	 * @param upgradeFile the package to install, or null
	 * @param inhouseRelease ask the unit for the in-house release
	 * @param report tell the user how it went
	 */
	public static void upgradeUnit(CommandCenter cc, PowerUnit unit, File upgradeFile, boolean inhouseRelease, boolean report) {
		new Thread(() -> {
			try {
				if (upgradeFile != null)
					unit.communicator.putFile(UPGRADE_FOLDER + upgradeFile.getName(), Files.readAllBytes(upgradeFile.toPath()));
				if (inhouseRelease)
					unit.communicator.setConfigurationVariable(INHOUSE_VARIABLE, "inhouse");
				Log.info(LOG_ID, "Upgrade sent to %s", unit.getUnitName());
				if (report) CommandCenter.info(String.format(TR.get("The upgrade was sent to %s."), unit.getUnitName()));
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
				if (report) CommandCenter.alert(String.format(TR.get("Unable to upgrade %s: %s"), unit.getUnitName(), ex.getMessage()));
			}
		}, "Upgrade-" + unit.getUnitName()).start();
	}
}
