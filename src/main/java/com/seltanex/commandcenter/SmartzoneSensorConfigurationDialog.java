/*
 * Builds and runs a two-tab Swing dialog for managing traffic data: one tab lists active data
 * sources and the other lists active sensors, with a card that adds new sensors of several kinds.
 * setSources fills every list model from the latest data-sources message and stores it in
 * sourceInfo, which later steps read. Each new-sensor editor panel registers three lambdas, keyed
 * by that panel, that build a sensor, load one into the widgets, and enable or disable the shared
 * Save button. Saving, adding, and deactivating each build a MsgItsDataSources and hand it to
 * CommandCenter.sendControlMessage. Send errors are only logged, and the lists change only when
 * the next setSources call arrives.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.ListDialog;
import com.seltanex.gui.MultiListDialog;
import com.seltanex.gui.MultiListDialog.Choice;
import com.seltanex.gui.TR;
import com.seltanex.gui.ThinVerticalStrut;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSensor;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.smartzone.SmartZone;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * One instance owns one JDialog, built once in the constructor; show only makes it visible again,
 * so widget contents persist between openings.
 */
public class SmartzoneSensorConfigurationDialog
{
	private static final String LOG_ID = "SmartZoneSensorConfigurationDialog";
	private JDialog dialog;
	private JTabbedPane tabs;
	
	/**
	 * Active sources and active sensors shown in the two main tabs; setSources refills both on the
	 * event thread.
	 */
	private final	DefaultListModel<ItsSource>	sourceListModel = new DefaultListModel<>();
	private final	DefaultListModel<ItsSensor>	sensorListModel = new DefaultListModel<>();
	
	private JList<ItsSource>			sourceList;
	private JList<ItsSensor>			sensorList;
	
	/**
	 * Units already submitted by the old_ unit pickers; these methods check it so that the same
	 * unit is not sent twice.
	 */
	private final ArrayList<PowerUnit> sensorUnits = new ArrayList<PowerUnit>();
	
	JButton newButton;
	JButton deactivateButton;
	JButton configureButton;
	JButton deactivateSourceButton;
	JButton configureSourceButton;
	private JScrollPane sensorListPane;
	private JScrollPane sourceListPane;
	/**
	 * Latest message passed to setSources. newSource and the editor setters read it without a null
	 * check, so setSources must run before they do.
	 */
	private MsgItsDataSources sourceInfo;
	/**
	 * The available-sensor models are created inside the createNew...UI builders during
	 * construction; setSources clears and refills them, so it relies on the constructor having
	 * run.
	 */
	private DefaultListModel<ItsSensor> availableDopplerListModel;
	private DefaultListModel<ItsSensor> availableThermometerListModel;
	private DefaultListModel<ItsSensor> availableSideFireListModel;
	private DefaultListModel<ItsSensor> availableBluetoothListModel;
	
	private JButton saveSensorButton;
	
