package com.seltanex.util;

/**
 * A combo box entry: the text shown and the value it stands for.
 */
public class ComboBoxDataString
{
	public final String text;
	public final int choice;

	public ComboBoxDataString(String text, int choice)
	{
		this.text = text;
		this.choice = choice;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
