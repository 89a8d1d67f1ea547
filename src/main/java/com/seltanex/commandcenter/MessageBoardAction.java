package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Something done to a group of units, one unit at a time, by the threads of ExecutionThreadPool.
 * Each unit moves from units (waiting) to processing and then to succeeded or failed; a failed
 * unit keeps the reason (translated where TR has it), which getError gives. The lists are guarded
 * by this action.
 */
public abstract class MessageBoardAction {

	private static final String LOG_ID = "ACTION";

	public final ArrayList<PowerUnit> units;
	public final ArrayList<PowerUnit> processing = new ArrayList<>();
	public final ArrayList<PowerUnit> succeeded = new ArrayList<>();
	public final ArrayList<PowerUnit> failed = new ArrayList<>();
	private final HashMap<PowerUnit, String> errors = new HashMap<>();

	/** Animation state of the action's row in the action queue (see MessageBoardActionListRenderer). */
	public int guiProgressColorIndex = 0;

	protected MessageBoardAction(PowerUnit[] units) {
		this.units = new ArrayList<>(Arrays.asList(units));
	}

	/** Does the action to one unit; an exception fails the unit with its message. */
	protected abstract void process(PowerUnit unit) throws Exception;

	/**
	 * Takes the next waiting unit and does the action to it. A unit that the server is not
	 * connected to fails without being tried.
	 * @return false when no unit was waiting
	 */
	public boolean processUnit() {
		PowerUnit unit;
		synchronized (this) {
			if (units.isEmpty()) return false;
			unit = units.remove(0);
			processing.add(unit);
		}
		String error = null;
		if (!unit.isServerConnectedToUnit()) {
			error = TR.get(MessageBoardCommunicator.NOT_CONNECTED);
		} else {
			try {
				process(unit);
			} catch (Exception | Error ex) {
				Log.warn(LOG_ID, "%s failed on %s: %s", this, unit, ex);
				error = ex.getMessage() != null ? TR.get(ex.getMessage()) : ex.toString();
			}
		}
		synchronized (this) {
			processing.remove(unit);
			if (error == null) {
				succeeded.add(unit);
			} else {
				failed.add(unit);
				errors.put(unit, error);
			}
		}
		return true;
	}

	public synchronized boolean processingIsDone() {
		return units.isEmpty() && processing.isEmpty();
	}

	/** Done, and no unit failed. */
	public synchronized boolean success() {
		return processingIsDone() && failed.isEmpty();
	}

	/** Why the unit failed, or null. */
	public synchronized String getError(PowerUnit unit) {
		return errors.get(unit);
	}
}
