package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.librarian.LibrarianProtocol;

import javax.swing.JComboBox;

/**
 * The "SLT" tab: the organization's speed limit trailers. The side bar sets the trailers' mode
 * (the unit's "SLT Mode": the normal speed limit, the work zone limit inactive or active, or
 * blank), as its LCD menu does, through the action queue.
 */
public class PowerUnitSpeedLimitTrailerPage extends PowerUnitListPage<PowerUnitSpeedLimitTrailer>
{
	private static final long serialVersionUID = 1L;

	/** The unit's values of "SLT Mode", and what the page calls them. */
	static final String[] MODES = { "normal", "workzone", "active", "blank" };
	static final String[] MODE_NAMES = { "Normal Speed", "Inactive Work Zone", "Active Work Zone", "Blank" };

	JComboBox<String> modeInput;
	javax.swing.JButton setModeButton;

	/**
	 * @param messageView whether the page offers a message view
	 * @param librarian the organization's library (the trailers' messages come from the unit)
	 */
	public PowerUnitSpeedLimitTrailerPage(CommandCenter cs, boolean messageView, LibrarianProtocol librarian)
	{
		super(cs, messageView, cs, 0, "SLT");
	}

	@Override
	protected void createSideBar()
	{
		modeInput = new JComboBox<>();
		for (String m : MODE_NAMES) modeInput.addItem(TR.get(m));
		setModeButton = button("Set Mode", () -> setMode(MODES[modeInput.getSelectedIndex()]));
		sideBar = createSideBar(true, modeInput, setModeButton);
	}

	@Override
	protected void selectionChanged()
	{
		setModeButton.setEnabled(!selectedUnits.isEmpty());
	}

	/** Queues setting the mode on the selected trailers. */
	void setMode(String mode)
	{
		queueAction(new MessageBoardAction(getSelectedUnits()) {
			@Override
			protected void process(PowerUnit unit) throws Exception
			{
				unit.communicator.setConfigurationVariable("SLT Mode", mode);
			}

			@Override
			public String toString()
			{
				return TR.get("SLT Mode") + " " + mode;
			}
		});
	}
}
