package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications.NotificationGroup;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications.NotificationGroup.Notification;
import com.seltanex.util.NotificationConditions;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The notifications the server sends about the selected units: one box for each condition that
 * the units support, ticked where every unit that supports it has it, with its threshold for the
 * conditions that take one (low battery volts, unit moves metres, short runtime hours). OK sends
 * the changes to the server, unit by unit; the server's answer updates the units' notifications.
 */
public class NotificationsDialog
{
	/** The conditions that take a threshold: its label, and whether it is a whole number. */
	private static final Map<String, Object[]> THRESHOLDS = new LinkedHashMap<>();
	static
	{
		THRESHOLDS.put(NotificationConditions.NOTIFICATION_ID_LOW_BATTERY_VOLTAGE, new Object[] { "volts", false, "11.8" });
		THRESHOLDS.put(NotificationConditions.NOTIFICATION_ID_UNIT_MOVES, new Object[] { "metres", true, "200" });
		THRESHOLDS.put(NotificationConditions.NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME, new Object[] { "hours", true, "24" });
	}

	private final JFrame parent;
	private final CommandCenter controlCenter;
	final Map<String, JCheckBox> boxes = new LinkedHashMap<>();
	final Map<String, JTextField> thresholds = new LinkedHashMap<>();
	JDialog dialog;

	public NotificationsDialog(JFrame parent, CommandCenter controlCenter)
	{
		this.parent = parent;
		this.controlCenter = controlCenter;
	}

	/** Shows the units' notifications; returns once the dialog is closed. */
	public void show(PowerUnit[] units)
	{
		Set<String> conditions = new LinkedHashSet<>();
		for (PowerUnit u : units) conditions.addAll(u.getSupportedNotifications());

		dialog = new JDialog(parent, TR.get("Notifications"), true);
		JPanel rows = new JPanel(new GridLayout(0, 1, 4, 4));
		rows.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		for (String condition : conditions)
		{
			Notification shared = null;
			boolean all = true;
			for (PowerUnit u : units)
			{
				if (!u.getSupportedNotifications().contains(condition)) continue;
				Notification n = find(u, condition);
				all &= n != null;
				if (n != null) shared = n;
			}
			JCheckBox box = new JCheckBox(TR.get(condition), all);
			boxes.put(condition, box);
			JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
			row.add(box);
			Object[] t = THRESHOLDS.get(condition);
			if (t != null)
			{
				JTextField field = new JTextField(threshold(shared, (String)t[2]), 6);
				thresholds.put(condition, field);
				row.add(field);
				row.add(new JLabel(TR.get((String)t[0])));
			}
			rows.add(row);
		}
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(TR.get("OK")), cancel = new JButton(TR.get("Cancel"));
		ok.addActionListener(e -> {
			MsgSetNotifications msg;
			try
			{
				msg = changes(units);
			}
			catch (NumberFormatException ex)
			{
				CommandCenter.alert(TR.get("Please enter a number for each threshold."));
				return;
			}
			dialog.dispose();
			if (msg != null) controlCenter.setNotifications(msg);
		});
		cancel.addActionListener(e -> dialog.dispose());
		buttons.add(ok);
		buttons.add(cancel);
		dialog.getContentPane().add(rows, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	private static Notification find(PowerUnit unit, String condition)
	{
		return unit.notifications == null ? null : Notification.findNotification(unit.notifications, condition);
	}

	private static String threshold(Notification n, String otherwise)
	{
		if (n != null && n.doubleParameters != null && n.doubleParameters.length > 0) return String.valueOf(n.doubleParameters[0]);
		if (n != null && n.intParameters != null && n.intParameters.length > 0) return String.valueOf(n.intParameters[0]);
		return otherwise;
	}

	/** The notification the dialog asks for, with its threshold. */
	private Notification wanted(String condition)
	{
		Object[] t = THRESHOLDS.get(condition);
		if (t == null) return new Notification(condition, null, null, null);
		String text = thresholds.get(condition).getText().trim();
		if ((Boolean)t[1]) return new Notification(condition, new int[] { Integer.parseInt(text) }, null, null);
		return new Notification(condition, null, new double[] { Double.parseDouble(text) }, null);
	}

	/**
	 * Per unit: adds each ticked condition the unit lacks (or has with another threshold) and
	 * removes each unticked one it has. Units with the same changes share a group. Null when
	 * nothing changes.
	 */
	MsgSetNotifications changes(PowerUnit[] units)
	{
		MsgSetNotifications msg = new MsgSetNotifications();
		boolean any = false;
		for (PowerUnit u : units)
		{
			NotificationGroup g = new NotificationGroup();
			boolean changed = false;
			for (String condition : u.getSupportedNotifications())
			{
				Notification has = find(u, condition), want = boxes.get(condition).isSelected() ? wanted(condition) : null;
				if (Objects.equals(has, want)) continue;
				if (has != null) g.remove(has);
				if (want != null) g.add(want);
				changed = true;
			}
			if (!changed) continue;
			g.addUnit(u.solarnetID);
			msg.addNotifications(g);
			any = true;
		}
		if (!any) return null;
		msg.finalize();
		return msg;
	}
}
