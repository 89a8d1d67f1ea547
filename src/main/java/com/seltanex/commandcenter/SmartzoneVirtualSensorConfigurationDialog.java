/*
 * Shows a dialog with one tab listing the virtual SmartZone data sources and buttons to create,
 * configure or deactivate them. setSources stores the latest MsgItsDataSources, sorts its
 * available sensors by name and refills the list on the Swing event thread. The list selection
 * enables the configure and deactivate buttons. Creating and configuring are handed to a single,
 * lazily built SmartzoneVirtualSensorCreationDialog that is kept in step with the same source
 * data. Deactivating sources or sensors asks for confirmation, then builds a MsgItsDataSources
 * control message with id lists, sends it through CommandCenter and logs any failure.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.gui.ThinVerticalStrut;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.smartzone.SmartZone;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Dialog for managing SmartZone virtual data sources. This requires the
 * ability to send control messages to the server.
 */
public class SmartzoneVirtualSensorConfigurationDialog {
	private static final String LOG_ID = "SmartZoneSensorConfigurationDialog"; 
	
	private JDialog dialog;
	private JTabbedPane tabs;
	
	/**
	 * Backing model of the visible source list; setSources rebuilds it with only the virtual
	 * sources.
	 */
	private final DefaultListModel<MsgItsDataSources.ItsSource> sourceListModel = new DefaultListModel<>();
	
	private final DefaultListModel<MsgItsDataSources.ItsSensor> sensorListModel = new DefaultListModel<>();

	private JList<MsgItsDataSources.ItsSource> sourceList;
	
	private final ArrayList<PowerUnit> sensorUnits = new ArrayList<>();

	private ArrayList<MsgItsDataSources.ItsSource> availableSources = new ArrayList<>();
	
	JButton newButton, deactivateButton, configureButton, deactivateSourceButton, configureSourceButton;
	private JScrollPane sensorListPane, sourceListPane;
	/**
	 * Last data received through setSources, passed on to the creation dialog; null until
	 * setSources is first called.
	 */
	private MsgItsDataSources sourceInfo;
	private DefaultListModel<MsgItsDataSources.ItsSensor> availableDopplerListModel;
	private DefaultListModel<MsgItsDataSources.ItsSensor> availableThermometerListModel;
	private DefaultListModel<MsgItsDataSources.ItsSensor> availableSideFireListModel;
	private DefaultListModel<MsgItsDataSources.ItsSensor> availableBluetoothListModel;
	HashMap<Component, Supplier<MsgItsDataSources.ItsSensor>> editUIGetters = new HashMap<>();
	HashMap<Component, Consumer<MsgItsDataSources.ItsSensor>> editUISetters = new HashMap<>();
	HashMap<Component, Runnable> editUIValidator = new HashMap<>();
	private JList<MsgItsDataSources.ItsSensor> sensorList;
	
	/**
	 * Creation dialog, built on first use by newSource or configureSource and reused after that;
	 * setSources also refreshes it once it exists.
	 */
	SmartzoneVirtualSensorCreationDialog manager;

	public SmartzoneVirtualSensorConfigurationDialog() {
		createGui();
	}

	/**
	 * Create the GUI.
	 */
	void createGui() {
		// Owned by the main frame; the fixed 1080 by 720 size is set before any content is added.
		dialog = new JDialog(CommandCenter.frame, TR.get("Sensor Configuration"));
		dialog.setSize(1080, 720);
		
		var mainPane = dialog.getContentPane();
		
		tabs = new JTabbedPane();
		mainPane.add(tabs);
		var panel = new JPanel(); // source tab
		tabs.add(TR.get("Sensor Data"), panel);
		createSourcePane(panel);
	}

	/**
	 * Raises the maximum size so the component can grow to at least w pixels wide while keeping
	 * its preferred height; for example a preferred width of 120 with w of 300 gives a maximum
	 * width of 300, while a preferred width of 400 stays 400.
	 */
	private void setWidth(JComponent c, int w) {
		var d = c.getPreferredSize();
		d.width = Math.max(d.width, w);
		c.setMaximumSize(d);
	}
	
