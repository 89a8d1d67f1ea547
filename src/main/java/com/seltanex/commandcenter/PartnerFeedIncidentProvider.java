/*
 * Lets a user place an incident marker on the map, snap it to a nearby named street and direction,
 * and save those settings. The user clicks a point (startProcess) or types coordinates.
 * setPosition then creates the map marker and starts an Overpass street lookup on the I/O thread
 * pool. The results fill a combo box, and picking an entry moves the position onto that road and
 * stores a normalized exit vector. Every setter ends in detectChanges, which compares the current
 * fields with the initialState baseline and shows or hides the unsaved-changes warning on the
 * Swing thread.
 */
package com.seltanex.commandcenter;

import static com.seltanex.smartzone.SmartZoneMapDrawUtil.positionsAreEquivalent;
import static com.seltanex.smartzone.SmartZoneMapDrawUtil.toDtoGeoPosition;
import static com.seltanex.smartzone.SmartZoneMapDrawUtil.toGeoPosition;
import static com.seltanex.streetmatch.OpenStreetMapHelper.classifyDirection;
import static com.seltanex.streetmatch.OpenStreetMapHelper.matchPointWithPolyline;
import static com.seltanex.streetmatch.OpenStreetMapHelper.oppositeDirection;
import static com.seltanex.streetmatch.OpenStreetMapHelper.parseOverpassResponse;

import com.seltanex.info.Log;
import com.seltanex.smartzone.PolylineListener;
import com.seltanex.smartzone.SmartZoneMapDrawUtil;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightComponent;
import com.seltanex.solarnet.PartnerFeedInstancePayload;
import com.seltanex.solarnet.messages.DtoGeoPosition;
import com.seltanex.streetmatch.OpenStreetMapHelper.OsmRoad;
import com.seltanex.streetmatch.OpenStreetMapHelper.PolylineMatchingResult;
import com.seltanex.streetmatch.OpenStreetMapOverpassClient;
import com.seltanex.streetmatch.OpenStreetMapOverpassClient.OverpassResponse;
import com.seltanex.streetmatch.OpenStreetMapOverpassClient.OverpassResponseListener;
import com.seltanex.ui.ColorDef;
import com.seltanex.ui.SteelCheckBox;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.SvgIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.jxmapviewer.viewer.GeoPosition;

public class PartnerFeedIncidentProvider implements PartnerFeedProvider {
	
	/**
	 * Tag passed to every Log call from this class.
	 */
	private static String LOG_ID = "PartnerFeedIncidentProvider";
	public static final String SPINNER_IMAGE_PATH = "images/loading-spinner.gif";
	
	// UI STATE
	private String instanceName;
	/**
	 * Three-state flag: null until detectChanges has run once, so the first run always notifies
	 * the map page.
	 */
	private Boolean hasUnsavedChanges;
	private boolean showAsUnitOnMap = true;
	private boolean showOnMapOnlyDuringAlert = false;
	private String selectedStreetName;
	private boolean bothDirections;
	/**
	 * Marker position on the map; null means no marker is placed yet.
	 */
	private DtoGeoPosition nominalPosition;
	/**
	 * Offset in degrees from nominalPosition along the chosen road direction, or null when no
	 * street is chosen.
	 */
	private DtoGeoPosition exitVector;
	private PartnerFeedComponent parent;
	private JPanel guiPanel;
	/**
	 * Editing steps: GET_POINTS while the mouse is capturing a point, EDIT once a position exists.
	 */
	private static final int CURRENT_STEP_GET_POINTS = 0;
	private static final int CURRENT_STEP_EDIT = 1;
	private int currentStep = CURRENT_STEP_GET_POINTS;
	
	private JTextField nominalPositionTextField = new JTextField(30);
	/**
	 * Last text known to be in the position field, so focusLost re-parses only when the user
	 * actually changed it.
	 */
	private String nominalPositionTextCurrentValue = "";
	private JButton resetPositionButton;
	private JTextField instanceNameTextField;
	private String instanceNameTextCurrentValue = "";
	private SmartZoneMapComponent mapComponent;
	/**
	 * Vector at right angles to the exit vector, handed to the map through getEscapeVector; (-1,
	 * 0) is used until an exit vector is known.
	 */
	private DtoGeoPosition escapeVector = new DtoGeoPosition(-1, 0);
	private JPanel messagePanel = null;
	private JButton selectDeselectButton;
	private CaptureRouteListener routeListener;

	private SteelCheckBox showAsUnitCheckBox;
	private JComboBox<String> streetSnapSelector;
	/**
	 * Maps each combo box label to its road match; LinkedHashMap keeps the labels in the order
	 * they were added, so the combo box lists them nearest road first.
	 */
	private Map<String, PolylineMatchingResult> streetMatchesByName = new LinkedHashMap<>();
	private JPanel streetSnapSelectorPanel;
	private JPanel streetMatchCurrentSelectionPanel;
	private JLabel streetMatchCurrentSelectionLabel;
	private JPanel unsavedChangeWarning;
	
	/**
	 * Receives the result of the mouse capture started in startProcess and switches the panel back
	 * from the message view to the editor.
	 */
	private class CaptureRouteListener implements PolylineListener {
		
		@Override
		public void setPolyline(List<GeoPosition> points) {
			Log.info(LOG_ID, "got polyline callback");
			currentStep = CURRENT_STEP_EDIT;
			
			messagePanel.setVisible(false);
			guiPanel.setVisible(true);
			
			// Only the first clicked point is used; passing true starts the street lookup for it.
			setPosition(toDtoGeoPosition(points.get(0)), true);
			
			setupComponents();
		}
		
