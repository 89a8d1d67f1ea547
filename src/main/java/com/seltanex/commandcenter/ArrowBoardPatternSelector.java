package com.seltanex.commandcenter;

import com.seltanex.gui.ArrowBoardPanel;
import com.seltanex.gui.TR;

import java.awt.GridLayout;
import java.util.function.IntConsumer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** A button for each arrow board pattern; choosing one hands its number to the consumer. */
public class ArrowBoardPatternSelector extends JPanel
{
	private static final long serialVersionUID = 1L;
	private IntConsumer consumer = null;

	public ArrowBoardPatternSelector(boolean small)
	{
		setLayout(new GridLayout(0, 4, 8, 8));
		for (int i = 0; i < ArrowBoardPanel.PATTERN_NAMES.length; i++)
		{
			final int pattern = i;
			JButton b = new JButton();
			b.setLayout(new BoxLayout(b, BoxLayout.PAGE_AXIS));
			ArrowBoardPanel p = new ArrowBoardPanel(small, i);
			p.setAlignmentX(CENTER_ALIGNMENT);
			b.add(p);
			JLabel l = new JLabel(TR.get(ArrowBoardPanel.PATTERN_NAMES[i]));
			l.setAlignmentX(CENTER_ALIGNMENT);
			b.add(l);
			b.addActionListener((e) -> { if (consumer != null) consumer.accept(pattern); });
			add(b);
		}
	}

	public void setConsumer(IntConsumer consumer)
	{
		this.consumer = consumer;
	}
}
