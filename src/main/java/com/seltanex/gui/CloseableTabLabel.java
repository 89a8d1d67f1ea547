package com.seltanex.gui;

import com.seltanex.info.Log;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A tab header with the tab's title and a small "x" button. The button calls the tab's public
 * close() where it has one (a unit's management pane then disconnects and removes itself), and
 * otherwise removes the tab from its pane.
 */
public class CloseableTabLabel extends JPanel
{
	private static final long serialVersionUID = 1L;

	public CloseableTabLabel(final JTabbedPane pane, final Component tab)
	{
		super(new FlowLayout(FlowLayout.LEFT, 4, 0));
		setOpaque(false);
		add(new JLabel(pane.getTitleAt(pane.indexOfComponent(tab))));
		JButton close = new JButton("x");
		close.setMargin(new Insets(0, 4, 0, 4));
		close.setToolTipText(TR.get("Close"));
		close.addActionListener((e) -> {
			try {
				tab.getClass().getMethod("close").invoke(tab);
			} catch (NoSuchMethodException ex) {
				pane.remove(tab);
			} catch (Exception ex) {
				Log.warn("CloseableTabLabel", ex);
			}
		});
		add(close);
	}
}
