package com.seltanex.cc3000;

import com.seltanex.commandcenter.CommandCenter;

/**
 * The older Control Center's message boxes, for code that still shows its notes through it: they
 * appear as Command Center's error and information boxes.
 */
public class ControlCenter
{
	public static void alert(String text)
	{
		CommandCenter.alert(text);
	}

	public static void info(String text)
	{
		CommandCenter.info(text);
	}
}
