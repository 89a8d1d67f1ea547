package com.seltanex.librarian;

import com.seltanex.formats.Sequence;
import com.seltanex.protocols.librarian.LibrarianPacket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The message library: named libraries of sequences, kept in a folder. "master.inf" holds the
 * libraries and their settings; the items of each library are in a data file named after the
 * library's number, "0,000,000,000.0.data" for the first one (".0" is the data file's format).
 *
 * A new folder starts with the library "Default", which is active. The active library is the one
 * meant when no library (or "") is named; the items of the auxiliary libraries attached to it are
 * found through it as well. Every change is written to the folder at once.
 */
public class Librarian
{
	public static final String DEFAULT_LIBRARY = "Default";
	private static final String MASTER_FILE = "master.inf";
	private static final int MASTER_FORMAT = 1;

	private static class Library
	{
		final int number;
		boolean readOnly = false;
		boolean specialEffectsEnabled = true;
		final List<String> fonts = new ArrayList<>();
		final List<String> auxiliaries = new ArrayList<>();
		final Map<String, Sequence> items = new LinkedHashMap<>();

		Library(int number) { this.number = number; }
	}

	private final File dir;
	private final Map<String, Library> libraries = new LinkedHashMap<>();
	private String active = DEFAULT_LIBRARY;
	private int nextNumber = 0;

	/** Opens the library kept in baseDir, or starts a new one there. */
	public Librarian(String baseDir) throws IOException {
		dir = new File(baseDir);
		if (new File(dir, MASTER_FILE).exists()) {
			load();
		} else {
			dir.mkdirs();
			createLibrary(DEFAULT_LIBRARY);
		}
	}

