package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;

/** A page whose selected units the control panels and the action queue act on. */
public interface UnitManagerUI {

	PowerUnit[] getSelectedUnits();

	/** Queues showing the sequence on the selected units. */
	void queueDisplayAction(Sequence s);

	/** Queues showing the arrow pattern on the selected units. */
	void queueDisplayAction(int arrowPattern);

	void queueAction(MessageBoardAction action);
}
