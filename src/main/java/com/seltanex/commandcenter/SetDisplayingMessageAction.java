package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;

/** Has each unit show a message (a blank one blanks the sign) and waits until it does. */
public class SetDisplayingMessageAction extends MessageBoardAction {

	/** Which of the unit's displays; the units here have one, display 0. */
	public final int display;
	public final Sequence message;

	public SetDisplayingMessageAction(int display, Sequence message, PowerUnit[] units) {
		super(units);
		this.display = display;
		this.message = message;
	}

	@Override
	protected void process(PowerUnit unit) throws Exception {
		unit.communicator.setDisplayingMessage(message);
	}

	@Override
	public String toString() {
		return Sequence.isBlank(message) ? TR.get("Blank") : TR.get("Display") + " " + message.getTitle();
	}
}
