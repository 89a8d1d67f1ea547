/*
 * Requests Solar Net log entries for a chosen time window and shows the latest reply as filtered
 * text, newest first, with CSV export. viewLogs stores the CommandCenter and sends the first
 * MsgGetLogs, so it must run before a timeframe change; actionPerformed sends through that stored
 * controlCenter, and until it is set, a failed send is only logged. setLogs replaces the shared
 * logs list, fills in account and unit names, and calls filter to render the text. getLogEntries
 * applies the same unit, user and tag rules to a copy for getData, which builds the CSV rows.
 * Closing the dialog disposes it, and windowClosed then clears logs.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgGetLogs;
import com.seltanex.protocols.solarnetcontrol.MsgLogs;
import com.seltanex.solarnet.LogEntry;
import com.seltanex.util.CsvExporter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SolarNetLogDialog implements ActionListener, WindowListener
{	
	private JDialog           dialog;
	private JButton           okButton;
	private JTextArea         logView;
	private String helpText = TR.get("");
	private JComboBox<String> timeframeDropdown;
	private CommandCenter     controlCenter;
	private JTextField        unitFilter;
	private JButton           saveButton;
	private JTextField userFilter;
	private JButton clearButton;
	
	private static final long[] TIMEFRAME_MULTIPLIER = {1, 3, 7, 14, 30, 60, 90};
	
	private static final String LOG_ID = "LOG_VIEW";
	
	/**
	 * Holds the entries from the latest MsgLogs; setLogs, filter and getLogEntries each lock on it
	 * while they read or replace it.
	 */
	private final ArrayList<LogEntry> logs = new ArrayList<>();
	private JComboBox<String> tagSelector;
	
	/**
	 * TAGS are the labels and TAG_VALUES the tag strings, paired by index; the null for "All"
	 * disables tag filtering.
	 */
	private static final String[] TAGS = {"All", "Administration", "Message Display", "Scheduling", "Unit Configuration", "Organization Library", "Unit-Generated Logs"};
	private static final String[] TAG_VALUES = {null, "admin", "message", "schedule", "config", "library", "unit"};

	SolarNetLogDialog(JFrame parent)
	{
		createGui(parent);
	}

	private void createGui(JFrame parent)
	{
		dialog = new JDialog(parent, TR.get("Solar Net Logs"), false);
		// Disposing on close fires windowClosed, which empties logs.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);

		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		
		Container line = Box.createHorizontalBox();
		contentPane.add(line);
		
		line.add(new JLabel(TR.get("Unit:")));
		unitFilter = new JTextField("");
		line.add(unitFilter);
		unitFilter.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent arg0) {
				filter();
			}

			@Override
			public void insertUpdate(DocumentEvent arg0) {
				filter();
			}

			@Override
			public void changedUpdate(DocumentEvent arg0) {
				filter();
			}
			
		});
		
		line.add(new JLabel(TR.get("User:")));
		userFilter = new JTextField();
		line.add(userFilter);
		userFilter.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				filter();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				filter();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				filter();
			}
			
		});
		
		line.add(new JLabel(TR.get("Type:")));
		tagSelector = new JComboBox<>(TAGS);
		line.add(tagSelector);
		tagSelector.addActionListener(this);

		clearButton = new JButton(TR.get("Clear"));
		clearButton.addActionListener(this);
		line.add(clearButton);
		
		line.add(Box.createHorizontalGlue());
		// The strut keeps at least 128 pixels between the filter controls and the timeframe
		// dropdown.
		line.add(Box.createHorizontalStrut(128));

		timeframeDropdown = new JComboBox<>(new String[] { "Last 24 Hours", "Last 3 Days", "Last 7 Days", "Last 14 Days", "Last 30 Days", "Last 60 Days", "Last 90 Days" });
		timeframeDropdown.addActionListener(this);
		line.add(timeframeDropdown);


		logView = new JTextArea(helpText);
		logView.setEditable(false);
		logView.setLineWrap(true);
		logView.setWrapStyleWord(true);
		logView.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createLineBorder( Color.BLACK ), BorderFactory.createEmptyBorder( 4, 8, 4, 8 ) ) );
		logView.setMargin(new Insets(4, 8, 4, 8));
		JScrollPane sp = new JScrollPane(logView);
		sp.setPreferredSize(new Dimension(10000, 10000));
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		contentPane.add(sp);

		Container p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		contentPane.add(p);

		saveButton = new JButton(TR.get("Save"));
		saveButton.addActionListener(this);
		p.add(saveButton);

		p.add(Box.createHorizontalGlue());

		okButton = new JButton(TR.get("OK"));
		okButton.addActionListener(this);
		p.add(okButton);
		
		dialog.setSize( 1000, 600 );
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		
		// Returning here stops every other branch from running after the dialog is disposed.
		if (source == okButton) {
			dialog.dispose();
			return;
		}
		
		if (source == timeframeDropdown) {
			int index = timeframeDropdown.getSelectedIndex();
			long multiplier = TIMEFRAME_MULTIPLIER[index];
			
			MsgGetLogs msg = new MsgGetLogs();
			// The window is in milliseconds, and long arithmetic is needed: "Last 90 Days" gives
			// 86,400,000 × 90 = 7,776,000,000 ms, beyond the int range.
			msg.window = 24l * 60 * 60 * 1000 * multiplier;
			
			try {
				Log.info(LOG_ID, "Requesting logs starting at "+msg.window);
				controlCenter.solarnetControlProtocol.sendMessage(msg);
				// The placeholder is set only after a successful send. It stays until setLogs
				// calls filter and replaces it.
				logView.setText("Fetching logs...");
				logView.repaint();
			} catch (Exception ex) {
				Log.warn(LOG_ID, ex);
			}
		}

		if(source == clearButton) {
			unitFilter.setText("");
			userFilter.setText("");
			tagSelector.setSelectedIndex(0);

			// Resetting the fields and combo box may already trigger filtering through their
			// listeners. This call still rebuilds the view when nothing actually changed.
			filter();
		}

		
		if (source == tagSelector) {
			filter();
		}
		
		if (source == saveButton) {	
			CsvExporter exporter = new CsvExporter();
			// The save folder starts at the last stored path, or the working directory if none is
			// stored.
			ExportDataDialog dataDialog = new ExportDataDialog(dialog, exporter, "Organization Debug Logs", 
					CommandCenter.preferences.get("SolarNet Log Save Path", "."));
			int retVal = dataDialog.getValue();
			// Only a dialog value of 1 goes on to the export; any other value does nothing.
			if (retVal == 1) {
				File file = dataDialog.getFile();
				// The chosen file's parent folder is stored so the next export starts there.
				CommandCenter.preferences.put("SolarNet Log Save Path", file.getParent());
				try {
					exporter.export(dataDialog.getFile(), getData());
					int result = JOptionPane.showConfirmDialog(dialog, "Successfully exported debug log data to " + file.getAbsolutePath(), "Organization Debug Logs", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
					// The file is opened only when the user clicks OK on the confirmation and the
					// export dialog asked for the file to be opened.
					if (result == JOptionPane.OK_OPTION && dataDialog.shouldOpenFile()) {
						Desktop.getDesktop().open(file);
					}
				} catch(IOException e) {
					Log.error(LOG_ID, e);
					CommandCenter.alert(TR.get("Error exporting debug log data: " + e.getLocalizedMessage()));
				}
			}
		}
	}
	
	private void filter() {
		logView.setText("");
		
		StringBuilder s = new StringBuilder();
		
		// Empty text fields become null, meaning no constraint; the tag comes from TAG_VALUES at
		// the selected index.
		String user = "".equals(userFilter.getText()) ? null : userFilter.getText();
		String unit = "".equals(unitFilter.getText()) ? null : unitFilter.getText();
		String tag = TAG_VALUES[tagSelector.getSelectedIndex()];
	
		synchronized(logs) {
			// Sorts newest first, then keeps an entry only if the user is a substring of its
			// account name and the unit is a substring of its unit id. The tag must equal its tag
			// exactly. An entry with no account or unit data is dropped whenever that filter is
			// set.
			logs.stream().sorted((first, second) -> {return Long.compare(second.date, first.date);})
				.filter(l -> (user == null || l.accountName != null && l.accountName.contains(user)))
				.filter(l -> (unit == null || l.unitData != null && l.unitData.id.contains(unit)))
				.filter(l -> (tag == null || tag.equals(l.tag)))
				.forEachOrdered(l -> s.append(l.toString()).append('\n'));
		}

		// The text is built in full and set once, not appended entry by entry.
		logView.setText(s.toString());
		logView.repaint();
	}

	public void setLogs(MsgLogs msg) {	
		synchronized (logs) {
			Log.info(LOG_ID, "Received %d logs", msg.log.size());
			
			logs.clear();
			
			HashMap<String, String> map = new HashMap<>();
			
			// fillInNames receives a copy of the account map.
			msg.accounts.keySet().forEach(key -> {map.put(key, msg.accounts.get(key));});
			HashMap<String, UnitData> unitMap = new HashMap<>();
			
			// Only units found in the current assets get an entry in unitMap; other unit ids get
			// no unit data from it.
			Map<String, PowerUnit> assets = CommandCenter.getAssets();
			
			msg.log.forEach(log -> {
				if(log.unit != null && assets.containsKey(log.unit)) {
					unitMap.put(log.unit, assets.get(log.unit).unitData);
				}
			});
			
			msg.log.forEach(log -> {
				log.fillInNames(map, unitMap);
				logs.add(log);
			});
		}

		// Called after the lock is released; filter takes the lock itself.
		filter();
	}
	
	
	void viewLogs(CommandCenter cc) {
		this.controlCenter = cc;
		
		// Uses the dropdown's current choice, so reopening keeps the window last selected.
		int index = timeframeDropdown.getSelectedIndex();
		long multiplier = TIMEFRAME_MULTIPLIER[index];
		
		MsgGetLogs msg = new MsgGetLogs();
		msg.window = 24l * 60 * 60 * 1000 * multiplier;
		
		try {
			Log.info(LOG_ID, "Requesting logs starting at "+msg.window);
			logView.setText("Fetching logs...");
			logView.repaint();
			
			controlCenter.solarnetControlProtocol.sendMessage(msg);
		} catch (Exception ex) {
			Log.error(LOG_ID, ex);
		}				
		
		// The dialog is shown even if the send failed.
		dialog.setVisible(true);
	}
	
	private String[][] getData() {
		List<LogEntry> entries = getLogEntries();
		
		// row, col
		String[][] data = new String[entries.size() + 1][9];
		
		int row = 0;
		int col = 0;
		
		//header row
		data[row][col++] = "date";
		data[row][col++] = "tag";
		data[row][col++] = "unit_type";
		data[row][col++] = "unit_name";
		data[row][col++] = "serial_number";
		data[row][col++] = "controller_id";
		data[row][col++] = "ip_address";
		data[row][col++] = "username";
		data[row][col] = "log";
		
		row = 1;
		
		for (LogEntry entry: entries) {
			col = 0;
			
			// The time is converted to the system default zone and written as ISO-8601 local
			// date-time text without an offset.
			data[row][col++] = LocalDateTime.ofInstant(Instant.ofEpochMilli(entry.date), ZoneId.systemDefault()).toString();
			data[row][col++] = entry.tag != null ? entry.tag : "";
			
			// Without unit data, five empty cells keep the username and log columns in the same
			// positions.
			if(entry.unitData != null) {
				data[row][col++] = getAssetType(entry.unitData.assetType);
				data[row][col++] = entry.unitData.id;
				data[row][col++] = getFactorySerialNumber(entry.unitData.factorySerialNumber, entry.unitData.solarcommID);
				data[row][col++] = entry.unitData.solarcommID;
				data[row][col++] = entry.unitData.connectionAddress;
			}
			else {
				data[row][col++] = "";
				data[row][col++] = "";
				data[row][col++] = "";
				data[row][col++] = "";
				data[row][col++] = "";
			}
			
			if(entry.accountName != null) {
				data[row][col++] = entry.accountName;
			}
			else {
				data[row][col++] = "";
			}
			
			data[row][col] = entry.message != null ? entry.message : "";
			
			row++;
		}
		
		return data;
	}
	
	private List<LogEntry> getLogEntries() {
		List<LogEntry> entries;
		
		synchronized(logs) {
			entries = new ArrayList<>(logs);
		}
		
		String user = "".equals(userFilter.getText()) ? null : userFilter.getText();
		String unit = "".equals(unitFilter.getText()) ? null : unitFilter.getText();
		String tag = TAG_VALUES[tagSelector.getSelectedIndex()];
		
		// Each removeIf drops the entries that filter's predicates reject, so the export matches
		// the displayed text.
		entries.removeIf(l -> (user != null && (l.accountName == null || !l.accountName.contains(user))));
		entries.removeIf(l -> (unit != null && (l.unitData == null || !l.unitData.id.contains(unit))));
		entries.removeIf(l -> (tag != null && !tag.equals(l.tag)));
		
		// Newest first, as in filter.
		entries.sort((first, second) -> {return Long.compare(second.date, first.date);});
		
		return entries;
	}
	
	/**
	 * Codes 0 to 6 map to labels; any other code gives an empty string.
	 */
	private String getAssetType(int type) {
		switch(type) {
		case 0: return "Message Board";
		case 1: return "Permanent Message Board";
		case 2: return "Arrow Board";
		case 3: return "Solar Trak Unit";
		case 4: return "Traffic Camera";
		case 5: return "Solar Comm";
		case 6: return "Solar Comm Sensor";
		}
		
		return "";
	}
	
	private String getFactorySerialNumber(String factorySerialNumber, String solarCommID) {
		// Falls back to the controller id only when the serial is null or empty and the id is
		// non-empty; otherwise the serial is returned as it is, even if null.
		if((factorySerialNumber == null || factorySerialNumber.isEmpty()) && solarCommID != null && !solarCommID.isEmpty())
			return solarCommID;
		
		return factorySerialNumber;
	}
	
	@Override
	public void windowActivated(WindowEvent ev) { } 		
	
	@Override
	public void windowClosed(WindowEvent ev) {
		logs.clear();
	}
	
	@Override
	public void windowClosing(WindowEvent ev) { } 		
	
	@Override
	public void windowDeactivated(WindowEvent ev) { }
	
	@Override
	public void windowDeiconified(WindowEvent ev) { } 	
	
	@Override
	public void windowIconified(WindowEvent ev) { }
	
	@Override
	public void windowOpened(WindowEvent ev) { }
}
