package com.seltanex.commandcenter;

import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNegativeAction;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonPositiveAction;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioMsg;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Moves a scenario to another organization: the user picks one of the organizations the account
 * can see, and SolarNet is sent the scenario as an update for that organization. SolarNet takes
 * it out of the organization that held it and answers with the new scenario list.
 */
public class ScenarioReassignmentWindow
{
	private static final String LOG_ID = "ScenarioReassignmentWindow";

	final JDialog dialog;
	final JComboBox<MsgOrganizationList.Organization> organizations = new JComboBox<>();
	private final ScenarioMsg scenario;

	public ScenarioReassignmentWindow(ScenarioMsg scenario)
	{
		this.scenario = scenario;
		ArrayList<MsgOrganizationList.Organization> list = new ArrayList<>();
		OrganizationManagementPage page = CommandCenter.getCommandCenter().organizationsPage;
		if (page != null)
			for (MsgOrganizationList.Organization o : page.getOrganizationList())
				if (!o.id.equals(CommandCenter.currentSolarNetOrganizationID)) list.add(o);
		list.sort(Comparator.comparing((MsgOrganizationList.Organization o) -> o.name, String.CASE_INSENSITIVE_ORDER));
		for (MsgOrganizationList.Organization o : list) organizations.addItem(o);
		organizations.setRenderer((l, o, index, selected, focus) -> new JLabel(o == null ? "" : o.name));

		dialog = new JDialog(CommandCenter.frame, TR.get("Reassign Scenario"), false);
		Box main = Box.createVerticalBox();
		main.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		main.add(new JLabel(TR.get("Move the scenario") + " \"" + scenario.title + "\" " + TR.get("to the organization:")));
		main.add(Box.createVerticalStrut(8));
		main.add(organizations);
		dialog.getContentPane().add(main, BorderLayout.CENTER);

		Box buttons = Box.createHorizontalBox();
		buttons.setBorder(BorderFactory.createEmptyBorder(0, 12, 12, 12));
		buttons.add(Box.createHorizontalGlue());
		JButtonNegativeAction cancel = new JButtonNegativeAction(TR.get("Cancel"), SmartzoneGuiConstants.buttonMedium);
		cancel.addActionListener(e -> dialog.dispose());
		buttons.add(cancel);
		buttons.add(Box.createHorizontalStrut(16));
		JButtonPositiveAction ok = new JButtonPositiveAction(TR.get("Reassign"), SmartzoneGuiConstants.buttonMedium);
		ok.setEnabled(!list.isEmpty());
		ok.addActionListener(e -> reassign());
		buttons.add(ok);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);

		dialog.pack();
		dialog.setLocationRelativeTo(CommandCenter.frame);
		dialog.setVisible(true);
	}

	void reassign()
	{
		MsgOrganizationList.Organization target = (MsgOrganizationList.Organization)organizations.getSelectedItem();
		if (target == null) return;
		MsgScenarioList msg = new MsgScenarioList();
		msg.organization = target.id;
		msg.updates = new ScenarioMsg[] { scenario };
		try
		{
			CommandCenter.sendControlMessage(msg);
			dialog.dispose();
			CommandCenter.info(TR.get("The scenario has been moved to") + " " + target.name + ".");
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
			CommandCenter.alert(TR.get("Unable to reassign the scenario:") + " " + ex.getMessage());
		}
	}
}
