package com.seltanex.gui;

import javax.swing.DefaultListModel;

/**
 * The names of the live data sources a unit offers (e.g. "Radar"). A dynamic text shows a source's
 * current value where it holds the name in angle brackets: "<Radar>".
 */
public class DataSourcesListModel extends DefaultListModel<String>
{
	private static final long serialVersionUID = 1L;

	/** The placeholder for a source in a dynamic text. */
	public static String placeholder(String source)
	{
		return "<" + source + ">";
	}
}
