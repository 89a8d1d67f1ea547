package com.seltanex.util;

import javax.swing.JComponent;

/** One screen of the unit's touch console, shown in the console's centre. */
public interface ControlPane
{
	/** The pane is shown; forward is true when the user arrived fresh and false when coming back. */
	void showPane(boolean forward);
	void hidePane();
	JComponent getJComponent();
	/** Whether the pane handled a switch of the interface language itself. */
	boolean switchTextLanguage();
	void dispose();
}
