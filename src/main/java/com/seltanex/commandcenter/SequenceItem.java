package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;

import javax.swing.JComponent;

/** One page of a sequence being edited: its content, how long it shows (ms) and the component that shows it. */
public class SequenceItem
{
	public Sequence block;
	public int displayTime;
	public JComponent panel;

	public SequenceItem(Sequence block, int displayTime, JComponent panel)
	{
		this.block = block;
		this.displayTime = displayTime;
		this.panel = panel;
	}

	@Override
	public String toString()
	{
		return (block == null ? "" : block.getMessageText()) + " (" + displayTime + " ms)";
	}
}
