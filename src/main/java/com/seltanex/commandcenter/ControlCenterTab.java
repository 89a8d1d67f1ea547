package com.seltanex.commandcenter;

/** A tab of Command Center's main window. */
public interface ControlCenterTab {

	/** The tab was selected. */
	void activeTab();

	/** Another tab was selected. */
	void inactiveTab();

	/** Whether leaving now would lose edits. */
	boolean hasUncommittedChanges();
}
