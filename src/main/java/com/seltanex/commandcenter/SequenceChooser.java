package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.util.MediaFetcher;

import java.awt.Component;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.swing.JOptionPane;

/**
 * Where a sequence can go: the librarian and media fetcher of each unit open in Command Center,
 * by unit id. A unit's pane registers them while the unit is open; Command Center drops them when
 * the unit is closed.
 */
public class SequenceChooser
{
	private static final Map<String, LibrarianProtocol> librarians = new ConcurrentSkipListMap<>();
	private static final Map<String, MediaFetcher> mediaFetchers = new ConcurrentSkipListMap<>();

	public static void setLibrarian(String unitId, LibrarianProtocol librarian)
	{
		librarians.put(unitId, librarian);
	}

	public static void unsetLibrarian(String unitId)
	{
		librarians.remove(unitId);
	}

	public static LibrarianProtocol getLibrarian(String unitId)
	{
		return librarians.get(unitId);
	}

	public static void setMediaFetcher(String unitId, MediaFetcher fetcher)
	{
		mediaFetchers.put(unitId, fetcher);
	}

	public static void unsetMediaFetcher(String unitId)
	{
		mediaFetchers.remove(unitId);
	}

	public static MediaFetcher getMediaFetcher(String unitId)
	{
		return mediaFetchers.get(unitId);
	}

	/** Asks which open unit to use; null when none is open or the user cancels. */
	public static String chooseUnit(Component parent, String prompt)
	{
		Object[] units = librarians.keySet().toArray();
		if (units.length == 0)
		{
			CommandCenter.alert(TR.get("No unit with a message library is open."));
			return null;
		}
		return (String) JOptionPane.showInputDialog(parent, prompt, TR.get("Choose a Unit"), JOptionPane.QUESTION_MESSAGE, null, units, units[0]);
	}
}