		@Override
		public void actionCanceled() {
			// Dropping the listener ends this capture; the editor comes back unchanged.
			routeListener = null;
			if (messagePanel != null)
				messagePanel.setVisible(false);
			guiPanel.setVisible(true);
			currentStep = CURRENT_STEP_EDIT;
			detectChanges();
		}
		@Override
		public void cancelWithError(Exception errorException) {
			actionCanceled();
		}
	};

	/**
	 * Central position setter: a non-null position updates the text field, creates and registers
	 * the map marker if there is none yet, and can start a street lookup. A null position removes
	 * the marker. Both paths schedule a map redraw and a change check.
	 */
	private void setPosition(DtoGeoPosition newPosition, boolean launchStreetLookup) {
		nominalPosition = newPosition;
		
		if (nominalPosition != null) {

			// update text field, add map overlay
			nominalPositionTextCurrentValue = "" + nominalPosition;
			nominalPositionTextField.setText(nominalPositionTextCurrentValue);

			// The marker is created only once per placement, so calling this again for the same
			// marker only moves the position.
			if (mapComponent == null) {
				mapComponent = new SmartZoneMapComponent();
				parent.getMapPage().addPartnerFeedMapComponent(parent.getId(), this);
			}
			
			if (launchStreetLookup)
				streetLookup(new DtoGeoPosition(nominalPosition.getLatitude(), nominalPosition.getLongitude()));
			
		} else {
			if (mapComponent != null) {
				mapComponent = null;
				parent.getMapPage().removePartnerFeedMapComponent(parent.getId());
			}
		}
		
		parent.getMapPage().scheduleMapUpdate(false);
		
		detectChanges();
	}
	
	/**
	 * Creates a new, unsaved instance.
	 */
	public PartnerFeedIncidentProvider(PartnerFeedComponent parent) {
		// parent must be set before createGui, because createGui reads parent.isSelected().
		try {
			this.parent = parent;
			createGui();
			setupComponents();
	
			// Fills the baseline from the current defaults, so a new instance starts with no
			// unsaved changes; initialState already exists here because field initializers run
			// before the constructor body.
			populateMessage(initialState);
			detectChanges();
		} catch (Exception e) {
			Log.error(LOG_ID, "constructor error for new instance", e);
			throw e;
		}
	}
	
	/**
	 * This is the constructor called to reconstitute a saved instance
	 */
	public PartnerFeedIncidentProvider(PartnerFeedComponent parent, Object data) {
		
		try {
			
			// A payload of any other type throws ClassCastException, which is logged and rethrown
			// below.
			PartnerFeedInstancePayload instanceData = (PartnerFeedInstancePayload) data;
			
			this.parent = parent;
			
			instanceName = instanceData.instanceName;
			
			if (instanceData.showAsUnit != null)
				showAsUnitOnMap = instanceData.showAsUnit;
	
			if (instanceData.showOnlyWhenAlerting != null)
				showOnMapOnlyDuringAlert = instanceData.showOnlyWhenAlerting;
			
			selectedStreetName = instanceData.streetName;
	
			if (instanceData.exitVector != null) {
				exitVector = new DtoGeoPosition(instanceData.exitVector.getLatitude(), instanceData.exitVector.getLongitude());
				// Escape vector is the exit vector turned a quarter turn: (lat, lon) becomes
				// (-lon, lat); for example (0.0003, 0.0004) gives (-0.0004, 0.0003).
				escapeVector = new DtoGeoPosition(-exitVector.getLongitude(), exitVector.getLatitude());
			}

			bothDirections = instanceData.bothDirections;
			
			// Called after the saved fields are copied, because createGui fills its labels, name
			// field and checkbox from them.
			createGui();

			if (instanceData.nominalPosition != null) {
				currentStep = CURRENT_STEP_EDIT;
				nominalPosition = new DtoGeoPosition(instanceData.nominalPosition.getLatitude(), instanceData.nominalPosition.getLongitude());
				nominalPositionTextCurrentValue = "" + nominalPosition;
				nominalPositionTextField.setText(nominalPositionTextCurrentValue);
				// A saved position means the marker exists at once and the editor opens in the
				// EDIT step instead of waiting for a click.
				mapComponent = new SmartZoneMapComponent();
				parent.getMapPage().addPartnerFeedMapComponent(parent.getId(), this);
			} else {
				currentStep = CURRENT_STEP_GET_POINTS;
			}
				
			setupComponents();
			
			// Makes the loaded payload the baseline, so a freshly loaded instance reports no
			// unsaved changes.
			setSavePointData(instanceData);
			detectChanges();

		} catch (Throwable e) {
			Log.error(LOG_ID, "constructor error reconstituting a saved instance ", e);
			throw e;
		}
	}
	
	@Override
	public String getName() {
		// Falls back to the parent id when the name is null or empty.
		if (instanceName != null
				&& instanceName.isEmpty() == false)
			return instanceName;
		else
			return parent.getId();
	}
	
	@Override
	public void makeInitialRequests() {
		// nothing to do
	}

	@Override
	public void setSavePointData(PartnerFeedInstancePayload tssp) {
		// take the given data to be the new baseline to compare changes to
		initialState = tssp;
		detectChanges();
	}
	
