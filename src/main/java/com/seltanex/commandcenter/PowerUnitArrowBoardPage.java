package com.seltanex.commandcenter;

import com.seltanex.gui.ArrowBoardPanel;
import com.seltanex.gui.TR;

import java.awt.Component;

/**
 * The "Arrow Boards" tab: the organization's arrow boards. The side bar's patterns are shown on
 * the selected boards (the unit's "Arrow Pattern", the pattern's number) through the action
 * queue, where the account may change patterns.
 */
public class PowerUnitArrowBoardPage extends PowerUnitListPage<PowerUnitArrowBoard>
{
	private static final long serialVersionUID = 1L;

	ArrowBoardPatternSelector patterns;
	private boolean patternChangesEnabled = true;

	public PowerUnitArrowBoardPage(CommandCenter cs)
	{
		super(cs, false, null, 2, "AB");
	}

	@Override
	protected void createSideBar()
	{
		patterns = new ArrowBoardPatternSelector(true);
		patterns.setConsumer(this::queueDisplayAction);
		sideBar = createSideBar(true, patterns);
	}

	@Override
	protected void selectionChanged()
	{
		patterns.setVisible(patternChangesEnabled);
		for (Component c : patterns.getComponents()) c.setEnabled(!selectedUnits.isEmpty());
	}

	/** Whether the account may change the boards' patterns. */
	public void patternChangesEnabled(boolean enabled)
	{
		patternChangesEnabled = enabled;
		selectionChanged();
	}

	@Override
	public void queueDisplayAction(int arrowPattern)
	{
		PowerUnit[] units = getSelectedUnits();
		if (units.length == 0)
		{
			alert("You must select units to act on.");
			return;
		}
		queueAction(new MessageBoardAction(units) {
			@Override
			protected void process(PowerUnit unit) throws Exception
			{
				unit.communicator.setConfigurationVariable("Arrow Pattern", Integer.toString(arrowPattern));
			}

			@Override
			public String toString()
			{
				return TR.get(ArrowBoardPanel.PATTERN_NAMES[arrowPattern]);
			}
		});
	}
}
