package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/** A horizontal rule with a title at its left, heading a section of a form. */
public class SeparatorTitled extends JPanel
{
	private static final long serialVersionUID = 1L;

	public SeparatorTitled(String title)
	{
		super(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4, 0, 4, 6);
		add(new JLabel(TR.get(title)), c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(4, 0, 4, 0);
		add(new JSeparator(), c);
	}
}