	/**
	 * Create the data source pane, where virtual sources can be created, configured, and deactivated.
	 */
	private void createSourcePane(JPanel panel) {
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		
		sourceList = new JList<>(sourceListModel);
		JScrollPane sp = sourceListPane = new JScrollPane(sourceList);
		// Every selection change re-evaluates which buttons may be used.
		sourceList.addListSelectionListener(ev -> sourceSelectionChanged());
		panel.add(sp);
		
		Box bbox = Box.createVerticalBox();
		panel.add(bbox);
	
		bbox.add(new ThinVerticalStrut(30));
		
		AbstractButton button = newButton = new JButton(TR.get("New Data Source"));
		bbox.add(button);
		button.addActionListener(e -> newSource(e));
		button.setAlignmentX(.5f);
		// The large maximum size lets the vertical box stretch the button to the column width, so
		// the buttons line up at the same width.
		button.setMaximumSize(new Dimension(1000, 80));
		
		bbox.add(new ThinVerticalStrut(8));
		
		button = configureSourceButton = new JButton(TR.get("Configure Data Source"));
		bbox.add(button);
		button.addActionListener(e -> configureSource(e));
		button.setAlignmentX(.5f);
		button.setMaximumSize(new Dimension(1000, 80));
		// Starts disabled because nothing is selected yet; sourceSelectionChanged turns it on.
		button.setEnabled(false);
		
		bbox.add(new ThinVerticalStrut(8));

		button = deactivateSourceButton = new JButton(TR.get("Deactivate Data Source"));
		bbox.add(button);
		button.addActionListener(e -> deactivateSource(e));
		button.setAlignmentX(.5f);
		button.setMaximumSize(new Dimension(1000, 80));
		button.setEnabled(false);
		
		// Glue takes the spare height so Done sits at the bottom of the column.
		bbox.add(Box.createVerticalGlue());
		
		button = new JButton(TR.get("Done"));
		bbox.add(button);
		// Only hides the dialog, so show() brings back the same instance with its state.
		button.addActionListener(e -> dialog.setVisible(false));
		button.setAlignmentX(.5f);
		button.setMaximumSize(new Dimension(1000, 80));
}

	private void sourceSelectionChanged() {
		var sel = sourceList.getSelectedValue();
		// Both buttons follow whether any source is selected; with several selected they stay
		// enabled, and configureSource then rejects the selection.
		configureSourceButton.setEnabled(sel != null);
		deactivateSourceButton.setEnabled(sel != null);
		System.out.format("sourceSelectionChanged: sel != null == %b\n", sel != null);
	}

	private void newSource(ActionEvent e) {
		// The creation dialog gets the current source data before it is shown; that data is null
		// if setSources has not run yet.
		if(manager==null) {
			manager = new SmartzoneVirtualSensorCreationDialog();
		}
		manager.setSources(sourceInfo);
		manager.show();
	}

