package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.MsgLogLevels;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the SolarNet server's log tags whose level is not the default and sets the level of a tag,
 * through the carrier control channel (MsgLogLevels).
 */
public class LogLevelControlDialog
{
	private static final String LOG_ID = "LOG_LEVELS";

	private final CarrierControlProtocol protocol;
	private final JDialog dialog;
	private final JTextField tagInput = new JTextField(16);
	private final JComboBox<String> levelInput = new JComboBox<>(levelNames());
	private final DefaultTableModel model = new DefaultTableModel(new Object[] {TR.get("Tag"), TR.get("Level")}, 0)
	{
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column)
		{
			return column == 1;
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			super.setValueAt(value, row, column);
			set((String) getValueAt(row, 0), (String) value);
		}
	};
	private final CarrierControlPacketHandler listener = new CarrierControlPacketHandler()
	{
		@Override
		public void logLevels(MsgLogLevels msg)
		{
			if (!msg.query) SwingUtilities.invokeLater(() -> levels(msg.levels));
		}
	};
	private final boolean haveLevels;

	/** @param levels the server's non-default levels as last seen, or null to ask for them */
	public LogLevelControlDialog(Window owner, Map<String, Integer> levels, CarrierControlProtocol protocol)
	{
		this.protocol = protocol;
		dialog = new JDialog(owner, TR.get("Set Log Levels"), JDialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JTable table = new JTable(model);
		table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<>(levelNames())));
		dialog.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel line = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton set = new JButton(TR.get("Set")), refresh = new JButton(TR.get("Refresh")), close = new JButton(TR.get("Close"));
		line.add(new JLabel(TR.get("Tag:")));
		line.add(tagInput);
		line.add(levelInput);
		line.add(set);
		line.add(refresh);
		line.add(close);
		set.addActionListener((e) -> set(tagInput.getText().trim(), (String) levelInput.getSelectedItem()));
		refresh.addActionListener((e) -> send(true, null));
		close.addActionListener((e) -> dialog.dispose());
		dialog.getContentPane().add(line, BorderLayout.SOUTH);
		dialog.setSize(560, 360);
		dialog.setLocationRelativeTo(owner);
		haveLevels = levels != null;
		levels(levels);
	}

	public void show()
	{
		protocol.addListener(listener);
		if (!haveLevels) send(true, null);
		dialog.setVisible(true);
		protocol.removeListener(listener);
	}

	private static String[] levelNames()
	{
		String[] names = new String[Log.LEVEL_COUNT];
		for (int i = 0; i < names.length; i++)
			names[i] = Log.LEVEL_NAMES[i].trim();
		return names;
	}

	private void levels(Map<String, Integer> levels)
	{
		model.setRowCount(0);
		if (levels == null) return;
		for (Map.Entry<String, Integer> e : new TreeMap<>(levels).entrySet())
			model.addRow(new Object[] {e.getKey(), Log.LEVEL_NAMES[e.getValue()].trim()});
	}

	private void set(String tag, String level)
	{
		if (tag.isEmpty())
		{
			CommandCenter.alert(TR.get("Please enter a log tag."));
			return;
		}
		send(false, Collections.singletonMap(tag, Log.LEVELS_BY_NAME.get(level)));
	}

	private void send(boolean query, Map<String, Integer> levels)
	{
		MsgLogLevels msg = new MsgLogLevels();
		msg.query = query;
		msg.levels = levels;
		try
		{
			protocol.send(msg);
		}
		catch (IOException ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
}
