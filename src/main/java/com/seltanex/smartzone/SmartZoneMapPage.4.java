package com.seltanex.smartzone;
import com.seltanex.commandcenter.AbstractMapComponent;
import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.JobsiteNode;
import com.seltanex.commandcenter.MapTilerFactory;
import com.seltanex.commandcenter.PartnerFeedProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.PowerUnitCamera;
import com.seltanex.commandcenter.TrafficServiceProvider;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightManagementPanel;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.GeoPosition;

public class SmartZoneMapPage extends JPanel implements  ActionListener, ControlCenterTab {

	//####  INSTANCE VARIABLES  ####################
	private HashMap<String, PowerUnit> allUnitsBySolarnetId = new HashMap<>();
	private Set<PowerUnit> visibleUnits = new HashSet<>();
	private Map<String, TrafficServiceProvider> trafficSensorComponentsById = new HashMap<>();
	private Map<String, PartnerFeedProvider> partnerFeedComponentsById = new HashMap<>();
	private Map<String, PartnerFeedProvider> dynamicTrackingComponentsById = new HashMap<>();
	private List<SourceMapData> visibleSources = new ArrayList<>();
	private Map<String, SmartZoneSensorMapComponent> visibleSensors = new HashMap<>();
	private boolean haveUnits;
	private boolean haveSensors;
	private boolean haveJobsites;
	private boolean streetMapQueryStarted;
	/**
	 * Insertion order is kept, so jobsites are assigned in the order they were added.
	 */
	private final Map<String, JobsiteNode> allJobsites = new LinkedHashMap<>();
	private final Map<String, JobsiteNode> visibleJobsites = new HashMap<>();
	private final Map<String, Set<GeoPosition>> jobsiteLocations = new HashMap<>();
	/**
	 * This lock guards the unit, sensor and jobsite collections while processJobsites rebuilds
	 * them.
	 */
	private final Object collectionProcessingLock = new Object();
	
	public JXMapKit mapKit;
	DefaultTileFactory mapTileFactory = new MapTilerFactory(MapTilerFactory.streetInfo);
	DefaultTileFactory satelliteTileFactory = new MapTilerFactory(MapTilerFactory.aerialInfo);
	
	private boolean pageIsActiveTab = false;
	private JButton mapInBrowserButton;
	private JButton selectJobsitesButton;
	private JButton zoomInButton;
	private JButton zoomOutButton;
	private JButton clearLocationHintsButton;
	private JButton addPartnerFeedInstanceButton;
	private JButton commitPartnerFeedChangesButton;
	private JToggleButton highlightJobsitesToggleButton;
	private JToggleButton showAllUnitsToggleButton;
	private JToggleButton highlightSpeedsToggleButton;
	private JToggleButton trafficServiceManagerToggleButton;
	private JToggleButton partnerFeedManagerToggleButton ;


	private JComponent trafficServiceManagementPane;
	private JComponent partnerFeedManagementPane;
	private SpeedHighlightManagementPanel speedHighlightManagementPanel;
	
	
	//####  STATIC VARIABLES  #######################
	private static BoundingBox northAmericaDefaultZoom = new BoundingBox();

	
	private ActiveTaskTracker taskTracker = new ActiveTaskTracker();

	private JComponent partnerFeedInstanceContainer;

	private JComponent createPartnerFeedPanel()
	{
		final JComponent panel;
		{
			JPanel box = new JPanel();
			box.setLayout(new BoxLayout(box, BoxLayout.PAGE_AXIS));
			box.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

			panel = box;
		}
		
		AbstractButton current;
		// A wide maximum lets BoxLayout stretch each button to the panel width, while its height
		// is capped at 50 px.
		final int sideBarButtonWidth = 1000;
		final int sideBarButtonHeight = 50;

		current = addPartnerFeedInstanceButton = new JButton(TR.get("Add Partner Feed Alert"));
		panel.add(current);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(sideBarButtonWidth, sideBarButtonHeight));
		current.setEnabled(true);
		
