package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Shows how far connecting to SolarNet has come: 0 contacting, 1 connected, 2 logged in and
 * loading units, 3 done (the window closes). May be called from any thread.
 */
public class ConnectingToServerDialog
{
	public static final int DONE = 3;

	private JDialog dialog;
	private JLabel label;
	private JProgressBar bar;

	public void showStatus()
	{
		onEdt(() -> {
			if (dialog == null)
			{
				dialog = new JDialog(CommandCenter.frame, TR.get("Connecting to SolarNet"));
				label = new JLabel(TR.get("Contacting Servers"));
				bar = new JProgressBar(0, DONE);
				label.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
				dialog.getContentPane().add(label, BorderLayout.NORTH);
				dialog.getContentPane().add(bar, BorderLayout.CENTER);
				dialog.setSize(360, 100);
				dialog.setLocationRelativeTo(null);
			}
			dialog.setVisible(true);
		});
	}

	public void setLabel(String text)
	{
		onEdt(() -> { if (label != null) label.setText(text); });
	}

	public void setProgress(int step)
	{
		onEdt(() -> {
			if (bar != null) bar.setValue(step);
			if (step >= DONE && dialog != null) dialog.dispose();
		});
	}

	private static void onEdt(Runnable r)
	{
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeLater(r);
	}
}