	/**
	 * Deactivate the currently selected sources.
	 */
	public void deactivateSource(ActionEvent e) {
		var selection = sourceList.getSelectedValuesList();
		
		if(selection.isEmpty()) {
			CommandCenter.alert(TR.get("You must select a source to deactivate."));
			
			return;
		}
		
		// For the organization with this name, an extra password prompt must be answered with the
		// expected text; a cancelled prompt returns null and also ends the action.
		if("Trade Show".equals(SmartZone.currentSolarNetOrganizationName)) {
			String pw = JOptionPane.showInputDialog("Please Input the Trade Show password:");
			if( !"TRADE_SHOW_PASSWORD".equals( pw ) ) 
				return;
		}
		
		// Anything but Yes, including closing the prompt, cancels without sending.
		if (JOptionPane.showConfirmDialog(CommandCenter.frame,
				TR.get("Deactivating a source will cause active SmartZone scenarios that depend on this source to stop functioning. Are you sure you wish to continue?"),
				TR.get("Deactivate SmartZone Source"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		deactivateSelectedSources(selection);
	}
	/**
	 * Deactivates only those given sources that are currently in the list, matched with equals;
	 * sources that are not in the list are ignored. An empty model, a null or empty argument, or
	 * no matches sends nothing. A match is added once for each equal pair, so duplicates on either
	 * side give duplicate ids in the message.
	 */
	public void deleteSourcesFromSourcesList(ArrayList<MsgItsDataSources.ItsSource> deleteSources){
		if(sourceListModel == null) return;
		if(sourceListModel.getSize() > 0) {
			if(deleteSources == null || deleteSources.isEmpty())return;
			var selection = new ArrayList<MsgItsDataSources.ItsSource>();
			int totalCount = sourceListModel.getSize();
			for(var s : deleteSources) {
				for(int i = 0; i < totalCount; i++) {
					var listSource = sourceListModel.getElementAt(i);
					if(s.equals(listSource)) {
						selection.add(listSource);
					}
				}
			}
			if(!selection.isEmpty())deactivateSelectedSources(selection);
		}
	}
	/**
	 * Sends one control message with query off, no sensors and the ids of the given sources in
	 * deactivateSourceList; an empty list is not checked for. A failed send, even an Error, is
	 * only logged, and the list model is not edited here.
	 */
	public void deactivateSelectedSources(List<MsgItsDataSources.ItsSource> selection) {
		var sel = new ArrayList<String>();
		for( var s : selection ) sel.add( s.id );
		
		var msg = new MsgItsDataSources();
		
		msg.query = false;
		msg.sensors = null;
		msg.deactivateSourceList = sel.toArray( new String[sel.size()] );

		
		try {
			CommandCenter.sendControlMessage(msg);
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, ex);
		}
	}
	

	/**
	 * Deactivate the currently selected sensors.
	 */
	public void deactivateSensor(ActionEvent e) {
		var selection = sensorList.getSelectedValuesList();
		
		if(selection.isEmpty()) {
			CommandCenter.alert(TR.get("You must select a sensor to deactivate."));
			
			return;
		}
		
		if("Trade Show".equals(SmartZone.currentSolarNetOrganizationName)) {
			String pw = JOptionPane.showInputDialog("Please Input the Trade Show password:");
			if( !"TRADE_SHOW_PASSWORD".equals( pw ) ) 
				return;
		}
		
		
		if (JOptionPane.showConfirmDialog(CommandCenter.frame,
				TR.get("Deactivating a sensor will remove the sensor and all associated sources from all scenarios. Active SmartZone scenarios that contain rules which use this sensor will no longer function. Are you sure you wish to continue?"),
				TR.get("Deactivate SmartZone Sensor"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;

		var msg = new MsgItsDataSources();
		
		msg.query = false;
		msg.sources = null;

		// Each sensor falls into one group by type: types 0 and 1 without an IP address are
		// native, and types 0 and 1 with one are external. Type 2 with a non-empty group ID is
		// external, and its provided sources are collected as well.
		var nativeSel = new ArrayList<String>();
		var publicIpSel = new ArrayList<String>();
		var deleteSources = new ArrayList<MsgItsDataSources.ItsSource>();
		for( var s : selection ) {
			if( (s.type == 0 || s.type == 1) && s.ipAddress == null ) {
				nativeSel.add( s.id );
			}
			else if((s.type == 0 || s.type == 1) && s.ipAddress != null ) {
				publicIpSel.add( s.id );
			}
			else if(s.type == 2 && s.groupID != null && !s.groupID.isEmpty()) {
				//add all provided sources to deleteSources and add the sensor id to publicIpSel
				if(s.sourcesProvided != null)deleteSources.addAll(s.sourcesProvided);
				publicIpSel.add( s.id );
				
			}else {
				// Any other sensor aborts the whole action before anything is sent; for example,
				// selecting a type 0 sensor and a type 3 sensor sends nothing.
				CommandCenter.alert("One or more of the selected sensors cannot be deactivated. Please try again.");
				return;
			}
		}
		// Sources provided by grouped sensors are deactivated first, in a separate message, and
		// only if they appear in the source list.
		if(deleteSources != null && deleteSources.size() > 0) {
			deleteSourcesFromSourcesList(deleteSources);
		}
		// Each removal list is set only when it has entries, so an empty group leaves that field
		// unset in the message.
		if( !nativeSel.isEmpty() ) {
			var remove_list = new ArrayList<String>();
			for( var s : nativeSel ) remove_list.add( s );
			msg.nativeSensorRemoveList = remove_list.toArray( new String[remove_list.size()] );
		}
		
		if( !publicIpSel.isEmpty() ) {
			var remove_list = new ArrayList<String>();
			for( var s : publicIpSel ) remove_list.add( s );
			msg.externalSensorRemoveList = remove_list.toArray( new String[remove_list.size()] );
		}
		
		try {
			CommandCenter.sendControlMessage(msg);
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, ex);
		}
	}

	/**
	 * Only a single selected source can be edited; zero or several selected sources show an alert
	 * instead.
	 */
	public void configureSource(ActionEvent e) {
		var selection = sourceList.getSelectedValuesList();
		if(selection.size()==0) {
			CommandCenter.alert(TR.get("Please select a source."));
			return;
		}else if(selection.size() > 1) {
			CommandCenter.alert(TR.get("Only one may be configured at a time."));
			return;
		}
		
		if(manager==null) {
			manager = new SmartzoneVirtualSensorCreationDialog();
		}
		// The dialog is shown first and then filled with the current data and the selected source.
		manager.show();
		manager.setSources(sourceInfo);
		manager.loadSource(selection.get(0));
		
	}

	/**
	 * Show the Sensor Configuration Dialog.
	 */
	public void show() {
		dialog.setVisible(true);
	}
	
	/**
	 * Update the internal list of Smart Zone Sensor Data and show the virtual
	 * sources in the source list.
	 * 
	 * @param itsSources
	 *            The new Smart Zone Sensor Data.
	 */
	public void setSources(MsgItsDataSources itsSources) {
		// Stored before sorting, so the data is kept even if the sort fails.
		sourceInfo = itsSources;
		
		try {
			// Sorts the available sensors by name in place; a null array or a null name throws,
			// which is logged, and the rest of the update continues.
			Arrays.sort(sourceInfo.sensorsAvailable, (a, b) -> a.name.compareTo( b.name ));
		} catch( Exception | Error ex ) {
			Log.error(LOG_ID, ex );
		}
		
		// The model is rebuilt on the event thread because it backs a live JList.
		SwingUtilities.invokeLater(()->{
			sourceListModel.clear();
			for (var i : itsSources.sources) {
				// Non-virtual sources stay in sourceInfo but are not listed, so they cannot be
				// selected here.
				if(!i.isVirtual())continue;
				sourceListModel.addElement(i);
			}
			sourceList.setModel(sourceListModel);
		});
		
		// The creation dialog, if it exists, is updated right away on the calling thread.
		if( manager != null ) manager.setSources( sourceInfo );
	}
}
