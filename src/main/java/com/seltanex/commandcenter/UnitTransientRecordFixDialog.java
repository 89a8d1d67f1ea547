package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgUnitTransientRadarRecords;

import java.awt.Dimension;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Lists the units whose transient Doppler radar records the server has checked and fixed. */
public class UnitTransientRecordFixDialog
{
	final JFrame frame = new JFrame(TR.get("Debug Doppler Radar Records"));
	final JTextArea results = new JTextArea();

	public UnitTransientRecordFixDialog(MsgUnitTransientRadarRecords msg)
	{
		results.setEditable(false);
		JScrollPane scroll = new JScrollPane(results);
		scroll.setPreferredSize(new Dimension(480, 240));
		frame.add(scroll);
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		displayResults(msg);
	}

	public void displayResults(MsgUnitTransientRadarRecords msg)
	{
		String line = String.format("%tc  %s %s%n", new Date(), TR.get("Transient radar records checked and fixed for unit"), msg.unitID);
		SwingUtilities.invokeLater(() -> {
			results.append(line);
			frame.setVisible(true);
			frame.toFront();
		});
	}
}
