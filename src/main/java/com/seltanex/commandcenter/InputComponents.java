package com.seltanex.commandcenter;

import com.seltanex.util.ComboBoxDataString;

import javax.swing.JComboBox;

/**
 * The inputs for one stage of a local sequence: its message (text and seconds) and the special
 * effect that brings it on.
 */
public class InputComponents
{
	public final DisplayMessageGroup messageGroup;
	public final JComboBox<ComboBoxDataString> specialEffectsInput;

	public InputComponents(DisplayMessageGroup messageGroup, JComboBox<ComboBoxDataString> specialEffectsInput)
	{
		this.messageGroup = messageGroup;
		this.specialEffectsInput = specialEffectsInput;
	}
}