	private File dataFile(Library l) {
		DecimalFormat f = new DecimalFormat("0,000,000,000", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return new File(dir, f.format(l.number) + ".0.data");
	}

	private void load() throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(dir, MASTER_FILE))))) {
			int format = in.readInt();
			if (format != MASTER_FORMAT) throw new IOException("Unknown library format " + format + " in " + dir);
			active = in.readUTF();
			nextNumber = in.readInt();
			for (int n = in.readInt(); n > 0; n--) {
				String name = in.readUTF();
				Library l = new Library(in.readInt());
				l.readOnly = in.readBoolean();
				l.specialEffectsEnabled = in.readBoolean();
				l.fonts.addAll(Arrays.asList(LibrarianPacket.readStrings(in)));
				l.auxiliaries.addAll(Arrays.asList(LibrarianPacket.readStrings(in)));
				libraries.put(name, l);
			}
		}
		for (Library l : libraries.values()) {
			File f = dataFile(l);
			if (!f.exists()) continue;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
				for (int n = in.readInt(); n > 0; n--) {
					Sequence s = LibrarianPacket.readItem(in);
					l.items.put(s.getTitle(), s);
				}
			}
		}
	}

	private void saveMaster() throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(dir, MASTER_FILE))))) {
			out.writeInt(MASTER_FORMAT);
			out.writeUTF(active);
			out.writeInt(nextNumber);
			out.writeInt(libraries.size());
			for (Map.Entry<String, Library> e : libraries.entrySet()) {
				Library l = e.getValue();
				out.writeUTF(e.getKey());
				out.writeInt(l.number);
				out.writeBoolean(l.readOnly);
				out.writeBoolean(l.specialEffectsEnabled);
				LibrarianPacket.writeStrings(out, l.fonts.toArray(new String[0]));
				LibrarianPacket.writeStrings(out, l.auxiliaries.toArray(new String[0]));
			}
		}
	}

	private void saveItems(Library l) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dataFile(l))))) {
			out.writeInt(l.items.size());
			for (Sequence s : l.items.values()) LibrarianPacket.writeItem(out, s);
		}
	}

	/** The named library; null or "" is the active one. Null if there is no such library. */
	private Library library(String name) {
		return libraries.get(name == null || name.isEmpty() ? active : name);
	}

	public synchronized String[] getLibraryList() {
		return libraries.keySet().toArray(new String[0]);
	}

	public synchronized boolean insertItem(Sequence item) throws IOException {
		return insertItem(item, null);
	}

	/**
	 * Stores the item under its title, replacing any item of that title. A library that does not
	 * exist yet is created. False for an item without a title or a read-only library.
	 */
	public synchronized boolean insertItem(Sequence item, String library) throws IOException {
		String title = item.getTitle();
		if (title == null || title.isEmpty()) return false;
		Library l = library(library);
		if (l == null) {
			createLibrary(library);
			l = library(library);
		}
		if (l.readOnly) return false;
		l.items.put(title, item);
		saveItems(l);
		return true;
	}

	/** An item of the active library, or of a library attached to it; null if there is none. */
	public synchronized Sequence getItem(String name) {
		Library l = library(null);
		if (l == null) return null;
		Sequence s = l.items.get(name);
		for (int i = 0; s == null && i < l.auxiliaries.size(); i++) {
			Library aux = libraries.get(l.auxiliaries.get(i));
			if (aux != null) s = aux.items.get(name);
		}
		return s;
	}

	public synchronized Sequence getItem(String name, String library) {
		Library l = library(library);
		return l == null ? null : l.items.get(name);
	}

	/** The titles of the active library's items and those of the libraries attached to it. */
	public synchronized String[] getItemList() {
		Library l = library(null);
		if (l == null) return new String[0];
		LinkedHashSet<String> titles = new LinkedHashSet<>(l.items.keySet());
		for (String a : l.auxiliaries) {
			Library aux = libraries.get(a);
			if (aux != null) titles.addAll(aux.items.keySet());
		}
		return titles.toArray(new String[0]);
	}

	public synchronized String[] getItemList(String library) {
		Library l = library(library);
		return l == null ? new String[0] : l.items.keySet().toArray(new String[0]);
	}

	public synchronized boolean deleteItem(String name) throws IOException {
		return deleteItem(name, null);
	}

	/** False if there is no such item or the library is read-only. */
	public synchronized boolean deleteItem(String name, String library) throws IOException {
		Library l = library(library);
		if (l == null || l.readOnly || l.items.remove(name) == null) return false;
		saveItems(l);
		return true;
	}

	public synchronized boolean createLibrary(String name) throws IOException {
		if (name == null || name.isEmpty() || libraries.containsKey(name)) return false;
		Library l = new Library(nextNumber++);
		libraries.put(name, l);
		saveItems(l);
		saveMaster();
		return true;
	}

	/** The active library can't be deleted. Libraries it was attached to lose it. */
	public synchronized boolean deleteLibrary(String name) throws IOException {
		Library l = libraries.get(name);
		if (l == null || name.equals(active)) return false;
		libraries.remove(name);
		for (Library other : libraries.values()) other.auxiliaries.remove(name);
		saveMaster();
		dataFile(l).delete();
		return true;
	}

	public synchronized boolean renameLibrary(String oldName, String newName) throws IOException {
		if (!libraries.containsKey(oldName) || newName == null || newName.isEmpty() || libraries.containsKey(newName)) return false;
		Map<String, Library> renamed = new LinkedHashMap<>();
		for (Map.Entry<String, Library> e : libraries.entrySet()) {
			renamed.put(e.getKey().equals(oldName) ? newName : e.getKey(), e.getValue());
			e.getValue().auxiliaries.replaceAll(a -> a.equals(oldName) ? newName : a);
		}
		libraries.clear();
		libraries.putAll(renamed);
		if (active.equals(oldName)) active = newName;
		saveMaster();
		return true;
	}

	public synchronized String getActiveLibraryName() {
		return active;
	}

	public synchronized boolean setActiveLibrary(String name) throws IOException {
		if (!libraries.containsKey(name)) return false;
		active = name;
		saveMaster();
		return true;
	}

	public synchronized boolean setFontRestrictionList(String[] fonts, String library) throws IOException {
		Library l = library(library);
		if (l == null) return false;
		l.fonts.clear();
		l.fonts.addAll(Arrays.asList(fonts));
		saveMaster();
		return true;
	}

	public synchronized String[] getFontRestrictionList(String library) {
		Library l = library(library);
		return l == null ? new String[0] : l.fonts.toArray(new String[0]);
	}

	public synchronized boolean addToFontRestrictionList(String font, String library) throws IOException {
		Library l = library(library);
		if (l == null || l.fonts.contains(font)) return false;
		l.fonts.add(font);
		saveMaster();
		return true;
	}

	public synchronized boolean deleteFromFontRestrictionList(String font, String library) throws IOException {
		Library l = library(library);
		if (l == null || !l.fonts.remove(font)) return false;
		saveMaster();
		return true;
	}

	public synchronized boolean setLibraryReadOnly(boolean readOnly, String library) throws IOException {
		Library l = library(library);
		if (l == null) return false;
		l.readOnly = readOnly;
		saveMaster();
		return true;
	}

	public synchronized boolean isLibraryReadOnly(String library) {
		Library l = library(library);
		return l != null && l.readOnly;
	}

	public synchronized boolean setLibrarySpecialEffectsEnabled(boolean enabled, String library) throws IOException {
		Library l = library(library);
		if (l == null) return false;
		l.specialEffectsEnabled = enabled;
		saveMaster();
		return true;
	}

	public synchronized boolean areSpecialEffectsEnabledForLibrary(String library) {
		Library l = library(library);
		return l != null && l.specialEffectsEnabled;
	}

	/** False if the library or one of the auxiliaries does not exist, or it would be its own auxiliary. */
	public synchronized boolean setAuxiliaryLibraryList(String[] auxList, String library) throws IOException {
		Library l = library(library);
		if (l == null) return false;
		for (String a : auxList) {
			if (!libraries.containsKey(a) || libraries.get(a) == l) return false;
		}
		l.auxiliaries.clear();
		l.auxiliaries.addAll(Arrays.asList(auxList));
		saveMaster();
		return true;
	}

	public synchronized String[] getAuxiliaryLibraryList(String library) {
		Library l = library(library);
		return l == null ? new String[0] : l.auxiliaries.toArray(new String[0]);
	}

	public synchronized boolean attachAuxiliaryLibrary(String auxName, String parentName) throws IOException {
		Library l = library(parentName);
		Library aux = libraries.get(auxName);
		if (l == null || aux == null || aux == l || l.auxiliaries.contains(auxName)) return false;
		l.auxiliaries.add(auxName);
		saveMaster();
		return true;
	}

	public synchronized boolean detachAuxiliaryLibrary(String auxName, String parentName) throws IOException {
		Library l = library(parentName);
		if (l == null || !l.auxiliaries.remove(auxName)) return false;
		saveMaster();
		return true;
	}
}