	/**
	 * Applies fresh server data, hides the loading view and resets the baseline, all on the Swing
	 * thread because it changes widgets.
	 */
	@Override
	public void setRefresh(Object data) {
		
		hideSpinner();
		
		PartnerFeedInstancePayload  pfip = (PartnerFeedInstancePayload) data;
		
		SwingUtilities.invokeLater( () ->  { // because ui changes
			
			instanceName = pfip.instanceName;
			// The cached value is updated before setText, so the name field's document listener
			// sees no change and does not call setSensorName again.
			instanceNameTextCurrentValue = (instanceName != null ? instanceName : "");
			instanceNameTextField.setText(instanceNameTextCurrentValue);
			if (pfip.showAsUnit != null)
				showAsUnitOnMap = pfip.showAsUnit;
			showAsUnitCheckBox.setSelected(showAsUnitOnMap);
			bothDirections = pfip.bothDirections;
			
			selectedStreetName = pfip.streetName;
			if (selectedStreetName != null)
				streetMatchCurrentSelectionLabel.setText(selectedStreetName);
			else
				streetMatchCurrentSelectionLabel.setText("no street selected (reset position to find nearby streets)");
			
			DtoGeoPosition tempPosition = null;
			if (pfip.nominalPosition != null)
				tempPosition = new DtoGeoPosition(pfip.nominalPosition.getLatitude(), pfip.nominalPosition.getLongitude());
			
			// A payload without an exit vector clears exitVector but leaves escapeVector at its
			// old value.
			exitVector = null;
			if (pfip.exitVector != null) {
				exitVector = new DtoGeoPosition(pfip.exitVector.getLatitude(), pfip.exitVector.getLongitude());
				escapeVector = new DtoGeoPosition(-exitVector.getLongitude(), exitVector.getLatitude());
			}
			// false: loading saved data does not start a new street lookup.
			setPosition(tempPosition, false);
			
			setSavePointData(pfip);
			parent.getMapPage().scheduleMapUpdate(false, true);
			detectChanges();
		});
	}
	
	@Override
	public String getSensorId() {
		return parent.getId();
	}
	
	@Override
	public GeoPosition getNominalPosition() {
		// The marker exists only while a position is placed, so both getters return null until
		// then.
		return mapComponent != null ? toGeoPosition(nominalPosition) : null;
	}
	
	@Override
	public GeoPosition getEscapeVector() {
		return mapComponent != null ? toGeoPosition(escapeVector) : null;
	}
	
	@Override
	public AbstractMapComponent getSmartZoneMapComponent() {
		return this.mapComponent;
	}

	@Override
	public boolean isSelected() {
		return parent.isSelected();
	}

