package com.seltanex.commandcenter;

import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;

/** A unit in the position history dialog's list: the server's history of its positions. */
public class UnitPositionHistoryDialogUnit
{
	public final MsgPositionHistory history;

	public UnitPositionHistoryDialogUnit(MsgPositionHistory history)
	{
		this.history = history;
	}

	/** The unit's name where Command Center knows the unit, else its SolarNet id. */
	@Override
	public String toString()
	{
		PowerUnit unit = CommandCenter.getCommandCenter() == null ? null : CommandCenter.getAsset(history.unitID);
		int n = history.positions == null ? 0 : history.positions.length;
		return (unit != null ? unit.unitData.id : history.unitID) + " (" + n + ")";
	}
}
