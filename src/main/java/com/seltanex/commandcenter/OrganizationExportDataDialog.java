package com.seltanex.commandcenter;

import com.seltanex.util.CsvExporter;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Exports the organization's units to a delimited text file: the exporter's options and file are
 * asked with ExportDataDialog.
 */
public class OrganizationExportDataDialog
{
	static final String[] HEADER = {"Unit", "SolarNet ID", "Type", "Description", "Connection Type", "Connection Address",
			"SolarComm ID", "Factory Serial Number", "Manufacturer", "Model", "Version", "Active"};
	private static final String[] ASSET_TYPES = {"Message Board", "", "Arrow Board", "SolarTrak", "Camera", "", "SolarComm Sensor", "Foreign Sensor"};

	public static void show(Window owner, String organization, Collection<PowerUnit> units) throws IOException
	{
		List<UnitData> data = new ArrayList<>();
		for (PowerUnit u : units)
			data.add(u.unitData);
		export(owner, organization + " Units", rows(data));
	}

	/** The header line and one line per unit, ordered by unit name; deleted units are left out. */
	static String[][] rows(Collection<UnitData> units)
	{
		List<String[]> rows = new ArrayList<>();
		rows.add(HEADER);
		units.stream().filter((u) -> !u.deleted).sorted(Comparator.comparing((UnitData u) -> u.id == null ? "" : u.id, String.CASE_INSENSITIVE_ORDER)).forEach((u) ->
			rows.add(new String[] {u.id, u.solarnetID,
					u.assetType >= 0 && u.assetType < ASSET_TYPES.length ? ASSET_TYPES[u.assetType] : String.valueOf(u.assetType),
					u.description, u.connectionType, u.connectionAddress, u.solarcommID, u.factorySerialNumber,
					u.manufacturer, u.model, u.version, u.active ? "yes" : "no"}));
		return rows.toArray(new String[0][]);
	}

	/** Asks where and how to write the table, then writes it (and opens it if asked). */
	static void export(Window owner, String title, String[][] rows) throws IOException
	{
		CsvExporter exporter = new CsvExporter();
		ExportDataDialog d = new ExportDataDialog(owner, exporter, title, CommandCenter.preferences.get("Export Directory", "."));
		if (d.getValue() != 1) return;
		File file = d.getFile();
		exporter.export(file, rows);
		CommandCenter.preferences.put("Export Directory", file.getParent());
		if (d.shouldOpenFile() && Desktop.isDesktopSupported()) Desktop.getDesktop().open(file);
	}
}