	public SmartzoneSensorConfigurationDialog()
	{
		createGui();
	}
	
	
	/**
	 * The source tab is built before the sensor tab, so the shared newButton field ends up holding
	 * the sensor tab's New Sensor button.
	 */
	void createGui()
	{
		dialog = new JDialog(CommandCenter.frame, TR.get("Sensor Configuration"));
		dialog.setSize(1080, 720);
		final Container mainPane = dialog.getContentPane();
		
		tabs = new JTabbedPane();
		mainPane.add(tabs);
		
		JPanel panel = new JPanel();
		tabs.add(TR.get("Sensor Data"), panel);
		createSourcePane(panel);
		
		panel = new JPanel();
		tabs.add(TR.get("Sensors"), panel);
		createSensorPane(panel);
	}
	
	
	/**
	 * The panel uses a CardLayout with a "List" card (active sensors plus buttons) and a "New"
	 * card (per-kind editor tabs plus Save and Cancel); buttons switch cards by name.
	 */
	private void createSensorPane(JPanel mainPanel)
	{
		final CardLayout mainLayout = new CardLayout();
		mainPanel.setLayout(mainLayout);
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		mainPanel.add(panel, "List");
		
		JScrollPane sp;
		// Selection changes only toggle the Configure and Deactivate buttons. The list allows
		// multiple selection, which deactivateSensor relies on.
		sensorList = new JList(sensorListModel);
		sp = sensorListPane = new JScrollPane(sensorList);
		sensorList.addListSelectionListener(ev->sensorSelectionChanged());
		panel.add(sp);
		
		Box bbox = Box.createVerticalBox();
		panel.add(bbox);
		
		bbox.add(new ThinVerticalStrut(30));
		
		AbstractButton button = newButton = new JButton(TR.get("New Sensor"));
		bbox.add(button);
		// This only switches cards; it does not clear the editors, so values typed during an
		// earlier visit are still there.
		button.addActionListener(e->mainLayout.show(mainPanel, "New"));
		button.setAlignmentX(0.5f);
		button.setMaximumSize(new Dimension(1000, 80));
		
		bbox.add(new ThinVerticalStrut(8));
		
		button = configureButton = new JButton(TR.get("Configure Sensor"));
		bbox.add(button);
		button.addActionListener(e->configureSensor(e));
		button.setAlignmentX(0.5f);
		button.setMaximumSize(new Dimension(1000, 80));
		button.setEnabled(false);

		bbox.add(new ThinVerticalStrut(8));
		
		button =  deactivateButton = new JButton(TR.get("Deactivate Sensor"));
		bbox.add(button);
		button.addActionListener(e->deactivateSensor(e));
		button.setAlignmentX(0.5f);
		button.setMaximumSize(new Dimension(1000, 80));
		button.setEnabled(false);
		
		bbox.add(Box.createVerticalGlue());
		
		button = new JButton(TR.get("Done"));
		bbox.add(button);
		button.addActionListener(e->dialog.setVisible(false));
		button.setAlignmentX(0.5f);
		button.setMaximumSize(new Dimension(1000, 80));
		
		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		mainPanel.add(panel, "New");
		Box info = Box.createVerticalBox();
		panel.add(info);

		// This local tab pane shadows the field of the same name. Its tab order is what saveSensor
		// uses to find the matching getter through getSelectedComponent.
		final JTabbedPane tabs = new JTabbedPane();
		panel.add(tabs);

		tabs.add(createNewDopplerSensorUI(), "Doppler Radar");
		tabs.add(createNewSideFireSensorUI(), "Side-Fire Radar");
		tabs.add(createNewBluetoothSensorUI(), "Bluetooth Sniffer");
		tabs.add(createNewTemperatureSensorUI(), "Environmental Sensors");

		bbox = Box.createVerticalBox();
		panel.add(bbox);
		
		bbox.add(new ThinVerticalStrut(30));
		
		button = saveSensorButton = new JButton(TR.get("Save Sensor"));
		saveSensorButton.setEnabled(false);
		bbox.add(button);
		// Save is enabled only by the validators and list listeners. saveSensor still checks the
		// built sensor, because some getters return null.
		button.addActionListener(e->saveSensor(tabs, mainPanel, mainLayout));
		button.setAlignmentX(0.5f);
		button.setMaximumSize(new Dimension(1000, 80));

		// Each time the kind tab changes, that tab's validator runs again so that Save matches the
		// newly shown editor. The cast works because every builder returns a JPanel.
		tabs.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				final JTabbedPane selectedTab = (JTabbedPane)e.getSource();
				final JPanel selectedPanel = (JPanel)tabs.getComponentAt(selectedTab.getSelectedIndex());
				
				validateEditor(selectedPanel);
			}
		});
		bbox.add(Box.createVerticalGlue());
		
		button = new JButton(TR.get("Cancel"));
		bbox.add(button);
		button.addActionListener(e->mainLayout.show(mainPanel, "List"));
		button.setAlignmentX(0.5f);
		button.setMaximumSize(new Dimension(1000, 80));
	}

	/**
	 * Looks up the selected tab's getter, builds the sensor, sends it, and returns to the list
	 * card. A null sensor means the getter found a blank or invalid field, so nothing is sent. A
	 * NumberFormatException from the simulated-coordinates getter is not caught here.
	 */
	private void saveSensor(JTabbedPane tabs, JPanel mainPanel, CardLayout mainLayout) {
		ItsSensor s = editUIGetters.get(tabs.getSelectedComponent()).get();
		if (s == null) {
			CommandCenter.alert("Some of the detailed entered are either invalid or left blank when required.");
			return;
		}
		// The new sensor appears in the lists only when the next setSources message arrives.
		// Sending does not update the models directly.
		saveSmartzoneSensor(s);
		mainLayout.show(mainPanel, "List");
		// SMATS groups get their sources later, so tell the user they are still being processed
		if (s.type == 2 && s.name.contains("SMATS-group")) {
			CommandCenter.info("We are quering the SMATS servers.\nThe new sensor and the realted data-sources will be available within the next 5 minutes.\nNOTE: the higher the number of sensors, the longer it will take to query the server and process the data.");
		}
	}

	/**
	 * Offers active units, sorted by name without regard to case, and registers the chosen one as
	 * a sensor. A cancelled pick (null) or a unit already in sensorUnits sends nothing.
	 */
	private void old_newSensor(ActionEvent e)
	{
		Map<String, PowerUnit> assets = CommandCenter.getAssets();
		
		ArrayList<PowerUnit> active = new ArrayList<>();
		
		for (PowerUnit u : assets.values()) {
			if (u.isActive()) {
				active.add(u);
			}
		}
		Collections.sort(active, (a, b)->a.getUnitName().compareToIgnoreCase(b.getUnitName()));
		
		ListDialog<PowerUnit> dialog = new ListDialog<PowerUnit>();
		
		PowerUnit selection = dialog.getSelection("Please choose a unit to activate as a sensor", "Select",
						active.toArray(PowerUnit.NULL_ARRAY),
						null);
		
		if (selection != null && sensorUnits.contains(selection) == false)
		{
			sensorUnits.add(selection);
			configureUnitAsSmartzoneSensor(selection);
		}
	}
	
	/**
	 * Three parallel maps keyed by each editor panel: build a sensor from the widgets, load a
	 * sensor into the widgets, and re-check whether Save may be enabled. The environmental panel
	 * registers no setter.
	 */
	HashMap<Component, Supplier<ItsSensor>> editUIGetters = new HashMap<>();
	HashMap<Component, Consumer<ItsSensor>> editUISetters = new HashMap<>();
	HashMap<Component, Runnable> editUIValidator = new HashMap<>();
	
	/**
	 * Throws NullPointerException if the component has no registered validator; every editor panel
	 * registers one.
	 */
	private void validateEditor(Component c)
	{
		editUIValidator.get(c).run();
	}
	
	/**
	 * Lets BoxLayout stretch the widget across the row while keeping its preferred height, because
	 * the maximum size takes the preferred height.
	 */
	private void rationalize(JComponent c)
	{
		setWidth(c, 10000);
	}
	
	/**
	 * Example: a preferred size of 120x24 with w=10000 gives a maximum of 10000x24. A preferred
	 * width above w is kept.
	 */
	private void setWidth(JComponent c, int w)
	{
		Dimension d = c.getPreferredSize();
		d.width = Math.max(d.width, w);
		c.setMaximumSize(d); 
	}

	/**
	 * The Doppler editor. Combo index 0 shows a list of discovered sensors, index 1 a public-IP
	 * form, and index 2, when shown, a simulated-sensor form. Card names are the combo indexes as
	 * strings, which is how the first listener switches cards.
	 */
	private JComponent createNewDopplerSensorUI()
	{
		JPanel panel = new JPanel();
		panel.setName("DopplerSensor Panel");
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		CardLayout cards = new CardLayout();
		JPanel cardPanel = new JPanel(cards);
		cardPanel.setBorder(BorderFactory.createEmptyBorder(4, 16, 16, 16));

		Box line = Box.createHorizontalBox();
		panel.add(line);
		line.add(Box.createHorizontalGlue());
		line.add(new JLabel(TR.get("Connection Type:")));
		
		String[] connectionTypes = {"SolarTech", "Public IP"};
		// The third connection type is offered only when App.hasThePower is set. The getter and
		// validator still branch on index 2 either way.
		if( App.hasThePower )
			connectionTypes = new String[]{"SolarTech", "Public IP", "Simulated"};
		
		
		JComboBox<String> combo = new JComboBox<>(connectionTypes);
		rationalize(combo);
		line.add(combo);
		line.add(Box.createHorizontalGlue());
		
		combo.addActionListener(e->cards.show(cardPanel, Integer.toString(combo.getSelectedIndex())));
		// Both listeners fire on each combo change: the card switches first, then Save is
		// re-checked for the newly chosen connection type.
		combo.addActionListener(e->validateEditor(panel));
		
		panel.add(cardPanel);
		
		Box solartech = Box.createVerticalBox();
		cardPanel.add(solartech, "0");
		
		availableDopplerListModel = new DefaultListModel<>();
		JList<ItsSensor> list = new JList<>(availableDopplerListModel);
		// Enables Save directly on list selection, without going through the validator.
		list.addListSelectionListener(e->saveSensorButton.setEnabled(list.getSelectedIndex() != -1));
		JScrollPane sp = new JScrollPane(list);
		solartech.add(sp);
		
		Box public_ip = Box.createVerticalBox();
		cardPanel.add(public_ip, "1");
		
		line = Box.createHorizontalBox();
		public_ip.add(line);
		line.add(new JLabel(TR.get("Description:") + " "));
		JTextField description;
		description = new JTextField();
		rationalize(description);
		line.add(description);
		description.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
		
		line = Box.createHorizontalBox();
		public_ip.add(line);
		line.add(new JLabel(TR.get("Make/Model:") + " "));
		
		String[] makes = {"Decataur / SI-3", "Houston Radar / DR-500" };
		JComboBox<String> makeAndModel = new JComboBox<>(makes);
		rationalize(makeAndModel);
		line.add(makeAndModel);
		
		line = Box.createHorizontalBox();
		public_ip.add(line);
		line.add(new JLabel(TR.get("IP Address:") + " "));
		JTextField addr;
		addr = new JTextField();
		rationalize(addr);
		line.add(addr);
		addr.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
		
		line = Box.createHorizontalBox();
		public_ip.add(line);
		line.add(new JLabel(TR.get("Port:") + " "));
		JTextField port;
		port = new JTextField("");
		rationalize(port);
		line.add(port);
		port.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
		
		public_ip.add(Box.createVerticalGlue());
		
		
		// Simulated Sensor Widgets
		Box simulated = Box.createVerticalBox();
		cardPanel.add(simulated, "2");

		line = Box.createHorizontalBox();
		simulated.add(line);
		line.add(new JLabel(TR.get("Sensor Name:") + " "));
		JTextField sim_name;
		sim_name = new JTextField();
		rationalize(sim_name);
		line.add(sim_name);
		sim_name.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
		
		line = Box.createHorizontalBox();
		simulated.add(line);
		line.add(new JLabel(TR.get("Simulated Latitude:") + " "));
		// The simulated coordinate fields have no validating listener, so clearing them keeps Save
		// enabled. Non-numeric text only fails when the getter parses it.
		JTextField sim_lat = new JTextField("40.55457473740714");
		line.add(sim_lat);
		rationalize(sim_lat);
		
		line = Box.createHorizontalBox();
		simulated.add(line);
		line.add(new JLabel(TR.get("Simulated Longitude:") + " "));
		JTextField sim_lon = new JTextField("-75.60626225206212");
		line.add(sim_lon);
		rationalize(sim_lon);
		
		// At the time the "Save" button is pressed, the dialog box will call this location
		// to populate the sensor
		editUIGetters.put(panel, ()-> {
			// Index 0 returns the chosen discovered sensor object itself, or null if none is
			// selected; indexes 1 and 2 build a new ItsSensor.
			if (combo.getSelectedIndex() == 0) {
				return list.getSelectedValue();
			} else if (combo.getSelectedIndex() == 1) {
				ItsSensor s = new ItsSensor();
				s.type = 0;
				// A make index other than 0 or 1 would leave make and model null; the combo has
				// exactly two entries.
				if (makeAndModel.getSelectedIndex() == 0) {
					s.make = "Decataur";
					s.model = "SI-3";
				}
				if (makeAndModel.getSelectedIndex() == 1) {
					s.make = "Houston Radar";
					s.model = "DR-500";
				}
				s.ipAddress = addr.getText();
				s.port = port.getText();
				s.name = s.make + " doppler [" + s.ipAddress + "]";
				s.description = description.getText();
				return s;
			} else { // this is the third simulated sensor widget
				ItsSensor s = new ItsSensor();
				s.type = 5;
				s.name = sim_name.getText();
				// Double.parseDouble throws NumberFormatException on non-numeric text, and the
				// exception propagates out of saveSensor.
				s.longitude = Double.parseDouble(sim_lon.getText());
				s.latitude = Double.parseDouble(sim_lat.getText());
				return s;
			}
		});
		
		// Loads an existing sensor into the editor widgets
		editUISetters.put(panel, (s)->{
			// A sensor counts as discovered if it equals any entry in sourceInfo.sensorsAvailable.
			// This decides whether to select it in the list or fill the text fields.
			boolean solartech_sensor = false;
			for(ItsSensor ssr : sourceInfo.sensorsAvailable) {
				if( ssr.equals(s) ) {
					solartech_sensor = true;
				}
			}
			
			// The setter does not change the connection-type combo, so the filled widgets may sit
			// on a card that is not showing.
			if (solartech_sensor) {
				list.setSelectedValue(s, true);
			} else {
				if( s.type == 5 ) {
					// load the simulated sensor info
					sim_name.setText(s.name);
					sim_lon.setText(Double.toString(s.longitude));
					sim_lat.setText(Double.toString(s.latitude));
				} else { // otherwise load the public-IP sensor info
					description.setText(s.description);
					addr.setText(s.ipAddress);
					port.setText(s.port);
					if (s.make != null && s.make.equals("Houston Radar")) {
						makeAndModel.setSelectedIndex(1);
					} else {
						makeAndModel.setSelectedIndex(0);
					}
				}
			}
		});

		// this is called after each UI event which may change the validity of our data source
		// (for example, after a character is typed into a text field)
		editUIValidator.put(panel, ()->
		{
			// SolarTech sensor
			if (combo.getSelectedIndex() == 0) {
				// Each branch ends with exactly one setEnabled call. Blank checks compare to the
				// empty string without trimming, so a single space counts as filled.
				saveSensorButton.setEnabled(list.getSelectedIndex() != -1);
				
			} else if (combo.getSelectedIndex() == 1) { // Public-IP sensor
				if ("".equals(description.getText())) {
					saveSensorButton.setEnabled(false);
					return;
				}
				if ("".equals(addr.getText())) {
					saveSensorButton.setEnabled(false);
					return;
				}
				if ("".equals(port.getText())) {
					saveSensorButton.setEnabled(false);
					return;
				}
				
				saveSensorButton.setEnabled(true);
			}else if (combo.getSelectedIndex() == 2) { // Simulated Sensor
				if ("".equals(sim_name.getText())) {
					saveSensorButton.setEnabled(false);
					return;
				}
				saveSensorButton.setEnabled(true);
			}
		});
		
		return panel;
	}	

	/**
	 * Returns a listener that re-validates the given panel on every insert, removal, or attribute
	 * change, so Save tracks each keystroke. A new listener is made for each field.
	 */
	private DocumentListener getValidatingDocumentListener(JPanel panel)
	{
		return new DocumentListener()
		{
			@Override
			public void removeUpdate(DocumentEvent e) {
				validateEditor(panel);
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				validateEditor(panel);
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				validateEditor(panel);
			}
		};
	}

	/**
	 * The side-fire editor follows the Doppler layout with two connection types: index 0 is a list
	 * of discovered sensors and index 1 is a public-IP form.
	 */
	private JComponent createNewSideFireSensorUI()
	{
		JPanel panel = new JPanel();
		panel.setName("SideFireSensor Panel");
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		CardLayout cards = new CardLayout();
		JPanel cardPanel = new JPanel(cards);
		cardPanel.setBorder(BorderFactory.createEmptyBorder(4, 16, 16, 16));

		Box line = Box.createHorizontalBox();
		panel.add(line);
		line.add(Box.createHorizontalGlue());
		line.add(new JLabel(TR.get("Connection Type:")));
		JComboBox<String> combo = new JComboBox<>(new String[]{"SolarTech", "Public IP"});
		rationalize(combo);
		line.add(combo);
		line.add(Box.createHorizontalGlue());
		
		combo.addActionListener(e->cards.show(cardPanel, Integer.toString(combo.getSelectedIndex())));
		combo.addActionListener(e->validateEditor(panel));
		
		panel.add(cardPanel);
		
		Box solartech = Box.createVerticalBox();
		cardPanel.add(solartech, "0");
		
		availableSideFireListModel = new DefaultListModel<>();
		JList<ItsSensor> list = new JList<>(availableSideFireListModel);
		list.addListSelectionListener(e->saveSensorButton.setEnabled(list.getSelectedIndex() != -1));
		JScrollPane sp = new JScrollPane(list);
		solartech.add(sp);
		
		Box public_ip = Box.createVerticalBox();
		cardPanel.add(public_ip, "1");
		
		line = Box.createHorizontalBox();
		public_ip.add(line);
		line.add(new JLabel(TR.get("Description:") + " "));
		JTextField description;
		description = new JTextField();
		rationalize(description);
		line.add(description);
		description.getDocument().addDocumentListener(getValidatingDocumentListener(panel));

		line = Box.createHorizontalBox();
		public_ip.add(line);
		line.add(new JLabel(TR.get("Make/Model:") + " "));

		String[] makes = {"Wavetronix", "Houston Radar" };
		JComboBox<String> makeAndModel = new JComboBox<>(makes);
		rationalize(makeAndModel);
		line.add(makeAndModel);

		line = Box.createHorizontalBox();
		public_ip.add(line);
		line.add(new JLabel(TR.get("IP Address:") + " "));
		JTextField addr;
		addr = new JTextField();
		rationalize(addr);
		line.add(addr);
		addr.getDocument().addDocumentListener(getValidatingDocumentListener(panel));

		line = Box.createHorizontalBox();
		public_ip.add(line);
		line.add(new JLabel(TR.get("Port:") + " "));
		JTextField port;
		port = new JTextField("");
		rationalize(port);
		line.add(port);
		port.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
		
		public_ip.add(Box.createVerticalGlue());

		editUIGetters.put(panel, ()->{
			if (combo.getSelectedIndex() == 0) {
					return (ItsSensor)list.getSelectedValue();
			} else {
				ItsSensor s = new ItsSensor();
				s.type = 1;
				if (makeAndModel.getSelectedIndex() == 0) {
					s.make = "Wavetronix";
					s.model = "";
				}
				if (makeAndModel.getSelectedIndex() == 1) {
					s.make = "Houston Radar";
					s.model = "";
				}
				s.ipAddress = addr.getText();
				s.port = port.getText();
				s.name = s.make + " sidefire [" + s.ipAddress + "]";
				s.description = description.getText();
				return s;
			}
		});
		
		// Same matching rule as the Doppler setter; a make other than the second entry falls back
		// to index 0.
		editUISetters.put(panel, (s)->{
			boolean solartech_sensor = false;
			for(ItsSensor ssr : sourceInfo.sensorsAvailable) {
				if( ssr.equals(s) ) {
					solartech_sensor = true;
				}
			}
			
			if (solartech_sensor) {
					list.setSelectedValue(s, true);
			} else {
				description.setText(s.description);
				addr.setText(s.ipAddress);
				port.setText(s.port);
				if (s.make != null && s.make.equals("Houston Radar")) {
					makeAndModel.setSelectedIndex(1);
				} else {
					makeAndModel.setSelectedIndex(0);
				}
			}
		});

		editUIValidator.put(panel, ()->
		{
			if (combo.getSelectedIndex() == 0) {
					saveSensorButton.setEnabled(list.getSelectedIndex() != -1);
					return;
			} else if (combo.getSelectedIndex() == 1) {
				if ("".equals(description.getText())) {
					saveSensorButton.setEnabled(false);
					return;
				}
				if ("".equals(addr.getText())) {
					saveSensorButton.setEnabled(false);
					return;
				}
				if ("".equals(port.getText())) {
					saveSensorButton.setEnabled(false);
					return;
				}
				saveSensorButton.setEnabled(true);
				
			}
		});
		
		return panel;
	}
	
	/**
	 * The bluetooth editor. Index 0 is a group form with ID and credentials, and index 1 is a
	 * service-account form with credentials, client ID/secret, and a filter text. Both build type
	 * 2 sensors, and the available-bluetooth model is created here but never attached to a list.
	 */
	private JComponent createNewBluetoothSensorUI()
	{
		JPanel panel = new JPanel();
		panel.setName("BluetoothSensor Panel");
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		CardLayout cards = new CardLayout();
		JPanel cardPanel = new JPanel(cards);
		cardPanel.setBorder(BorderFactory.createEmptyBorder(4, 16, 16, 16));

		Box line = Box.createHorizontalBox();
		panel.add(line);
		line.add(Box.createHorizontalGlue());
		line.add(new JLabel(TR.get("Connection Type:")));
		JComboBox<String> combo = new JComboBox<>(new String[]{"BlueTOAD Group", "SMATS Links"});
		rationalize(combo);
		line.add(combo);
		line.add(Box.createHorizontalGlue());
		
		combo.addActionListener(e->cards.show(cardPanel, Integer.toString(combo.getSelectedIndex())));
		combo.addActionListener(e->validateEditor(panel));
		
		panel.add(cardPanel);
		
		Box bluetoad_devices = Box.createVerticalBox();
		cardPanel.add(bluetoad_devices, "0");


		// This model is filled by setSources but is not shown in this editor.
		availableBluetoothListModel = new DefaultListModel<>();
		
		line = Box.createHorizontalBox();
		bluetoad_devices.add(line);
		line.add(new JLabel(TR.get("Group ID:") + " "));
		JTextField groupID;
		groupID = new JTextField();
		rationalize(groupID);
		line.add(groupID);
		groupID.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
		
		line = Box.createHorizontalBox();
		bluetoad_devices.add(line);
		line.add(new JLabel(TR.get("BlueTOAD Username:") + " "));
		JTextField username;
		username = new JTextField();
		rationalize(username);
		line.add(username);
		username.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
		
		line = Box.createHorizontalBox();
		bluetoad_devices.add(line);
		line.add(new JLabel(TR.get("BlueTOAD Password:") + " "));
		JTextField password;
		password = new JTextField();
		rationalize(password);
		line.add(password);
		password.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
		
		bluetoad_devices.add(Box.createVerticalGlue());
		
		Box smats_devices = Box.createVerticalBox();
		cardPanel.add(smats_devices, "1");
		
		line = Box.createHorizontalBox();
		smats_devices.add(line);
		line.add(new JLabel(TR.get("SMATS Username:") + " "));
		JTextField smatsUsername;
		smatsUsername = new JTextField();
		smatsUsername.setToolTipText(TR.get("<html>Enter your SMATS account username.</html>"));
		rationalize(smatsUsername);
		line.add(smatsUsername);
		smatsUsername.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
		
		line = Box.createHorizontalBox();
		smats_devices.add(line);
		line.add(new JLabel(TR.get("SMATS Password:") + " "));
		JTextField smatsPassword;
		smatsPassword = new JTextField();
		smatsPassword.setToolTipText(TR.get("<html>Enter your SMATS account password.</html>"));
		rationalize(smatsPassword);
		line.add(smatsPassword);
		smatsPassword.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
		
		line = Box.createHorizontalBox();
		smats_devices.add(line);
		line.add(new JLabel(TR.get("SMATS Client ID:") + " "));
		JTextField smatsClientID;
		smatsClientID = new JTextField();
		smatsClientID.setToolTipText(TR.get("<html>Enter your SMATS account Client ID.</html>"));
		rationalize(smatsClientID);
		line.add(smatsClientID);
		smatsClientID.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
		
		line = Box.createHorizontalBox();
		smats_devices.add(line);
		line.add(new JLabel(TR.get("SMATS Client-Secret:") + " "));
		JTextField smatsClientSecret;
		smatsClientSecret = new JTextField();
		smatsClientSecret.setToolTipText(TR.get("<html>Enter your SMATS account Client-Secret.</html>"));
		rationalize(smatsClientSecret);
		line.add(smatsClientSecret);
		smatsClientSecret.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
		
		line = Box.createHorizontalBox();
		smats_devices.add(line);
		line.add(new JLabel(TR.get("SMATS Filter:") + " "));
		JTextField smatsFilter;
		smatsFilter = new JTextField();
		smatsFilter.setToolTipText(TR.get("<html>Enter a text-value to search for and filter-by the available SMATS links.</html>"));
		rationalize(smatsFilter);
		line.add(smatsFilter);
		smatsFilter.getDocument().addDocumentListener(getValidatingDocumentListener(panel));
		
		smats_devices.add(Box.createVerticalGlue());

		// Index 0 never returns null. Index 1 returns null when any field is blank after trimming,
		// and saveSensor then shows its alert.
		editUIGetters.put(panel, ()->{
			final ItsSensor s = new ItsSensor();
			s.type = 2;

			if (combo.getSelectedIndex() == 0) {
				// A blank group ID is replaced with "temp-" plus the current milliseconds.
				// Example: 12345 ms gives groupID "temp-12345", and the name gets the same suffix
				// after the group prefix.
				if (groupID.getText().isEmpty()) {
					final String tempGroupID = "temp-" + System.currentTimeMillis();
					s.name = "BlueTOAD-group-" + tempGroupID;
					s.groupID = tempGroupID;
				} else {
					s.name = "BlueTOAD-group-" + groupID.getText();
					s.groupID = groupID.getText();
				}
				s.accessUsername = username.getText();
				s.accessPassword = password.getText();
				
				return s;
			} else {
				final String uName = smatsUsername.getText();
				final String pWord = smatsPassword.getText();
				final String cID = smatsClientID.getText();
				final String cSecret = smatsClientSecret.getText();
				final String filter = smatsFilter.getText();
				
				// The fields are read into locals and then cleared before the blank checks, so
				// even a rejected save empties the form. Each clear fires the document listeners,
				// which disable Save again.
				smatsUsername.setText("");
				smatsPassword.setText("");
				smatsClientID.setText("");
				smatsClientSecret.setText("");
				smatsFilter.setText("");
				
				// Do not send sensor request if fields are not populated.
				if(!(uName != null && !uName.trim().isEmpty() && !uName.trim().equalsIgnoreCase("") )) return null;
				if(!(pWord != null && !pWord.trim().isEmpty() && !pWord.trim().equalsIgnoreCase("") )) return null;
				if(!(cID != null && !cID.trim().isEmpty() && !cID.trim().equalsIgnoreCase("") )) return null;
				if(!(cSecret != null && !cSecret.trim().isEmpty() && !cSecret.trim().equalsIgnoreCase("") )) return null;
				if(!(filter != null && !filter.trim().isEmpty() && !filter.trim().equalsIgnoreCase("") )) return null;
				
				s.accessUsername = uName.trim();
				s.accessPassword = pWord.trim();
				s.serviceAccountID = cID.trim();
				s.serviceAccountSecret = cSecret.trim();
				// Example: username "ops" and filter "Main" give groupID "ops-Main" and a name
				// ending in "-group-Main"; saveSensor checks that name prefix to show its
				// delayed-processing notice.
				s.groupID = s.accessUsername + "-" + filter.trim();
				s.name = "SMATS-group-" + filter.trim();
				return s;
			}
		});

		editUISetters.put(panel, (s)->{

			// Fills whichever card the combo currently shows and does not look at the sensor's
			// fields to pick one. The second card's filter field receives the stored groupID,
			// which includes the username prefix.
			if (combo.getSelectedIndex() == 0) {
				groupID.setText(s.groupID);
				username.setText(s.accessUsername);
				password.setText(s.accessPassword);
				
			} else if (combo.getSelectedIndex() == 1) {
				smatsUsername.setText(s.accessUsername);
				smatsPassword.setText(s.accessPassword);
				smatsClientID.setText(s.serviceAccountID);
				smatsClientSecret.setText(s.serviceAccountSecret);
				smatsFilter.setText(s.groupID);
			}
		});

		// The first card needs only username and password, because the getter fills in a missing
		// group ID. The second card trims before checking, which matches the getter's trimmed
		// checks.
		editUIValidator.put(panel, ( ) -> {
			if (combo.getSelectedIndex() == 0) {
				if ("".equals(username.getText())) {
					saveSensorButton.setEnabled(false);
					return;
				}
				if ("".equals(password.getText())) {
					saveSensorButton.setEnabled(false);
					return;
				}
				saveSensorButton.setEnabled(true);
				
			} else if (combo.getSelectedIndex() == 1) {
				if ("".equals(smatsUsername.getText().trim())) {
					saveSensorButton.setEnabled(false);
					return;
				}
				if ("".equals(smatsPassword.getText().trim())) {
					saveSensorButton.setEnabled(false);
					return;
				}
				if ("".equals(smatsClientID.getText().trim())) {
					saveSensorButton.setEnabled(false);
					return;
				}
				if ("".equals(smatsClientSecret.getText().trim())) {
					saveSensorButton.setEnabled(false);
					return;
				}
				if ("".equals(smatsFilter.getText().trim())) {
					saveSensorButton.setEnabled(false);
					return;
				}
				saveSensorButton.setEnabled(true);
				
			}
		});
		
		return panel;
	}	
	
	/**
	 * The environmental editor. Only index 0, a list of discovered sensors, can enable Save. Index
	 * 1 shows an empty card, and its validator always disables Save.
	 */
	private JComponent createNewTemperatureSensorUI()
	{
		JPanel panel = new JPanel();
		panel.setName("TemperatureSensor Panel");
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		CardLayout cards = new CardLayout();
		JPanel cardPanel = new JPanel(cards);

		Box line = Box.createHorizontalBox();
		panel.add(line);
		line.add(Box.createHorizontalGlue());
		line.add(new JLabel(TR.get("Connection Type:")));
		JComboBox<String> combo = new JComboBox<>(new String[]{"SolarTech", "Public IP"});
		rationalize(combo);
		line.add(combo);
		line.add(Box.createHorizontalGlue());
		
		combo.addActionListener(e->cards.show(cardPanel, Integer.toString(combo.getSelectedIndex())));
		combo.addActionListener(e->validateEditor(panel));
		
		panel.add(cardPanel);
		
		Box solartech = Box.createVerticalBox();
		cardPanel.add(solartech, "0");
		
		availableThermometerListModel = new DefaultListModel<>();
		JList<ItsSensor> list = new JList<>(availableThermometerListModel);
		list.addListSelectionListener(e->saveSensorButton.setEnabled(list.getSelectedIndex() != -1));
		JScrollPane sp = new JScrollPane(list);
		solartech.add(sp);
		
		Box public_ip = Box.createVerticalBox();
		cardPanel.add(public_ip, "1");

		// Index 1 would return a type 3 sensor with no other fields set, but Save stays disabled
		// while it is shown.
		editUIGetters.put(panel, ()->{
			if (combo.getSelectedIndex() == 0) {
					return (ItsSensor)list.getSelectedValue();
			} else {
				ItsSensor s = new ItsSensor();
				s.type = 3;

				return s;
			}
		});

		editUIValidator.put(panel, ()->
		{
			if (combo.getSelectedIndex() == 0) {
					saveSensorButton.setEnabled(list.getSelectedIndex() != -1);
					return;
			} else if (combo.getSelectedIndex() == 1) {
					saveSensorButton.setEnabled(false);
					return;
			}
		});
		
		return panel;
	}	

	
	/**
	 * Source-tab layout: the active-sources list on the left and a button column on the right.
	 * Configure and Deactivate start disabled until a selection exists.
	 */
	private void createSourcePane(JPanel panel)
	{
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		
		JScrollPane sp;
		sourceList = new JList(sourceListModel);
		sp = sourceListPane = new JScrollPane(sourceList);
		sourceList.addListSelectionListener(ev->sourceSelectionChanged());
		panel.add(sp);
		
		Box bbox = Box.createVerticalBox();
		panel.add(bbox);
		
		bbox.add(new ThinVerticalStrut(30));
		
		AbstractButton button = newButton = new JButton(TR.get("New Data Source"));
		bbox.add(button);
		button.addActionListener(e->newSource(e));
		button.setAlignmentX(0.5f);
		button.setMaximumSize(new Dimension(1000, 80));
		
		bbox.add(new ThinVerticalStrut(8));
		
		button = configureSourceButton = new JButton(TR.get("Configure Data Source"));
		bbox.add(button);
		button.addActionListener(e->configureSource(e));
		button.setAlignmentX(0.5f);
		button.setMaximumSize(new Dimension(1000, 80));
		button.setEnabled(false);

		bbox.add(new ThinVerticalStrut(8));
		
		button =  deactivateSourceButton = new JButton(TR.get("Deactivate Data Source"));
		bbox.add(button);
		button.addActionListener(e->deactivateSource(e));
		button.setAlignmentX(0.5f);
		button.setMaximumSize(new Dimension(1000, 80));
		button.setEnabled(false);
		
		bbox.add(Box.createVerticalGlue());
		
		button = new JButton(TR.get("Done"));
		bbox.add(button);
		button.addActionListener(e->dialog.setVisible(false));
		button.setAlignmentX(0.5f);
		button.setMaximumSize(new Dimension(1000, 80));
	}
	
	/**
	 * Enables Configure and Deactivate only while at least one sensor is selected, and echoes the
	 * state to standard output.
	 */
	private void sensorSelectionChanged()
	{
		final ItsSensor sel = sensorList.getSelectedValue();
		
		configureButton.setEnabled(sel != null);
		deactivateButton.setEnabled(sel != null);
		System.out.format("a sensor is enabled: %b\n", (sel != null));
		
	}

	
	private void sourceSelectionChanged()
	{
		final ItsSource sel = sourceList.getSelectedValue();
		
		configureSourceButton.setEnabled(sel != null);
		deactivateSourceButton.setEnabled(sel != null);
		System.out.format("sourceSelectionChanged: sel != null == %b\n", (sel != null));

	}

	/**
	 * Same flow as old_newSensor, except that the picker dialog is positioned over the main frame.
	 */
	private void old_newSource(ActionEvent e)
	{
		Map<String, PowerUnit> assets = CommandCenter.getAssets();
		
		ArrayList<PowerUnit> active = new ArrayList<>();
		
		for (PowerUnit u : assets.values()) {
			if (u.isActive()) {
				active.add(u);
			}
		}
		Collections.sort(active, (a, b)->a.getUnitName().compareToIgnoreCase(b.getUnitName()));
		
		ListDialog<PowerUnit> dialog = new ListDialog<PowerUnit>();
		
		dialog.setParentLocation(CommandCenter.frame);
		
		PowerUnit selection = dialog.getSelection("Please choose a unit to activate as a sensor", "Select",
						active.toArray(PowerUnit.NULL_ARRAY),
						null);
		
		if (selection != null && sensorUnits.contains(selection) == false)
		{
			sensorUnits.add(selection);
			configureUnitAsSmartzoneSensor(selection);
		}
	}
	
	/**
	 * Groups every source the active sensors provide, minus those already defined, into four lists
	 * indexed by sensor type, adds a traffic-service list, and sends the one the user picks. Reads
	 * sourceInfo, so setSources must have run.
	 */
	private void newSource(ActionEvent e)
	{
		final ArrayList<MultiListDialog.Choice<ItsSource>> choices = new ArrayList<>();

		// This local list of lists shadows the sensorList field; indexes 0 to 3 follow sensor
		// type.
		final ArrayList<ArrayList<ItsSource>> sensorList = new ArrayList<>();
		for(int i = 0; i < 4; i++) {
			sensorList.add(new ArrayList<ItsSource>());
		}
		
		// Null sensors are skipped. The sources of the matching available sensor (same id)
		// override the active sensor's own sources when one exists.
		for(ItsSensor s : sourceInfo.sensors) {
			if (s != null) {
				ArrayList<ItsSource> provided_sources = s.sourcesProvided;
				
				// prefer the sources listed by the matching available sensor
				for(ItsSensor a : sourceInfo.sensorsAvailable) {
					// The loop has no break, so if several available sensors share an id, the last
					// match wins.
					if(s.id.equals(a.id)) {
						provided_sources = a.sourcesProvided;
					}
				}
				
				// some sensors provide no sources; don't let the UI fail on them
				try {
					if(provided_sources != null) {
						for(ItsSource src : provided_sources) {
							// only offer sources that are not already defined
							boolean activeSource = false;
							for(ItsSource definedSource : sourceInfo.sources) {
								// Sources are counted as already defined by name, not by id.
								if(definedSource.name.equals(src.name)) {
									activeSource = true;
								}
							}
							if(! activeSource ) {
								if (src.sensorID == null) {
									// Mutates the shared ItsSource in place by deriving sensorID
									// from its id and rebuilding id in qualified form, so later
									// calls see the updated values.
									src.sensorID = ItsSource.extractSensorIdFromSourceId(src.id);
									src.id = ItsSource.makeQualifiedSourceId(src.sensorID, src.readingType, src.lane);
								}
								// simulated sensors are listed with the doppler radars
								if (s.type == 5) {
									sensorList.get(0).add(src);
								}else {
									// A type outside 0 to 3, other than 5, makes get throw
									// IndexOutOfBoundsException. The catch below prints it, and
									// the rest of that sensor's sources are skipped.
									sensorList.get(s.type).add(src);
								}								
							}
						}
					}else Log.info(LOG_ID, "sources provided are null for (%s)", s.id);
				}catch(Exception ex) {ex.printStackTrace();}
			}
		}
		// Each category is sorted by name without regard to case; the traffic-service list keeps
		// the order it is built in.
		for (ArrayList<ItsSource> l : sensorList) {
			Collections.sort(l, (a, b)->a.name.compareToIgnoreCase(b.name));
		}
		
		choices.add(new Choice<>("Doppler Radar", sensorList.get(0)));
		choices.add(new Choice<>("Side-Fire Radar", sensorList.get(1)));
		choices.add(new Choice<>("Bluetooth Sniffers", sensorList.get(2)));
		choices.add(new Choice<>("Environmental", sensorList.get(3)));
		// Uses the payloads and selected sources last set through the two setters below; both
		// start as empty lists.
		choices.add(new Choice<>("Traffic Service", makeTrafficServiceAvailableSources(trafficServiceSensors, trafficServiceSelectedSources)));
		
		MultiListDialog<ItsSource> dialog = new MultiListDialog<ItsSource>("Please select a data source.", "Select",
						choices, null, CommandCenter.frame);
		
		// Returns null on cancel, and then nothing is sent.
		ItsSource selection = dialog.getSelection();
		
		if (selection != null)
		{
			selectSmartzoneDataSource(selection);
		}
	}
	
	/**
	 * Sends a one-element create list for the chosen source. A send failure is only logged, with
	 * no message to the user.
	 */
	private void selectSmartzoneDataSource(ItsSource s)
	{
		MsgItsDataSources msg = new MsgItsDataSources();

		msg.createList = new ItsSource[]{s};
		
		try
		{
			CommandCenter.sendControlMessage(msg);
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	/**
	 * Sends a one-element sensor create list. As with the other senders, a failure is logged but
	 * not reported to saveSensor, so the card still returns to the list.
	 */
	private void saveSmartzoneSensor(ItsSensor s)
	{
		MsgItsDataSources msg = new MsgItsDataSources();

		msg.sensorCreateList = new ItsSensor[]{s};
		
		try
		{
			CommandCenter.sendControlMessage(msg);
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	/**
	 * Registers a unit by its network ID through addList, with query off and sources cleared.
	 */
	private void configureUnitAsSmartzoneSensor(PowerUnit selection)
	{
		Log.info(LOG_ID, "configureUnitAsSmartzoneSensor(%s)", selection);
		MsgItsDataSources msg = new MsgItsDataSources();
		
		msg.query = false;
		msg.sources = null;
		msg.addList = new String[]{selection.solarnetID};
		
		try
		{
			CommandCenter.sendControlMessage(msg);
			
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	
	
	/**
	 * Deactivates every selected source after an optional organization password prompt and a
	 * yes/no confirmation. Any answer other than yes, including closing the dialog, sends nothing.
	 */
	public void deactivateSource(ActionEvent e) {
	    
	    List<ItsSource> selection = sourceList.getSelectedValuesList();
		if(selection.isEmpty())
		{
			CommandCenter.alert(TR.get("You must select a source to deactivate."));
			return;
		}

		// Trade Show requires special password to pass this point.
		if( "Trade Show".equals(SmartZone.currentSolarNetOrganizationName) ) {
			// For one organization name a password prompt comes first; a cancelled prompt returns
			// null, fails the comparison, and exits silently.
			String pw = JOptionPane.showInputDialog("Please Input the Trade Show password:");
			if(!("TRADE_SHOW_PASSWORD".equals(pw))) return;
		}

		// if your sure, then you can continue
		int option = JOptionPane.showConfirmDialog(CommandCenter.frame,
                TR.get("Deactivating a source will cause active SmartZone scenarios that depend on this source to stop functioning. Are you sure you wish to continue?"),
                TR.get("Deactivate SmartZone Source"),
                JOptionPane.YES_NO_OPTION);
		
		if (option != JOptionPane.YES_OPTION) return;
		
		deactivateSelectedSources(selection);
	}
	
	/**
	 * Maps the given sources to the list model's own instances by equals and deactivates them.
	 * With an empty model or empty input, nothing is sent.
	 */
	public void deleteSourcesFromSourcesList(ArrayList<ItsSource> deleteSources) {

		if(sourceListModel == null || sourceListModel.getSize() <= 0) return;
		if(deleteSources == null || deleteSources.isEmpty()) return;
		
		// Collect the list model's own instances of the sources to delete
		List<ItsSource> selection = new ArrayList<ItsSource>();
		int totalCount = sourceListModel.getSize();
		for(ItsSource s : deleteSources) {
			for(int i=0; i<totalCount; i++) {
				ItsSource listSource = sourceListModel.getElementAt(i);
				// There is no break, so a source listed twice in deleteSources is collected twice
				// and its id is sent twice.
				if(s.equals(listSource)) {
					selection.add(listSource);
				}
			}
		}
		
		if(!selection.isEmpty()) deactivateSelectedSources(selection);
		
	}
	
	/**
	 * Sends only source ids, with query off. The list model is not updated here; it changes on the
	 * next setSources.
	 */
	public void deactivateSelectedSources(List<ItsSource> selection) {
		ArrayList<String> sel = new ArrayList<>();
		for(ItsSource s: selection)
		{
			sel.add(s.id);
		}
		MsgItsDataSources msg = new MsgItsDataSources();
		msg.query = false;
		msg.sensors = null;
		msg.deactivateSourceList = sel.toArray(new String[sel.size()]);
		
		try
		{
			CommandCenter.sendControlMessage(msg);
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	/**
	 * Sorts the selected sensors into native and external removal lists, deactivates the sources
	 * of bluetooth groups first, then sends one removal message. Uses the same organization
	 * password prompt and confirmation as deactivateSource.
	 */
	public void deactivateSensor(ActionEvent e)
	{
		List<ItsSensor> selection = sensorList.getSelectedValuesList();
		if(selection.isEmpty())
		{
			CommandCenter.alert(TR.get("You must select a sensor to deactivate."));
			return;
		}

		// Trade Show requires special password to pass this point.
		if( "Trade Show".equals(SmartZone.currentSolarNetOrganizationName) ) {
			String pw = JOptionPane.showInputDialog("Please Input the Trade Show password:");
			if(!("TRADE_SHOW_PASSWORD".equals(pw))) return;
		}

		// if your sure, then you can continue
		int option = JOptionPane.showConfirmDialog(CommandCenter.frame,
                TR.get("Deactivating a sensor will remove the sensor and all associated sources from all scenarios. Active SmartZone scenarios that contain rules which use this sensor will no longer function. Are you sure you wish to continue?"),
                TR.get("Deactivate SmartZone Sensor"),
                JOptionPane.YES_NO_OPTION);
		
		if (option != JOptionPane.YES_OPTION) return;
		
		MsgItsDataSources msg = new MsgItsDataSources();
		
		
		msg.query = false;
		msg.sources = null;
		
		ArrayList<String> nativeSel = new ArrayList<>();
		ArrayList<String> publicIpSel = new ArrayList<>();
		ArrayList<ItsSource> deleteSources = new ArrayList<>();
		// The whole selection is checked before anything is sent, so one sensor that cannot be
		// removed cancels the entire operation.
		for(ItsSensor s: selection)
		{
			// Types 0 and 1 without an IP address are native; with an address they were added
			// through the public-IP form and go to the external list.
			if( (s.type == 0 || s.type == 1) && s.ipAddress == null)
			{
				nativeSel.add(s.id);
			}
			else if( (s.type == 0 || s.type == 1) && s.ipAddress != null)
			{
				publicIpSel.add(s.id);
			}
			else if( s.type == 2 && (s.groupID != null) && !s.groupID.isEmpty() )
			{
				// collect sources and immediately delete them from the list
				if(s.sourcesProvided != null) deleteSources.addAll(s.sourcesProvided);
				publicIpSel.add(s.id);
			}
			else
			{
				// Reached for type 3, type 5, and type 2 with no group ID. Example: selecting a
				// public-IP Doppler together with an environmental sensor alerts and sends
				// nothing.
				CommandCenter.alert("One or more of the selected sensors cannot be deactivated. Please try again.");
				return;
			}
		}
		
		// only the sources of bluetooth groups are removed here
		if(deleteSources != null && deleteSources.size() > 0) deleteSourcesFromSourcesList(deleteSources);
		
		
		// Group sources go out in their own deactivation message before this one.
		if(!nativeSel.isEmpty())
		{
			ArrayList<String> remove_list = new ArrayList<>();

			for(String s: nativeSel)
			{
				remove_list.add(s);
			}

			msg.nativeSensorRemoveList = remove_list.toArray(new String[remove_list.size()]);

		}
		if(!publicIpSel.isEmpty())
		{
			ArrayList<String> remove_list = new ArrayList<>();
			
			for(String s: publicIpSel)
			{
				remove_list.add(s);
			}

			msg.externalSensorRemoveList = remove_list.toArray(new String[remove_list.size()]);
		}
		
		try
		{
			CommandCenter.sendControlMessage(msg);
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	public void configureSensor(ActionEvent e)
	{
		CommandCenter.alert("Configuring this sensor is not currently available.");
	}


	public void configureSource(ActionEvent e)
	{
		CommandCenter.alert("Configuring this source is not currently available.");
	}
	
	
	
	/**
	 * Save is reset to disabled on every opening, because editor contents survive from the last
	 * visit and no validator has run yet.
	 */
	public void show()
	{
		saveSensorButton.setEnabled(false);
		dialog.setVisible(true);
	}

	/**
	 * Stores the message for later reads, sorts sensorsAvailable by name in place on the calling
	 * thread, then rebuilds every model on the event thread.
	 */
	public void setSources(MsgItsDataSources itsSources)
	{
		sourceInfo = itsSources;
		
		try
		{
			// compareTo throws on a null name; the error is logged, and the array may be left
			// partly sorted.
			Arrays.sort(sourceInfo.sensorsAvailable, (a, b)->a.name.compareTo(b.name));
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
		
		// The lambda reads itsSources but also sourceInfo; if a second setSources call runs before
		// it, the available lists come from the newer message.
		SwingUtilities.invokeLater(() -> {
		
			sourceListModel.clear();
			for(ItsSource i : itsSources.sources) {
				sourceListModel.addElement(i);
			}
			
			sensorListModel.clear();
			ItsSensor[] activeSensors = itsSources.sensors;
			for(ItsSensor s: activeSensors)
			{
				sensorListModel.addElement(s);
			}
			
			availableDopplerListModel.clear();
			availableSideFireListModel.clear();
			availableThermometerListModel.clear();
			availableBluetoothListModel.clear();
			
			for(ItsSensor s : sourceInfo.sensorsAvailable)
			{
				// An available sensor is listed only if no active sensor has the same id and type.
				// Type 5 sensors go into no list.
				if( s.type == 0 && isActiveSensor(s, activeSensors) == false)
					availableDopplerListModel.addElement(s);
				
				if( s.type == 1 && isActiveSensor(s, activeSensors) == false)
					availableSideFireListModel.addElement(s);
				
				if( s.type == 3 && isActiveSensor(s, activeSensors) == false)
					availableThermometerListModel.addElement(s);
				
				if( s.type == 2 && isActiveSensor(s, activeSensors) == false)
					availableBluetoothListModel.addElement(s);
			}
		});
	}
	
	/**
	 * Matches on both id and type, so equal ids of different kinds count as separate sensors.
	 */
	private boolean isActiveSensor(ItsSensor s, ItsSensor[] activeSensors)
	{
		for(ItsSensor ssr : activeSensors) {
			if( s.id.equals(ssr.id) && s.type == ssr.type ) {
				return true;
			}
		}
		return false;
	}


	// Traffic Service Sensors
	private List<ItsSource> trafficServiceSelectedSources = new ArrayList<>();
	/**
	 * Sensors and already-selected sources from the traffic service; newSource reads both, and the
	 * setters replace the lists as given.
	 */
	private List<TrafficServiceSensorPayload> trafficServiceSensors = new ArrayList<>();

	public void setTrafficServiceSensors(List<TrafficServiceSensorPayload> trafficServiceSensors) {
		this.trafficServiceSensors = trafficServiceSensors;
	}

	public void setTrafficServiceSelectedSources(List<ItsSource> trafficServiceSelectedSources) {
		this.trafficServiceSelectedSources = trafficServiceSelectedSources;
	}

	/**
	 * For each payload, offers up to five reading types in the order 16, 18, 17, 20, 19, skipping
	 * any already in the selected list. Example: one sensor with reading type 17 already selected
	 * yields four entries.
	 */
	private List<ItsSource> makeTrafficServiceAvailableSources(List<TrafficServiceSensorPayload> existingTrafficServiceSensors,
												 List<ItsSource> currentlySelectedSources) {
		List<ItsSource> result = new ArrayList<>();
		for (TrafficServiceSensorPayload tsp : existingTrafficServiceSensors) {
			String sensorId = tsp.id;
			if (!ItsSource.sourcePresentInList(sensorId, 16, null, currentlySelectedSources)) {
				result.add(makeTrafficSensorSource(tsp, 16));
			}
			if (!ItsSource.sourcePresentInList(sensorId, 18, null, currentlySelectedSources)) {
				result.add(makeTrafficSensorSource(tsp, 18));
			}
			if (!ItsSource.sourcePresentInList(sensorId, 17, null, currentlySelectedSources)) {
				result.add(makeTrafficSensorSource(tsp, 17));
			}
			if (!ItsSource.sourcePresentInList(sensorId, 20, null, currentlySelectedSources)) {
				result.add(makeTrafficSensorSource(tsp, 20));
			}
			if (!ItsSource.sourcePresentInList(sensorId, 19, null, currentlySelectedSources)) {
				result.add(makeTrafficSensorSource(tsp, 19));
			}
		}
		return result;
	}

	/**
	 * The lane is fixed at -1 and the sensor type at 4, so the qualified id is built from the
	 * payload id, the reading type, and that lane. The name is the payload name followed by the
	 * units for the reading type.
	 */
	public static ItsSource makeTrafficSensorSource(TrafficServiceSensorPayload tsp, int readingType) {
		ItsSource s = new ItsSource();
		s.lane = -1;
		s.sensorType = 4;
		s.readingType = readingType;
		s.id = ItsSource.makeQualifiedSourceId(tsp.id, s.readingType, s.lane);
		s.name =  tsp.getName() + " " + s.getUnits();
		return s;
	}
}
