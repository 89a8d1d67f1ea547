/*
 * Contract for objects that add their own components to a given container and refresh them.
 */
package com.seltanex.commandcenter;

import java.awt.Color;

import javax.swing.JComponent;

public interface SubComponentProvider
{
	public void addSubComponents(JComponent fillPanel);
	public void addSubComponents(JComponent parent, Color colorOverride);
	public void refresh();
}