	@Override
	public Component createGui() {

		// Builds the panel once; later calls return the same panel, so both constructors and
		// callers can call this freely.
		if (guiPanel != null)
			return guiPanel;
		
		GridBagLayout layout = new GridBagLayout();
		guiPanel = new JPanel(layout);

		GridBagConstraints c = new GridBagConstraints();
		
		unsavedChangeWarning = new JPanel();
		unsavedChangeWarning.setLayout(new FlowLayout(FlowLayout.LEFT));
		JLabel unsavedChangeWarningLabel = new JLabel("❗ unsaved changes");
		unsavedChangeWarningLabel.setFont(unsavedChangeWarningLabel.getFont().deriveFont(24.0f));
		unsavedChangeWarningLabel.setForeground(Color.RED);
		unsavedChangeWarning.add(unsavedChangeWarningLabel);
		unsavedChangeWarning.setVisible(false);
		// GridBagConstraints.gridy starts as RELATIVE (-1), so this first increment puts the
		// warning on row 0. Every later row takes the next value of c.gridy, even when it uses its
		// own constraints object.
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 3;
		c.anchor = GridBagConstraints.CENTER;
		guiPanel.add(unsavedChangeWarning, c);
		
		selectDeselectButton = new JButton(parent.isSelected() ? "deselect" : "select");
		selectDeselectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				parent.setSelected(!parent.isSelected());
			}
		});
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 3;
		c.anchor = GridBagConstraints.CENTER;
		guiPanel.add(selectDeselectButton, c);
		
		
		SeparatorTitled sep;
		GridBagConstraints c2;

		// separator: position
		sep = new SeparatorTitled("position");
		c2 = new GridBagConstraints();
		c2.gridy = ++c.gridy;
		c2.gridx = 0;
		c2.gridwidth = 3;
		c2.fill = GridBagConstraints.HORIZONTAL;
		guiPanel.add(sep, c2);

		resetPositionButton = new JButton();
		resetPositionButton.setText("Set Position");
		resetPositionButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				startProcess();
			}
		});

		GridBagConstraints c21 = new GridBagConstraints();
		c21.gridy = ++c.gridy;
		c21.gridx = 0;
		c21.gridwidth = 3;
		c21.anchor = GridBagConstraints.CENTER;
		guiPanel.add(resetPositionButton, c21);
		
		// street selector
		GridBagConstraints c22 = new GridBagConstraints();
		c22.gridy = ++c.gridy;
		c22.gridx = 0;
		c22.gridwidth = 3;
		c22.fill = GridBagConstraints.HORIZONTAL;
		c22.anchor = GridBagConstraints.WEST;
		streetSnapSelectorPanel = new JPanel();
		streetSnapSelectorPanel.setLayout(new BoxLayout(streetSnapSelectorPanel, BoxLayout.PAGE_AXIS));
		guiPanel.add(streetSnapSelectorPanel, c22);
			JLabel l2 = new JLabel ("Select a street and direction");
			l2.setAlignmentX(Component.LEFT_ALIGNMENT);
			streetSnapSelectorPanel.add(l2);
			List<String> streetList = new ArrayList<>();
			streetList.add("none available");
			// The placeholder entry has no match in streetMatchesByName, so choosing it ends in
			// selectMatchingStreet with a null match.
			streetSnapSelector = new JComboBox<>(streetList.toArray(new String[streetList.size()]));
			streetSnapSelector.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Also runs when the items are rebuilt, because adding the first item to an
					// empty combo box selects it and fires this listener.
					String selectStreet = (String) streetSnapSelector.getSelectedItem();
					PolylineMatchingResult match = streetMatchesByName.get(selectStreet);
					selectMatchingStreet(selectStreet, match);
				}
			});
			streetSnapSelector.setAlignmentX(Component.LEFT_ALIGNMENT);
			streetSnapSelectorPanel.add(streetSnapSelector);
			// Hidden until a lookup has produced matches; setupComponents and setMatchingRoads
			// control it afterwards.
			streetSnapSelectorPanel.setVisible(false);

		// show current street
		GridBagConstraints c23 = new GridBagConstraints();
		c23.gridy = ++c.gridy;
		c23.gridx = 0;
		c23.gridwidth = 3;
		c23.fill = GridBagConstraints.HORIZONTAL;
		c23.anchor = GridBagConstraints.WEST;
		streetMatchCurrentSelectionPanel = new JPanel();
		streetMatchCurrentSelectionPanel.setLayout(new BoxLayout(streetMatchCurrentSelectionPanel, BoxLayout.PAGE_AXIS));
		guiPanel.add(streetMatchCurrentSelectionPanel, c23);
			JLabel l21 = new JLabel ("Current street (reset position to change)");
			l21.setAlignmentX(Component.LEFT_ALIGNMENT);
			streetMatchCurrentSelectionPanel.add(l21);
			streetMatchCurrentSelectionLabel = new JLabel();
			if (selectedStreetName != null)
				streetMatchCurrentSelectionLabel.setText(selectedStreetName);
			else
				streetMatchCurrentSelectionLabel.setText("no street selected (reset position to find nearby streets)");
			streetMatchCurrentSelectionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
			streetMatchCurrentSelectionPanel.add(streetMatchCurrentSelectionLabel);
			
		// separator: display
		sep = new SeparatorTitled("display");
		GridBagConstraints c24 = new GridBagConstraints();
		c24.gridy = ++c.gridy;
		c24.gridx = 0;
		c24.gridwidth = 3;
		c24.fill = GridBagConstraints.HORIZONTAL;
		guiPanel.add(sep, c24);

		// label: Position
		JLabel l = new JLabel("Nominal Position");
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 3;
		c.anchor = GridBagConstraints.LINE_START;
		guiPanel.add(l, c);

		// nominal position text field
		nominalPositionTextField.setToolTipText("Enter position as latitude, longitude");
		c.gridy++;
		guiPanel.add(nominalPositionTextField, c);
		
		nominalPositionTextField.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				// Runs only when the text differs from the last known value, so focus changes
				// alone do not reparse or restart a lookup.
				if (nominalPositionTextCurrentValue.equals(nominalPositionTextField.getText()) == false) {
					nominalPositionTextCurrentValue = nominalPositionTextField.getText();
					DtoGeoPosition pos = null;
					try {
						pos = toDtoGeoPosition(TrafficServiceComponent.parseGeoPositionString(nominalPositionTextCurrentValue));
						// A valid typed position is handled like a clicked one, including the
						// street lookup.
						setPosition(pos, true);
					} catch (Exception ex) {
						// Parsing failures open a message dialog; the position stays as it was.
						SwingUtilities.invokeLater(() -> {
							JOptionPane.showMessageDialog(parent.getMapPage().mapKit.getMainMap(), "Could not get latitude, longitude from input");
						});
					}
				}

				detectChanges();
			}
			@Override
			public void focusGained(FocusEvent arg0) {				
			}
		});
		
		// label: name
		l = new JLabel("Name");
		c.gridy++;
		c.anchor = GridBagConstraints.LINE_START;
		guiPanel.add(l, c);

		// label: name text field
		instanceNameTextField = new JTextField(30);
		c.gridy++;
		guiPanel.add(instanceNameTextField, c);
		if (instanceName != null) {
			instanceNameTextField.setText(instanceName);
			instanceNameTextCurrentValue = instanceNameTextField.getText();
			setSensorName(instanceNameTextCurrentValue);
		}
		
		instanceNameTextField.getDocument().addDocumentListener((SpeedHighlightComponent.SimpleDocumentListener) e -> {
			// Same guard as the position field: only real edits reach setSensorName.
			if (instanceNameTextCurrentValue.equals(instanceNameTextField.getText()) == false) {
				instanceNameTextCurrentValue = instanceNameTextField.getText();
				setSensorName(instanceNameTextCurrentValue);
			}
		});
		
		// checkbox: show as unit
		showAsUnitCheckBox = new SteelCheckBox("Show on map");
		showAsUnitCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Deferred to the Swing thread so the map refresh runs after the checkbox has
				// finished its own update.
				SwingUtilities.invokeLater(() -> { // because checkbox UI change
					setShowAsUnitOnMap(showAsUnitCheckBox.isSelected());
				});
			}
		});
		showAsUnitCheckBox.setSelected(showAsUnitOnMap);
		showAsUnitCheckBox.setColored(true);
		showAsUnitCheckBox.setSelectedColor(ColorDef.GREEN);

		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 3;
		c.anchor = GridBagConstraints.LINE_START;
		guiPanel.add(showAsUnitCheckBox, c);
		
		return guiPanel;
	}

	/**
	 * Sends the raw text to the marker label first and only then turns a blank name into null. A
	 * name of spaces therefore shows as blank on the map but is stored and compared as null.
	 */
	public void setSensorName(String newSensorName) {
		instanceName = newSensorName;
		if (mapComponent != null)
			mapComponent.setSensorName(instanceName);
		if (instanceName != null && instanceName.trim().isEmpty())
			instanceName = null;
		detectChanges();
	}

	public void setShowAsUnitOnMap(boolean showSensorOnMap) {
		this.showAsUnitOnMap = showSensorOnMap;
		parent.getMapPage().refreshPartnerFeedMapComponents();
		detectChanges();
	}

	/**
	 * Shows exactly one of the two street panels: the selector when matches exist, otherwise the
	 * panel with the current street.
	 */
	private void setupComponents() {
		resetPositionButton.setEnabled(true);
		streetSnapSelectorPanel.setVisible(streetMatchesByName.size() > 0);
		streetMatchCurrentSelectionPanel.setVisible(streetMatchesByName.size() == 0);
	}

	@Override
	public void startProcess() {

		currentStep = CURRENT_STEP_GET_POINTS;

		nominalPositionTextField.setText("");

		// The instance is selected first, so the capture applies to it.
		if (parent.isSelected() == false)
			parent.setSelected(true);
			
		if (mapComponent != null) {
			parent.getMapPage().removePartnerFeedMapComponent(parent.getId());
			mapComponent = null;
		}

		setupComponents();
		
		routeListener = new CaptureRouteListener();
		parent.getMapPage().mouseCapturePolyline(1, routeListener);
		
		parent.getMapPage().repaint();
		
		detectChanges();

		showMessage("The mouse is capturing.\n"
				+ "\n"
				+ "Click a point on the map.");
	}
	
	@Override
	public void setSelected() {
		selectDeselectButton.setText(parent.isSelected() ? "deselect" : "select");
		setupComponents();
	}

	
	/**
	 * Map marker for this incident: a pin icon with the instance name. It reads the outer
	 * provider's position, vectors and street to draw the chosen road direction.
	 */
	public class SmartZoneMapComponent extends AbstractMapComponent {
		
		private static final long serialVersionUID = 1L;
		
		private JLabel idLabel = new JLabel();
		
		private int xArrow;
		private int yArrow;
		private int xOffset;
		private int yOffset;
		protected JLabel pinIconLabel;
		protected JLabel sensorNameLabel;
		private JComponent pinSubComponent;
		
		/**
		 * Returns 0, 1 or 2 two-point polylines that start at nominalPosition; all four conditions
		 * must hold for any to appear. Example: position (48.0, 11.0) and exit vector (0.0003,
		 * 0.0004) give an end point of (48.0003, 11.0004). With bothDirections a second line goes
		 * to (47.9997, 10.9996).
		 */
		public Collection<PolylineMatchingResult> getMatchingRoads() {
			
			Collection<PolylineMatchingResult> r = new ArrayList<>();

			if (selectedStreetName != null
					&& selectedStreetName.trim().length() > 0
					&& nominalPosition != null
					&& exitVector != null) {
				PolylineMatchingResult pmr = new PolylineMatchingResult();
				List<DtoGeoPosition> polyline = new ArrayList<>();
				polyline.add(nominalPosition);
				polyline.add(new DtoGeoPosition(nominalPosition.getLatitude() + exitVector.getLatitude(), nominalPosition.getLongitude() + exitVector.getLongitude()));
				pmr.polyline = polyline;
				r.add(pmr);
				if (bothDirections) {
					pmr = new PolylineMatchingResult();
					polyline = new ArrayList<>();
					polyline.add(nominalPosition);
					polyline.add(new DtoGeoPosition(nominalPosition.getLatitude() - exitVector.getLatitude(), nominalPosition.getLongitude() - exitVector.getLongitude()));
					pmr.polyline = polyline;
					r.add(pmr);
				}
			}
			
			return r;
		}
		
		/**
		 * Children are built on the Swing thread: at once if already on it, otherwise later
		 * through invokeLater.
		 */
		public SmartZoneMapComponent() {
			Runnable r = () -> {
				createChildren();
				setPinMode(true);
			};
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeLater(r);
		}
		
		public void setLogoImage() {
			pinIconLabel.setIcon(PartnerFeedIncidentProvider.this.getIcon());
			repaint();
		}

		/**
		 * Only one of the pin and detail panels is visible at a time; revalidate makes the layout
		 * pick up the change.
		 */
		@Override
		public void setPinMode(boolean isPinMode) {
			this.pinMode = isPinMode;
			
			pinContentPanel.setVisible(pinMode);
			detailContentPanel.setVisible(!pinMode);

			revalidate();
			repaint();
		}
		
		@Override
		public void setSelected(boolean isSelected) {
			PartnerFeedIncidentProvider.this.parent.setSelected(isSelected);
		}

		@Override
		public boolean isPinMode() {
			return false;
		}

		@Override
		public boolean isSelected() {
			return PartnerFeedIncidentProvider.this.parent.isSelected();
		}

		@Override
		public boolean isActive() {
			return true;
		}

		@Override
		public boolean isMouseCapturing() {
			return PartnerFeedIncidentProvider.this.parent.getMapPage().isMouseCapturing();
		}
		
		public void setSensorName(String name) {
			sensorNameLabel.setText(name);
			idLabel.setText(name);
		}

		protected void createChildren() {

			MapComponentMouseHandler mouseHandler = new MapComponentMouseHandler(this);

			pinContentPanel = new JPanel();
			pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.PAGE_AXIS));
			pinContentPanel.setOpaque(false);
			pinContentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			pinContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
			pinContentPanel.addMouseListener(mouseHandler);
			pinContentPanel.addMouseMotionListener(mouseHandler);
			addPinView(pinContentPanel);
			add(pinContentPanel);
			
			detailContentPanel = new JPanel();
		}

		private void addPinView(Container container) {
			// The same assignment stores the label in pinIconLabel, which setLogoImage changes
			// later.
			JLabel label = pinIconLabel = new JLabel(SvgIcon.getIcon("images/at-work.svg", 100, null));
			label.setAlignmentX(0.5f);
			label.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
			container.add(label);

			// Reads the name field, so createGui must have run before any marker is built; both
			// constructors call it before creating one.
			label = sensorNameLabel = new JLabel(instanceNameTextField.getText());
			label.setAlignmentX(0.5f);
			label.setForeground(Color.WHITE);
			container.add(label);
			
			pinSubComponent = new JPanel();
			pinSubComponent.setLayout(new BoxLayout(pinSubComponent, BoxLayout.PAGE_AXIS));
			pinSubComponent.setOpaque(false);
			container.add(pinSubComponent);
		}
		
		@Override
		public JComponent getSubComponentContainer() {
			return pinSubComponent;
		}

		@Override
		public Dimension getPreferredSize() {
			
			// isActive always returns true, so TINY is used only when the panel for the current
			// mode does not exist yet.
			JComponent content = pinMode ? pinContentPanel : detailContentPanel;
			
			if (isActive() && content != null) {
				return SmartZoneMapDrawUtil.calculatePreferredSize(content, xArrow, yArrow);
			} else {
				return PowerUnit.TINY;
			}
		}
		
		@Override
		public void paintComponent(Graphics gr) {

			Graphics2D g = (Graphics2D) gr;
			
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			JComponent childComponent = pinMode ? pinContentPanel : detailContentPanel;
				
			// The helper draws the frame and arrow in green and returns where the content starts;
			// that point is stored as the position offset for getPositionOffset.
			Point effectiveZeroPoint = SmartZoneMapDrawUtil.paintComponent(g, this, childComponent, pinMode, PartnerFeedIncidentProvider.this.parent.isSelected(), xArrow, yArrow, Color.GREEN);

			setPositionOffset(effectiveZeroPoint.x, effectiveZeroPoint.y);
		}
		
		@Override
		public Point getPositionOffset() {
			return new Point(xOffset, yOffset);
		}
		
		@Override
		public void setPositionOffset(int x, int y) {
			this.xOffset = x;
			this.yOffset = y;
		}
		
		@Override
		public Point getArrowPosition() {
			return new Point(xArrow, yArrow);
		}
		
		@Override
		public void setArrowPosition(int x, int y) {
			this.xArrow = x;
			this.yArrow = y;
		}
		
		@Override
		public void savePositionHint() {
			// Saves the current arrow point as a placement hint under the parent's id.
			PartnerFeedIncidentProvider.this.parent.getMapPage().addSensorLocationHint(PartnerFeedIncidentProvider.this.parent.getId(), new Point(xArrow, yArrow));
		}
	}

	@Override
	public void populateMessage(PartnerFeedInstancePayload msg) {
		
		msg.providerName = "Incident";

		if (nominalPosition != null) {
			msg.nominalPosition = new DtoGeoPosition(nominalPosition.getLatitude(), nominalPosition.getLongitude());
		}
		
		msg.instanceName  = instanceNameTextField.getText();
		// A blank name is saved as null, the same rule setSensorName applies.
		if (msg.instanceName != null && msg.instanceName.trim().isEmpty())
			msg.instanceName = null;
		
		msg.showAsUnit = showAsUnitOnMap;
		
		msg.showOnlyWhenAlerting = showOnMapOnlyDuringAlert;

		if (exitVector != null) {
			msg.exitVector = new DtoGeoPosition(exitVector.getLatitude(), exitVector.getLongitude());
		}
		
		if (selectedStreetName != null)
			msg.streetName = selectedStreetName;
		
		msg.bothDirections = bothDirections;
	}
	
	static {
		// Runs when the class is initialized and registers it with the factory under "Incident".
		PartnerFeedProviderFactory.registerProvider("Incident", PartnerFeedIncidentProvider.class, true);
	}

	private PartnerFeedInstancePayload initialState = new PartnerFeedInstancePayload();
	/**
	 * Lookup results keyed by distance; the TreeMap keeps the nearest road first.
	 */
	private Map<Double, PolylineMatchingResult> matchingRoads;

	/**
	 * Runs the comparison on the Swing thread because it toggles the warning. It notifies the map
	 * page only when the result flips, or on the first run.
	 */
	private void detectChanges() {
		SwingUtilities.invokeLater(() -> {
			boolean changeStatus = settingsHaveChanged();
			unsavedChangeWarning.setVisible(changeStatus);
			if (hasUnsavedChanges == null || hasUnsavedChanges != changeStatus) {
				hasUnsavedChanges = changeStatus;
				parent.getMapPage().checkPartnerFeedUnsavedChanges();
			}
		});
	}

	/**
	 * Compares position, name, street name, show-on-map flag and bothDirections with the baseline
	 * and returns true at the first difference. Null and non-null count as different, and two
	 * nulls count as equal.
	 */
	private boolean settingsHaveChanged() {
		
		if (positionsAreEquivalent(nominalPosition, initialState.nominalPosition) == false)
			return true;
		
		// this is a nullable field
		if (instanceName == null
				&& initialState.instanceName == null) {
			// both null, do nothing intentionally
		} else {
			if (instanceName == null)
				return true; // other is not null
			
			if (initialState.instanceName == null)
				return true; // other is not null

			if (instanceName.equals(initialState.instanceName) == false)
				return true;
		}
		
		// this is a nullable field
		if (selectedStreetName == null
				&& initialState.streetName == null) {
			// both null, do nothing intentionally
		} else {
			if (selectedStreetName == null)
				return true; // other is not null
			
			if (initialState.streetName == null)
				return true; // other is not null

			if (selectedStreetName.equals(initialState.streetName) == false)
				return true;
		}
		
		// may be unset on a recently instantiated instance
		if (initialState.showAsUnit == null) {
			// A baseline without the flag counts as false, so a true flag is a change.
			if (showAsUnitOnMap)
				return true;
		} else {
			if (showAsUnitOnMap != initialState.showAsUnit) 
				return true;
		}
		
		if (bothDirections != initialState.bothDirections)
			return true;
		
		return false;
	}

	/**
	 * Hides the editor and shows content with a Cancel button in a panel added to the parent's
	 * panel. The panel is created on the first call and reused, and its sizes are copied from the
	 * editor so the layout does not jump.
	 */
	private void showMessage(String content) {
		
		Dimension preferredSize = null;
		
		if (messagePanel == null) {
			messagePanel = new JPanel();
			messagePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
			messagePanel.setForeground(Color.black);
			messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.PAGE_AXIS));
			parent.getGuiPanel().add(messagePanel);
		}

		if (guiPanel != null) {
			messagePanel.setMinimumSize(guiPanel.getMinimumSize());
			messagePanel.setMaximumSize(guiPanel.getMaximumSize());
			preferredSize = guiPanel.getPreferredSize();
			messagePanel.setPreferredSize(preferredSize);

			guiPanel.setVisible(false);
		}
		
		

		messagePanel.removeAll();
		JTextArea textArea;
		if (preferredSize == null) {
			textArea = new JTextArea(1, 30);
		} else {
			// Widens a one-line text area from 20 columns until it reaches the editor's preferred
			// width or 50 columns, then uses one column less so it fits. Example: if 34 columns
			// first reaches the width, 33 is used.
			int charWidth = 20;
			textArea = new JTextArea(1, charWidth);
			while (charWidth < 50 && textArea.getPreferredSize().getWidth() < preferredSize.getWidth()) {
				charWidth++;
				textArea = new JTextArea(1, charWidth);
			}
			textArea = new JTextArea(1, charWidth-1);
		}
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.append(content);
		textArea.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		messagePanel.add(textArea);
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Ends an active capture before hiding the message and bringing the editor back.
				if (parent.getMapPage().isMouseCapturing()) {
					parent.getMapPage().cancelMouseCapture();
				}
				messagePanel.setVisible(false);
				guiPanel.setVisible(true);
			}
		});
		messagePanel.add(cancelButton);
		messagePanel.add(Box.createVerticalGlue());

		messagePanel.setVisible(true);

		messagePanel.revalidate();
		messagePanel.repaint();
	}

	@Override
	public boolean shouldShowUnit() {
		// No marker means no position, so the unit is hidden whatever the checkbox says.
		if (mapComponent == null) {
			return false;
		}
		return showAsUnitOnMap;
	}

	@Override
	public Icon getIcon() {
		// incident icon / image
		return SvgIcon.getIcon("images/at-work.svg", 30, null);
	}

	@Override
	public boolean hasUnsavedChanges() {
		// A null flag, before the first change check, counts as no unsaved changes.
		return Boolean.TRUE.equals(hasUnsavedChanges);
	}
	
	/**
	 * Rebuilds the street labels and combo box after a lookup and shows the selector instead of
	 * the current-street panel. An empty result clears the street and exit vector and sets
	 * bothDirections to true.
	 */
	private void setMatchingRoads(Collection<PolylineMatchingResult> items) {
		streetMatchesByName.clear();
		String name;
		streetMatchCurrentSelectionPanel.setVisible(false);
		streetSnapSelectorPanel.setVisible(true);
		if (items == null
				|| items.size() < 1) {
			streetSnapSelector.removeAllItems();
			selectedStreetName = null;
			exitVector = null;
			bothDirections = true;
			streetSnapSelector.addItem("no matching streets found");
			streetSnapSelector.repaint();
		} else {
			// One-way roads get one entry. Two-way roads get three: the matched direction, the
			// opposite direction with a negated exit vector, and a "both ways" entry that reuses
			// the original match. A label that is already present is overwritten.
			for (PolylineMatchingResult pmr : matchingRoads.values()) {
				String direction = classifyDirection(pmr.exitVector);
				name = direction + " " + pmr.road.name;
				streetMatchesByName.put(name, pmr);
				if (pmr.road.oneWay == false) {
					name = oppositeDirection(direction) + " " + pmr.road.name;
					// The opposite-direction copy holds only the normal point and the flipped exit
					// vector; its road stays unset.
					PolylineMatchingResult pmr2 = new PolylineMatchingResult();
					pmr2.normalPoint = pmr.normalPoint;
					pmr2.exitVector = new DtoGeoPosition(-pmr.exitVector.getLatitude(), -pmr.exitVector.getLongitude());
					streetMatchesByName.put(name, pmr2);
					name = direction + "/" + oppositeDirection(direction) + " (both ways) " + pmr.road.name;
					streetMatchesByName.put(name, pmr);
				}
				// The combo box is cleared and refilled from the whole map, so it ends up listing
				// every label in insertion order.
				streetSnapSelector.removeAllItems();
				for (String n : streetMatchesByName.keySet())
					streetSnapSelector.addItem(n);
				streetSnapSelector.repaint();
			}
		}
		detectChanges();
	}
	
	/**
	 * Applies a combo box choice: snaps the position to the match's point on the road and sets the
	 * direction. The "both ways" label turns on bothDirections. A null name or match only clears
	 * the street name.
	 */
	private void selectMatchingStreet(String name, PolylineMatchingResult item) {
		if (name != null && item != null) {
			selectedStreetName = name;
			bothDirections = selectedStreetName.contains(" (both ways) ");
			
			nominalPosition = item.normalPoint;
			nominalPositionTextCurrentValue = "" + nominalPosition;
			nominalPositionTextField.setText(nominalPositionTextCurrentValue);
			
			// Replaces the lookup results with an empty map once a choice is made.
			matchingRoads = new TreeMap<>();
			
			exitVector = item.exitVector;
			// Taken from the unscaled vector; only its direction matters, since it is a quarter
			// turn of the exit vector.
			escapeVector = new DtoGeoPosition(-exitVector.getLongitude(), exitVector.getLatitude());
			
			// normalize the exit vector to a fixed length
			double magnitude = Math.hypot(exitVector.getLatitude(), exitVector.getLongitude());
			// Scales the vector to a length of 0.0005 degrees. Example: (0.003, 0.004) has length
			// 0.005 and becomes (0.0003, 0.0004). A zero-length vector gives NaN parts.
			exitVector = new DtoGeoPosition(exitVector.getLatitude()/magnitude * 0.0005, exitVector.getLongitude()/magnitude * 0.0005);

		} else {
			selectedStreetName = null;
		}
		
		detectChanges();
		
		parent.getMapPage().scheduleMapUpdate(false, true);
	}

	/**
	 * Asks the Overpass service for ways around pos on the I/O thread pool. The listener matches
	 * each named road against pos and passes the sorted results to setMatchingRoads.
	 */
	private void streetLookup(DtoGeoPosition pos) {
		matchingRoads = null;
		OverpassResponseListener listener = new OverpassResponseListener() {
			@Override
			public void setOverpassResponse(OverpassResponse response) {
				try {
					List<OsmRoad> roads = parseOverpassResponse(response);
					
					// match named roads against the position, sorted by distance
					Map<Double, PolylineMatchingResult> sortedRoads = new TreeMap<>();
					PolylineMatchingResult result;
					for (OsmRoad r : roads) {
						// Unnamed ways are skipped, since the combo box labels need a name.
						if (r.name == null)
							continue;
						result = matchPointWithPolyline(pos, r.geoPoints);
						if (result != null) {
							// Keeps every road when distances tie by nudging the key up. Example:
							// a second road at 12.5 is stored at 12.5001 and a third at 12.5002.
							while (sortedRoads.get(result.distance) != null) {
								result.distance += 0.0001;
							}
							result.road = r;
							sortedRoads.put(result.distance, result);
						} else {
							Log.warn(LOG_ID, "could not match " + pos + " with " + r.geoPoints + "  name=" + r.name);
						}
					}

					matchingRoads = sortedRoads;

					// clear old options refresh menu
					setMatchingRoads(matchingRoads != null ? matchingRoads.values() : null);
					
					if (matchingRoads != null) {
						String mes = "Found roads";
						String direction;
						for (Entry<Double,PolylineMatchingResult> e : sortedRoads.entrySet()) {
							direction = classifyDirection(e.getValue().exitVector) + " ";
							// The log line lists distance, speed limit, highway type, direction
							// and name for each road.
							mes += "\nd="+e.getKey() + "   " + e.getValue().road.speedLimit + "  " + e.getValue().road.highwayType + " " + direction + e.getValue().road.name;
							if (e.getValue().road.oneWay)
								mes += " (one way)";
						}
						Log.info(LOG_ID, "\n\n\n" + mes + "\n");
						Log.info(LOG_ID, streetMatchesByName.keySet() + "");
					} else {
						Log.info(LOG_ID, "\n\n\nNO MATCHING ROADS\n\n");
					}

				} catch (Exception e) {
					Log.error(LOG_ID, "processing streetmatch", e);
				}
			}
			@Override
			public void setOverpassError(Exception errorException) {
				Log.error(LOG_ID, "There was an error searching streetmaps", errorException);
			}
		};
		
		double lat = pos.getLatitude();
		double lon = pos.getLongitude();
		// Overpass QL: every way within 90 metres of the point, then ">" adds their nodes so the
		// road shapes can be built.
		String queryString = "[out:json][timeout:25];" 
				+ "(way(around:90," 
				+ lat + "," 
				+ lon 
				+ ");>;);out;";
		OpenStreetMapOverpassClient overpassClient = new OpenStreetMapOverpassClient(listener, queryString);
		CommandCenter.ioThreadPool.submit(overpassClient);
	}

	/**
	 * Replaces the editor with a loading spinner and a "Calling Service" label, using the same
	 * message panel and sizing as showMessage.
	 */
	private void showSpinner() {
		
		if (messagePanel == null) {
			messagePanel = new JPanel();
			messagePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
			messagePanel.setForeground(Color.black);
			messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.PAGE_AXIS));
			parent.getGuiPanel().add(messagePanel);
		}

		SwingUtilities.invokeLater(() -> {
			Dimension min = guiPanel.getMinimumSize();
			Dimension pref = guiPanel.getPreferredSize();
			Dimension max = guiPanel.getMaximumSize();
			messagePanel.setMinimumSize(min);
			messagePanel.setMaximumSize(max);
			messagePanel.setPreferredSize(pref);
			messagePanel.removeAll();

			JLabel spinner = new JLabel(EasyIcon.getIcon(PartnerFeedIncidentProvider.SPINNER_IMAGE_PATH));
			spinner.setAlignmentX(Component.CENTER_ALIGNMENT);
			messagePanel.add(spinner);
			JLabel label = new JLabel("Calling Service");
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			messagePanel.add(label);
			guiPanel.setVisible(false);
			messagePanel.setVisible(true);
		});
	}

	/**
	 * Restores the editor and empties the message panel; does nothing if no message panel was ever
	 * created.
	 */
	private void hideSpinner() {
		if (messagePanel != null)
			SwingUtilities.invokeLater(() -> {
				messagePanel.setVisible(false);
				guiPanel.setVisible(true);
				messagePanel.removeAll();
			});
	}
}
