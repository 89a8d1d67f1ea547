/*
 * Shows a dialog that lists debug log descriptions from a MsgDebugLog and displays the text of a
 * log. handleLogs stores each non-empty description list in allListModel and rebuilds
 * filterListModel, which backs the visible JList, from the organization and user filters. It also
 * replaces the text on the second tab and shows the dialog. Selecting a list entry sends a
 * MsgGetDebugLogs carrying that entry's id. Choosing a timeframe sends one carrying a time window.
 * Every filter edit or Clear press rebuilds the filtered model from the full list.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.MsgDebugLog;
import com.seltanex.protocols.carrier.MsgGetDebugLogs;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SolarNetDebugLogViewer implements ActionListener, ListSelectionListener {
	
	JDialog dialog;
	private JComboBox<String> timeframeDropdown;
	private JTextArea         logs;
	private JTextField        organizationFilter;
	private JTextField        userFilter;
	private JButton           okButton;
	private JButton           clrUsrFilterButton;
	private JButton           clrOrgFilterButton;

	private static final int[] timeframeMultiplier = {1, 3, 7, 14, 30};

	private static final String LOG_ID = "DEBUG_LOG_VIEW";

	CommandCenter controlCenter;
	private JTabbedPane tabs;
	private JList<MsgDebugLog.LogDescription> list;
	private DefaultListModel<MsgDebugLog.LogDescription> filterListModel;
	/**
	 * allListModel keeps every description from the last non-empty list received; filterListModel
	 * holds the subset shown in the list.
	 */
	private DefaultListModel<MsgDebugLog.LogDescription> allListModel;
	
	public SolarNetDebugLogViewer(CommandCenter cc) {
		controlCenter = cc;
		createGUI();
	}

	private void createGUI() {
		
		// A null owner leaves the dialog independent of any parent window.
		dialog = new JDialog((Dialog) null, "Debug Log Viewer");
		
		Box contentPane = Box.createVerticalBox();
		dialog.setContentPane(contentPane);

		tabs = new JTabbedPane();
		contentPane.add(tabs);
		
		Box main_pane = Box.createVerticalBox();
		tabs.add(main_pane, "Log List");
		
		Container line = Box.createHorizontalBox();
		main_pane.add(line);

		line.add(new JLabel(TR.get("Organization:")));

		AbstractButton button = clrOrgFilterButton = new JButton(TR.get("Clear"));
		button.addActionListener(this);
		line.add(button);
		
		organizationFilter = new JTextField( "", 12 );
		line.add(organizationFilter);

		// Any insert, removal or attribute change in the field rebuilds the filtered list at once,
		// so matching follows each keystroke.
		organizationFilter.getDocument().addDocumentListener( new DocumentListener(){
			public void removeUpdate(DocumentEvent e)
			{
				filter();
			}
			
			public void insertUpdate(DocumentEvent e)
			{
				filter();
			}
			
			public void changedUpdate( DocumentEvent e )
			{
				filter();
			}} );

		line.add(new JLabel(TR.get("User:")));

		button = clrUsrFilterButton = new JButton(TR.get("Clear"));
		button.addActionListener(this);
		line.add(button);
		
		userFilter = new JTextField( "", 12 );
		line.add(userFilter);
		
		userFilter.getDocument().addDocumentListener( new DocumentListener(){
			public void removeUpdate(DocumentEvent e)
			{
				filter();
			}
			
			public void insertUpdate(DocumentEvent e)
			{
				filter();
			}
			
			public void changedUpdate( DocumentEvent e )
			{
				filter();
			}} );
		
		line.add(Box.createHorizontalGlue());
		
		timeframeDropdown = new JComboBox<>(new String[] { "Last 24 Hours", "Last 3 Days", "Last 7 Days", "Last 14 Days", "Last 30 Days" });
		timeframeDropdown.addActionListener(this);
		line.add(timeframeDropdown);

		allListModel = new DefaultListModel<>();
		filterListModel = new DefaultListModel<>();
		
		list = new JList<>(filterListModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(this);
		JScrollPane sp = new JScrollPane(list);
		// The very large preferred size makes this scroll pane claim the space left over in the
		// vertical box.
		sp.setPreferredSize(new Dimension(10000, 10000));
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		main_pane.add(sp);
		
		logs = new JTextArea();
		logs.setEditable(false);
		logs.setLineWrap(true);
		logs.setWrapStyleWord(true);
		logs.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createLineBorder( Color.BLACK ), BorderFactory.createEmptyBorder( 4, 8, 4, 8 ) ) );
		logs.setMargin(new Insets(4, 8, 4, 8));
		sp = new JScrollPane(logs);
		sp.setPreferredSize(new Dimension(10000, 10000));
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		tabs.add(sp, "Log Contents");
		
		Container p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		contentPane.add(p);
		
		p.add(Box.createHorizontalGlue());

		button = okButton = new JButton(TR.get("Done"));
		button.addActionListener(this);
		p.add(button);

		dialog.setSize(1000, 800);
	}
	
	public void handleLogs(MsgDebugLog msg) {
		// A null log keeps the previous text, and a null or empty list keeps the previous list, so
		// a reply with only log text leaves the list untouched.
		if (msg.log != null) {
			logs.setText(msg.log);
		}
		
		if (msg.list != null && !msg.list.isEmpty()) {
			allListModel.clear();
			// Stored in reverse: a list [A, B, C] becomes [C, B, A], and filter reads backwards
			// again, so the visible list keeps the message's order.
			for (int i = msg.list.size() - 1; i >= 0; i--) {
				allListModel.addElement(msg.list.get(i));
			}
			filter();
		}
		
		// The dialog is shown on every call, even if it is already open.
		dialog.setVisible(true);
	}
	
	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		
		if (source == timeframeDropdown) {
			int index = timeframeDropdown.getSelectedIndex();
			long multiplier = timeframeMultiplier[index];
			
			MsgGetDebugLogs msg = new MsgGetDebugLogs();
			// The 24l literal forces long arithmetic: 30 days is 2,592,000,000 ms, above the int
			// maximum of 2,147,483,647. For index 2 the window is 86,400,000 × 7 = 604,800,000 ms.
			msg.window = 24l * 60 * 60 * 1000 * multiplier;
			
			// A failed send is only logged; the list and text are left as they were.
			try {
				Log.info(LOG_ID, "Requesting logs with window "+msg.window);
				CommandCenter.carrierControlProtocol.send(msg);
			} catch (Exception ex) {
				Log.warn(LOG_ID, ex);
			}
		}
		
		if (source == clrOrgFilterButton) {
			organizationFilter.setText("");
			filter();
		}
		
		if (source == clrUsrFilterButton) {
			userFilter.setText("");
			filter();
		}
		
		if (source == okButton) {
			dialog.setVisible(false);
		}
		
	}

	@Override
	public void valueChanged(ListSelectionEvent ev) {
		// Events fired while the selection is still moving are skipped, so one request goes out
		// per final selection.
		if (!ev.getValueIsAdjusting()) {
			try {
				MsgDebugLog.LogDescription desc = list.getSelectedValue();
				// Null when nothing is selected; no request is sent then.
				if (desc != null) {
					MsgGetDebugLogs msg = new MsgGetDebugLogs();
					msg.logID = desc.id;
					CommandCenter.carrierControlProtocol.send(msg);
					Log.info(LOG_ID, "Requesting log "+msg.logID);
				}
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}	
		}
	}
	
	private void filter() {
		// An empty field becomes null, meaning no constraint on that field.
		String username = "".equals(userFilter.getText()) ? null : userFilter.getText();
		String organization = "".equals(organizationFilter.getText()) ? null : organizationFilter.getText();
		
		synchronized (filterListModel) {
			filterListModel.clear();
			
			// Walking from the end restores the order the message supplied (see handleLogs).
			for (int i = allListModel.size() - 1; i >= 0; i--) {
				MsgDebugLog.LogDescription logDescription = allListModel.get(i);
				
				// A description is kept only when each non-empty filter is a case-sensitive
				// substring of its username or organization.
				if ((username == null || (username != null && logDescription.username.contains(username)))
						&& (organization == null || (organization != null && logDescription.organization.contains(organization)))) {
					filterListModel.addElement(logDescription);
				}
			}
		}
	}
}
