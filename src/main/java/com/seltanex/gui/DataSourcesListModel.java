package com.seltanex.gui;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;

/**
 * The names of the live data sources a unit offers (e.g. "Radar"), for a list or a combo box. A
 * dynamic text shows a source's current value where it holds the name in angle brackets: "<Radar>".
 */
public class DataSourcesListModel extends DefaultListModel<String> implements ComboBoxModel<String>
{
	private static final long serialVersionUID = 1L;
	private Object selected = null;

	/** The placeholder for a source in a dynamic text. */
	public static String placeholder(String source)
	{
		return "<" + source + ">";
	}

	@Override
	public void setSelectedItem(Object item)
	{
		selected = item;
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public Object getSelectedItem()
	{
		return selected;
	}
}
