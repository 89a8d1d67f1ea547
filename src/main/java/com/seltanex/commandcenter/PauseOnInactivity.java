package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;

import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Pauses Command Center after a stretch without keyboard or mouse use: a modal notice covers the
 * program until the user comes back. The stretch is the preference "Pause On Inactivity Minutes"
 * (default 60; 0 turns pausing off).
 */
public class PauseOnInactivity implements AWTEventListener
{
	private final CommandCenter commandCenter;
	private volatile long lastInput = System.currentTimeMillis();
	private boolean paused = false;

	public PauseOnInactivity(CommandCenter commandCenter)
	{
		this.commandCenter = commandCenter;
		Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		new Timer(30 * 1000, (e) -> check()).start();
	}

	@Override
	public void eventDispatched(AWTEvent event)
	{
		lastInput = System.currentTimeMillis();
	}

	private void check()
	{
		int minutes = CommandCenter.preferences.getInt("Pause On Inactivity Minutes", 60);
		if (paused || minutes <= 0 || System.currentTimeMillis() - lastInput < minutes * 60000L) return;
		paused = true;
		JOptionPane.showMessageDialog(commandCenter.mainFrame,
				String.format(TR.get("Command Center was paused after %d minutes without use. Press OK to continue."), minutes),
				TR.get("Paused"), JOptionPane.INFORMATION_MESSAGE);
		lastInput = System.currentTimeMillis();
		paused = false;
	}
}
