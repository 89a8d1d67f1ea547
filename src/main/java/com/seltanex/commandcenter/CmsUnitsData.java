package com.seltanex.commandcenter;

import com.seltanex.info.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The units kept on this computer, in units.dat in the working folder: a count, then each unit's
 * UnitData.getAsHashMap as a count of key/value pairs (a null value is written as a false flag).
 */
public class CmsUnitsData {

	private static final String LOG_ID = "UNITS_DATA";

	private final File file = new File("units.dat");
	private final ArrayList<UnitData> units = new ArrayList<>();

	public CmsUnitsData() {
		if (!file.exists()) return;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			for (int n = in.readInt(); n > 0; n--) {
				HashMap<String, String> map = new HashMap<>();
				for (int pairs = in.readInt(); pairs > 0; pairs--)
					map.put(in.readUTF(), in.readBoolean() ? in.readUTF() : null);
				UnitData d = new UnitData(map);
				d.setParent(this);
				units.add(d);
			}
		} catch (Exception ex) {
			Log.error(LOG_ID, "Could not read " + file, ex);
		}
	}

	/** Writes every unit (changes included) to the file. */
	public synchronized void writeUnitsData() {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeInt(units.size());
			for (UnitData d : units) {
				HashMap<String, String> map = d.getAsHashMap();
				out.writeInt(map.size());
				for (Map.Entry<String, String> e : map.entrySet()) {
					out.writeUTF(e.getKey());
					out.writeBoolean(e.getValue() != null);
					if (e.getValue() != null) out.writeUTF(e.getValue());
				}
			}
		} catch (IOException ex) {
			Log.error(LOG_ID, "Could not write " + file, ex);
		}
	}
}
