package com.seltanex.commandcenter;

import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * The unit cell service report: for each unit of the organization, its modem's MEID, carrier and
 * network generation, its WAN state and whether SolarNet reaches it, written to a delimited text
 * file.
 */
public class OrganizationConnectivityExportDialog
{
	private static final String[] HEADER = {"Unit", "SolarComm ID", "MEID", "Cell Carrier", "Cell Generation", "WAN State",
			"Connection Address", "Connected"};

	public static void show(Window owner, String organization, Collection<PowerUnit> units) throws IOException
	{
		List<String[]> rows = new ArrayList<>();
		rows.add(HEADER);
		units.stream().filter((p) -> !p.unitData.deleted).sorted(Comparator.comparing(PowerUnit::getUnitName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))).forEach((p) -> {
			UnitData u = p.unitData;
			rows.add(new String[] {u.id, u.solarcommID, u.meid, u.cellCarrier, u.cellGeneration > 0 ? u.cellGeneration + "G" : "",
					u.wan_state, u.connectionAddress, p.unitConnectedToServer ? "yes" : "no"});
		});
		OrganizationExportDataDialog.export(owner, organization + " Cell Service", rows.toArray(new String[0][]));
	}
}