		current = commitPartnerFeedChangesButton = new JButton(TR.get("Save Partner Feed Changes"));
		panel.add(current);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(sideBarButtonWidth, sideBarButtonHeight));
		current.setEnabled(true);

		partnerFeedInstanceContainer = new JPanel();
		partnerFeedInstanceContainer.setBorder(BorderFactory.createEmptyBorder(1,1,1,18));
		partnerFeedInstanceContainer.setLayout(new BoxLayout(partnerFeedInstanceContainer, BoxLayout.PAGE_AXIS));
		JScrollPane sp = new JScrollPane(partnerFeedInstanceContainer);
		// Rows in the partner feed list must fit the panel width, because horizontal scrolling is
		// disabled.
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// A unit increment of 16 px makes wheel scrolling move a usable distance instead of one
		// pixel.
		sp.getVerticalScrollBar().setUnitIncrement(16);
        panel.add(sp);
        
        return panel;
	}

        
        /**
         * Callers must create speedHighlightManagementPanel, trafficServiceManagementPane and
         * partnerFeedManagementPane before this method, because each toggle sets its pane's
         * visibility from its saved preference.
         */
        private JComponent createSideBar()
	{
		final JComponent sideBar;
		{
			JPanel box = new JPanel();
			box.setLayout(new BoxLayout(box, BoxLayout.PAGE_AXIS));
			box.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

			sideBar = box;
		}

		
		AbstractButton current;
		final int sideBarButtonWidth = 1000;
		final int sideBarButtonHeight = 50;

		current = mapInBrowserButton = new JButton(TR.get("Map In Web Browser"));
		sideBar.add(current);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(sideBarButtonWidth, sideBarButtonHeight));
		current.setEnabled(false);

		
		// ##### ADD THE HIGHLIGHT SPEEDS TOGGLE ##########
		sideBar.add(Box.createVerticalStrut(16));
		current = highlightSpeedsToggleButton = new JToggleButton(TR.get("Speed Highlights"));
		sideBar.add(current);
		// Toggle states are restored from these preference keys. Renaming a key loses the stored
		// setting and falls back to the default given here.
		current.setSelected(CommandCenter.preferences.getBoolean("SmartZone Map Highlight Speeds", true));
		speedHighlightManagementPanel.setVisible(current.isSelected());
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(sideBarButtonWidth, sideBarButtonHeight));
		speedHighlightManagementPanel.setVisible(current.isSelected());
		
		
		// ##### ADD THE TRAFFIC SERVICE MANAGER TOGGLE ##########
		current = trafficServiceManagerToggleButton = new JToggleButton(TR.get("Traffic Service Manager"));
		sideBar.add(current);
		current.setSelected(CommandCenter.preferences.getBoolean("SmartZone Map Traffic Service Manager Toggle Button", false));
		trafficServiceManagementPane.setVisible(current.isSelected());
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(sideBarButtonWidth, sideBarButtonHeight));
		
		// ##### ADD THE PARTNER MANAGER TOGGLE ##########
		current = partnerFeedManagerToggleButton = new JToggleButton(TR.get("Waze Alert Manager"));
		sideBar.add(current);
		current.setSelected(CommandCenter.preferences.getBoolean("SmartZone Map Partner Feed Manager Toggle Button", false));
		partnerFeedManagementPane.setVisible(current.isSelected());
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(sideBarButtonWidth, sideBarButtonHeight));

		
		// ##### ADD THE HIGHLIGHT JOBSITES TOGGLE @###########
		current = highlightJobsitesToggleButton = new JToggleButton(TR.get("Highlight Jobsites"));
		sideBar.add(current);
		current.setSelected(CommandCenter.preferences.getBoolean("SmartZone Map Highlight Jobsites", true));
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(sideBarButtonWidth, sideBarButtonHeight));

		
		// #### ADD THE JOBSITES SELECTION BUTTON #############
		current = selectJobsitesButton = new JButton(TR.get("Select Jobsites"));
		sideBar.add(current);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(sideBarButtonWidth, sideBarButtonHeight));

		
		// ##### ADD THE SHOW ALL UNITS TOGGLE @###############
		current = showAllUnitsToggleButton = new JToggleButton(TR.get("Show All Units"));
		sideBar.add(current);
		current.setSelected(CommandCenter.preferences.getBoolean("SmartZone Map Show All Units", true));
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(sideBarButtonWidth, sideBarButtonHeight));
		
		
		// #### ADD THE CLEAR LOCATION HINTS BUTTON @############
		current = clearLocationHintsButton = new JButton(TR.get("Clear Location Hints"));
		sideBar.add(current);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(sideBarButtonWidth, sideBarButtonHeight));

		
		// The group makes Map and Satellite mutually exclusive.
		ButtonGroup mapTypeBG = new ButtonGroup();
		sideBar.add(Box.createVerticalStrut(32));
		
		sideBar.add(current = new JToggleButton(TR.get("Map")));
		mapTypeBG.add(current);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The center and zoom are read before the tile factory is swapped and restored
				// after it, so switching map type keeps the current view.
				GeoPosition pos = mapKit.getCenterPosition();
				int zoom = mapKit.getMainMap().getZoom();
				mapKit.setTileFactory(mapTileFactory);
			    mapKit.setCenterPosition(pos);
			    mapKit.setZoom(zoom);
			}});
		// setSelected marks the button without firing its action listener, so the tile factory is
		// not changed here.
		current.setSelected(true);
		current.setMaximumSize(new Dimension(sideBarButtonWidth, sideBarButtonHeight));

		sideBar.add(current = new JToggleButton(TR.get("Satellite")));
		mapTypeBG.add(current);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				GeoPosition pos = mapKit.getCenterPosition();
				int zoom = mapKit.getMainMap().getZoom();
				mapKit.setTileFactory(satelliteTileFactory);
			    mapKit.setCenterPosition(pos);
			    mapKit.setZoom(zoom);
			    
			}});
		current.setMaximumSize(new Dimension(sideBarButtonWidth, sideBarButtonHeight));


		
		// #### ADD THE MAP ZOOM IN  BUTTON @###############
		sideBar.add(Box.createVerticalStrut(32));
		current = zoomInButton = new JButton(TR.get("Zoom In"));
		sideBar.add(current);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(sideBarButtonWidth, sideBarButtonHeight));
		
		// #### ADD THE MAP RECENTER BUTTON @###############
		sideBar.add(current = new JButton(TR.get("Recenter")));
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(sideBarButtonWidth, sideBarButtonHeight));
		current.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				recenterMap();
				
			}});
		

		
		// #### ADD THE MAP ZOOM OUT  BUTTON @###############
		current = zoomOutButton = new JButton(TR.get("Zoom Out"));
		sideBar.add(current);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(sideBarButtonWidth, sideBarButtonHeight));
		
		sideBar.add(Box.createVerticalGlue());	


		return sideBar;
	}
	
	private void recenterMap() {
		// The box covers visible units plus any visible sensor whose position is displayable.
		BoundingBox zoomBox = calculateBoundingBox(visibleUnits);
		
		if(visibleSensors.size() > 0) {
			zoomBox.addLocations(visibleSensors.values().stream()
					.map(s -> s.getGeoPosition())
					.filter(pos -> SmartZoneMapDrawUtil.positionIsDisplayable(pos))
					.toArray(GeoPosition[]::new));
		}
		recenterMap(zoomBox);
	}
	
	private void recenterMap(BoundingBox box) {
		final BoundingBox effectiveBox;
		// With no units or sensors to frame, the view falls back to the default North America box.
		if(box.numPoints() < 1) {
			effectiveBox = northAmericaDefaultZoom;
		} else {
			effectiveBox = box;
		}
		
		// The map is changed on the event dispatch thread, and pin mode is set only after the new
		// center and zoom are applied.
		SwingUtilities.invokeLater(() -> {
			mapKit.setCenterPosition(new GeoPosition(effectiveBox.centerX(), effectiveBox.centerY()));
			JXMapViewer main_map = mapKit.getMainMap();
			// A box with zero width or height cannot be fitted, for example a single point, so it
			// gets a fixed zoom instead.
			if (effectiveBox.width() > 0 && effectiveBox.height() > 0) {
				// The zoom is reset to the tile factory's minimum, but never below 3, before the
				// view is fitted to the box's positions.
				main_map.setZoom(Math.max(3,mapKit.getMainMap().getTileFactory().getInfo().getMinimumZoomLevel()));
				main_map.calculateZoomFrom(effectiveBox.positionsSet);
			} else {
				main_map.setZoom(Math.max(3,main_map.getTileFactory().getInfo().getMinimumZoomLevel()));
			}
			setPinModeAllComponents(true);
		});
	}
	
	private void requestSensorData(SourceMapData smd)
	{
		MsgItsDataSources.ItsSource source = smd.getSource();
		// The old reading is cleared and redrawn first, so a stale value is not shown while the
		// history request is pending.
		smd.getMapComponentProvider().setReadingValue(null);
		smd.getMapComponentProvider().refresh();
		try
		{
			MsgSensorHistory msg = new MsgSensorHistory();
			msg.query = true;
			msg.sensorID = source.getSensorId();
			msg.lane = source.lane;
			msg.readingType = source.readingType;
			msg.endDate = System.currentTimeMillis();
			// 30 * 60 * 1000 = 1,800,000 ms, so the request covers the last half hour ending now.
			msg.startDate = msg.endDate - (30 * 60 * 1000);  // request history for the last half hour
			CommandCenter.sendControlMessage(msg);
		} catch (Exception | Error ex)
		{
			Log.error("SmartZoneMapPage", ex);
		}
	}
	
	private void requestTrafficSensorData(TrafficServiceProvider tsp) {
		// Set the value to null so it shows as not initialized.
		tsp.setNewReadingValue(null, null);
		try
		{
			MsgSensorHistory msg = new MsgSensorHistory();
			msg.query = true;
			msg.sensorID = tsp.getSensorId();
			msg.lane = -1;
			msg.readingType = tsp.getReadingType();
			msg.endDate = System.currentTimeMillis();
			// The window is the same 1,800,000 ms half hour as for ITS sources.
			msg.startDate = msg.endDate - (30 * 60 * 1000);  // request history for the last half hour
			CommandCenter.sendControlMessage(msg);
		} catch (Exception | Error ex)
		{
			Log.error("SmartZoneMapPage", ex);
		}
	}
	

	private void requestSourceUpdate()
	{
		MsgItsDataSources request = new MsgItsDataSources();
		request.query = true;
		try
		{
			CommandCenter.sendControlMessage(request);
		} catch (Exception | Error ex)
		{
			Log.error("SmartZoneMapPage", ex);
		}
	}

	public void processJobsites() {
		processJobsites(null);
	}

	/**
	 * Rebuilds every map child from scratch. A call from another thread is re-posted to the event
	 * dispatch thread, so the Swing work and the collection rebuild only run there, under
	 * collectionProcessingLock.
	 */
	public void processJobsites(Long taskId) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> processJobsites(taskId));
			return;
		}

		// start over with the visibleUnits and assign them all to jobsites
		// Remove units from the map.
		synchronized (collectionProcessingLock) {
			for (PowerUnit unit : allUnitsBySolarnetId.values()) {
				AbstractMapComponent mapComp = unit.getSmartZoneMapComponent();
				if (mapComp == null) {
					continue;
				}
				try {
					JComponent comp = mapComp.getSubComponentContainer();
					if (comp != null) comp.removeAll();
				} catch(UnsupportedOperationException err) {
					
				}
				mapComp.inactivate();
			}
			// This clears every child of the main map, including sensors, partner feeds and
			// traffic services, so all of them must be added again below.
			mapKit.getMainMap().removeAll();

			visibleUnits.clear();

			jobsiteLocations.clear();
			visibleSensors.clear();
			visibleSources.clear();


			// With Show All Units on, every unit with a displayable position is visible and all
			// jobsites are assigned. Otherwise only the selected jobsites are passed.
			if (showAllUnitsToggleButton.isSelected()) {
				for (PowerUnit u: allUnitsBySolarnetId.values()) {
					if (SmartZoneMapDrawUtil.positionIsDisplayable(u.geoPosition)) {
						visibleUnits.add(u);
					}
				}
				assignUnitsToJobsites(allJobsites.values());
			} else {
				assignUnitsToJobsites(visibleJobsites.values());
			}

			// Re-add units to the map.
			for (PowerUnit unit : visibleUnits) {
				AbstractMapComponent mapComp = unit.getSmartZoneMapComponent();
				if (mapComp == null) {
					continue;
				}
				mapKit.getMainMap().add(mapComp);
				
				// Components are always added, but they are activated and their camera data
				// refreshed only while this page is the active tab. Attached cameras are refreshed
				// through their own map components.
				if(pageIsActiveTab) {
					mapComp.activate();
					if(unit instanceof PowerUnitCamera) {
						((PowerUnitCamera)unit).refreshCameraData(mapComp);
					}
					for(PowerUnit attachedUnit : unit.getAttachedUnits()) {
						if(attachedUnit instanceof PowerUnitCamera) {
							AbstractMapComponent attachedMapComp = attachedUnit.getSmartZoneMapComponent();
							((PowerUnitCamera)attachedUnit).refreshCameraData(attachedMapComp);
						}
					}
				}
				mapComp.setVisible(true);
				Point2D ap = mapComp.getArrowPosition();
				// An arrow position of (0,0) counts as unset. The default is the horizontal middle
				// of the visible child, 20 px below its preferred height; a 120x40 child gives
				// (60, 60).
				if (ap.getX()==0 && ap.getY() ==0) {
					Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapComp);
					if (contentComponent == null) {
						Log.error("SmartZoneMapPage", "no visible component for " + mapComp);
						// The component is already on the map and visible, so skipping leaves it
						// shown with its arrow unset.
						continue;
					}
					Dimension dim = contentComponent.getPreferredSize();
					mapComp.setArrowPosition(dim.width/2, dim.height+20);
				}
			}
			// A sensor's arrow is defaulted before it is added, but only when a visible child
			// exists to measure.
			for (SmartZoneSensorMapComponent comp: visibleSensors.values()) {
				if (comp.getSmartZoneMapComponent() != null) {
					Point2D ap = comp.getSmartZoneMapComponent().getArrowPosition();
					if (ap.getX()==0 && ap.getY() ==0) {
						Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(comp.getSmartZoneMapComponent());
						if (contentComponent != null) {
							Dimension dim = contentComponent.getPreferredSize();
							comp.getSmartZoneMapComponent().setArrowPosition(dim.width/2, dim.height+20);
						}
					}
					mapKit.getMainMap().add(comp.getSmartZoneMapComponent());
				}
			}
			
			for (Entry<String, PartnerFeedProvider> e: partnerFeedComponentsById.entrySet()) {
				if (e.getValue().shouldShowUnit()) {
					mapKit.getMainMap().add(e.getValue().getSmartZoneMapComponent());
				}
			}
			for (Entry<String, PartnerFeedProvider> e: dynamicTrackingComponentsById.entrySet()) {
				if (e.getValue().shouldShowUnit()) {
					mapKit.getMainMap().add(e.getValue().getSmartZoneMapComponent());
				}
			}
			for (Entry<String, TrafficServiceProvider> e: trafficSensorComponentsById.entrySet()) {
				if (e.getValue().shouldShowUnit()) {
					mapKit.getMainMap().add(e.getValue().getSmartZoneMapComponent());
				}
			}
			// Street map queries start only when units, sensors and jobsites have all been
			// received, something is visible, unit positions are initialized and fewer than two
			// tracked tasks remain.
			if ((!streetMapQueryStarted) &&  haveUnits && haveSensors && haveJobsites && (visibleUnits.size() > 0 || visibleSensors.size() > 0) && unitPositionsAreInitialized() && taskTracker.remaining() < 2) {
				streetMapQueries();
			}
			speedHighlightManagementPanel.processStreetMapHighlights();
			// A task is removed only after the whole rebuild finishes, so remaining() still counts
			// this task during the check above.
			if (taskId != null) {
				taskTracker.removeTask(taskId);
			}
		}

	}	
}
