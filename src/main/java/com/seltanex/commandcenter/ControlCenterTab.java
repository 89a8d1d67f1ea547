package com.seltanex.commandcenter;

/** A tab of Command Center's main window. */
public interface ControlCenterTab {

	/** The tab was selected. */
	void activeTab();

	/** Another tab was selected. */
	void inactiveTab();

	/** Whether leaving now would lose edits. */
	boolean hasUncommittedChanges();

	/** Shows an error message over the tab. */
	default void alert(String text) {}

	/** Data of some unit changed. */
	default void unitDataChanged() {}

	/** The logged-in account changed. */
	default void adaptToAccount(com.seltanex.protocols.solarnetcontrol.MsgUserAccount account) {}
}
