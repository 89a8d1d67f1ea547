package com.seltanex.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Rows of a label and a value; setText fills in the value of a row. The classic look uses the
 * plain font, the other the larger bold one of the touch console.
 */
public class InformationTable extends JPanel
{
	private static final long serialVersionUID = 1L;
	private final JLabel[] values;

	public InformationTable(String[] labels, boolean classic)
	{
		super(new GridBagLayout());
		setAlignmentX(Component.LEFT_ALIGNMENT);
		values = new JLabel[labels.length];
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.LINE_START;
		c.insets = new Insets(1, 4, 1, 8);
		for (int i = 0; i < labels.length; i++)
		{
			JLabel label = new JLabel(labels[i]);
			values[i] = new JLabel(" ");
			if (!classic)
			{
				label.setFont(label.getFont().deriveFont(Font.BOLD, 16f));
				values[i].setFont(label.getFont());
			}
			c.gridy = i;
			c.gridx = 0;
			c.weightx = 0;
			add(label, c);
			c.gridx = 1;
			c.weightx = 1;
			add(values[i], c);
		}
	}

	public void setText(int row, String text)
	{
		values[row].setText(text == null || text.isEmpty() ? " " : text);
	}
}
