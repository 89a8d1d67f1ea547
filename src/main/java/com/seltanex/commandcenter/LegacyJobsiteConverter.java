package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgGetOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteToOrganization;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Asks SolarNet to turn the legacy jobsites of the organization being viewed into
 * sub-organizations, and shows the console lines it sends back while it works. Closing the window
 * fetches the organization's new jobsite structure.
 */
public class LegacyJobsiteConverter
{
	private static final String LOG_ID = "JOBSITE_CONVERSION";

	private final JFrame window = new JFrame(TR.get("Convert Legacy Jobsites"));
	private final JTextArea console = new JTextArea(20, 72);

	public LegacyJobsiteConverter(CommandCenter commandCenter)
	{
		console.setEditable(false);
		window.getContentPane().add(new JScrollPane(console), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton close = new JButton(TR.get("Close"));
		close.addActionListener((e) -> {
			window.dispose();
			MsgJobsiteList jobsites = new MsgJobsiteList();
			jobsites.query = true;
			send(commandCenter, new MsgGetOrganizationList(), new MsgGetUnitList(), jobsites);
		});
		buttons.add(close);
		window.getContentPane().add(buttons, BorderLayout.SOUTH);
		window.pack();
		window.setLocationRelativeTo(CommandCenter.frame);
		window.setVisible(true);
		send(commandCenter, new MsgJobsiteToOrganization());
	}

	/** Appends a console line from SolarNet (any thread). */
	public void addMessage(String message)
	{
		SwingUtilities.invokeLater(() -> {
			console.append(message == null ? "\n" : message.endsWith("\n") ? message : message + "\n");
			console.setCaretPosition(console.getDocument().getLength());
		});
	}

	private static void send(CommandCenter commandCenter, SolarNetControlMessage... messages)
	{
		try
		{
			for (SolarNetControlMessage m : messages)
				commandCenter.solarnetControlProtocol.sendMessage(m);
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
}
