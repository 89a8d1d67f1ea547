/*
 * Wraps a DynamicTextEditor in a vertical panel so the console can show it as a ControlPane. The
 * editor is built from console-wide state (data sources, board width and height, font manager,
 * button margins) together with the given environment and requester. The editor supplies its own
 * GUI component, which fills the pane, and setText forwards to it. Showing the pane only centers
 * it; hiding and disposing do nothing, and switchTextLanguage returns false.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.DynamicTextEditor;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.TextRequester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class DynamicTextEditingPane
	extends JPanel
	implements ControlPane, ActionListener
{
	private final MediaFetcher mediaFetcher;
	DynamicTextEditor editor;
	JButton okButton;
	JButton cancelButton;


	public DynamicTextEditingPane(MediaFetcher mediaFetcher, OperatingEnvironment env, TextRequester requester)
	{
		this.mediaFetcher = mediaFetcher;
		setOpaque(true);
		final JPanel panel = this;
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		editor = new DynamicTextEditor(mediaFetcher, env, requester, ControlConsole.dataSourcesListModel, ControlConsole.boardWidth, ControlConsole.boardHeight, ControlConsole.fontManager, null, ControlConsole.buttonMargins);

		panel.add(editor.getGuiComponent());
	}


	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
	}

	public void setText(String txt)
	{
		editor.setText(txt);
	}

	public void showPane(boolean forward)
	{
		ControlConsole.setCenter(this, null);
	}


	public void hidePane()
	{
	}


	public JComponent getJComponent()
	{
		return this;
	}


	public boolean switchTextLanguage()
	{
		return false;
	}

	public void dispose()
	{
	}
}
