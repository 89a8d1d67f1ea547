/*
 * Shows power units, ITS sensors, traffic service sensors and partner-feed alerts as labelled
 * components on a JXMapViewer tile map, with sidebar panels for map options and for editing and
 * saving traffic service and partner feed instances. Data enters through setJobsiteStructure,
 * sensorHistory, partnerFeedMessage, trafficServiceMessage and scenarios. processJobsites then
 * rebuilds the visible units, sensors and sources on the Swing event thread and re-adds their
 * components, and MapOverlayPainter moves each component onto its point on every paint.
 * repositionComponents sets each label's arrow offset in stages: initial placement,
 * one-label-at-a-time nudging of overlapping label groups once street matching is complete, saved
 * location hints, then free-space placement for units without a street match. The shared
 * collections are rebuilt under collectionProcessingLock, which the update timer and the polling
 * timers also take, and the polling timers run only while the tab is active.
 */
package com.seltanex.smartzone;

import com.google.gson.Gson;
import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.JobsiteNode;
import com.seltanex.commandcenter.MapTilerFactory;
import com.seltanex.commandcenter.PartnerFeedComponent;
import com.seltanex.commandcenter.PartnerFeedProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.PowerUnitArrowBoard;
import com.seltanex.commandcenter.PowerUnitCamera;
import com.seltanex.commandcenter.PowerUnitMessageBoard;
import com.seltanex.commandcenter.PowerUnitRadarSpeedTrailer;
import com.seltanex.commandcenter.PowerUnitSolarCommSensor;
import com.seltanex.commandcenter.TrafficServiceProvider;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightManagementPanel;
import com.seltanex.util.GsonFactory;
import com.seltanex.util.RunnableWithParameter;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.GeoPosition;
import com.seltanex.commandcenter.JobsiteStructureBuilder;
import com.seltanex.commandcenter.TrafficServiceComponent;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightComponent;
import com.seltanex.solarnet.PartnerFeedInstancePayload;
import com.seltanex.streetmatch.OpenStreetMapHelper;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import java.util.stream.Stream;
import com.seltanex.commandcenter.AbstractMapComponent;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgSpeedHighlightData;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.Utilities;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JScrollPane;
import org.jxmapviewer.JXMapViewer;
import java.awt.geom.Point2D;
import java.util.Map.Entry;
import javax.swing.ButtonGroup;
import javax.swing.ScrollPaneConstants;
import com.seltanex.commandcenter.PartnerFeedDynamicTrackingProvider;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeedResponse;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.util.AugmentedRunnable;
import java.awt.Rectangle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.jxmapviewer.viewer.Waypoint;
import org.jxmapviewer.viewer.WaypointPainter;
import com.seltanex.commandcenter.PartnerFeedIncidentProvider;
import com.seltanex.graphutil.GrahamScan;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import com.seltanex.gui.ListSelectionDialog;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.util.Arrays;
import java.util.stream.Collectors;
import javax.swing.JOptionPane;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The SmartZone map page: the map with its units, sensors and jobsites, and the
 * panels for managing traffic service sensors, partner feeds and speed highlights.
 * <p>
 * Map tab that places unit and sensor labels around their points without overlap, carving free
 * space out of qtCleanList.
 * <p>
 * Map tab that places power-unit labels and nudges them apart one step per call, so the map can
 * repaint between steps.
 */
@SuppressWarnings("serial")
public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab
{
  	private static final long serialVersionUID = 1L;

	private static final String LOG_ID = "SmartZoneMapPage";

	/**
	 * When true, structure dumps, serialized outgoing messages, label-group listings and placement
	 * traces are logged; being static, it switches that output for every instance at once.
	 */
	private static boolean debug = false;

	/**
	 * Set by streetMatchingComplete() or by GeoClusters.startStreetMapLookup when there are too
	 * many clusters to look up. repositionComponents runs the nudging pass and the free-space
	 * placement only while it is true, and clearMapData sets it back to false.
	 */
	private boolean streetMatchingComplete = false;

	/**
	 * Created in createPartnerFeedPanel. It holds the PartnerFeedComponent rows for saved partner
	 * feeds and for dynamic tracking alerts, and the overlay painter walks its children to draw
	 * their map components and matched roads.
	 */
	private JComponent partnerFeedInstanceContainer;

	/**
	 * Groups nearby unit and sensor labels so that each group needs only one street lookup.
	 * streetMapQueries fills it, and setInitialPositions and the nudging pass read the road found
	 * for each group.
	 */
	private GeoClusters geoClusters = new GeoClusters();

	// This is the period of time we adhere to before doing a full reload of data sources from the ITS data provider.
	private static final long FULL_SOURCE_RELOAD_TIME = 15*60*1000; // 15 minutes in milliseconds

	/**
	 * The same key strings also appear as literals in actionPerformed, createSideBar,
	 * filterJobsites, initializeVisibleJobsites and processOrgChange. Jobsite selections and
	 * speed-highlight data are stored per organization, with the organization id appended to the
	 * key.
	 */
	private static final String JOBSITE_SELECTIONS_PREFERENCE_KEY = "SmartZone Map Selected Jobsites";
	private static final String HIGHLIGHT_JOBSITES_PREFERENCE_KEY = "SmartZone Map Highlight Jobsites";
	private static final String HIGHLIGHT_SPEEDS_PREFERENCE_KEY = "SmartZone Map Highlight Speeds";
	private static final String TRAFFIC_SERVICE_MANAGER_TOGGLE_PREFERENCE_KEY = "SmartZone Map Traffic Service Manager Toggle Button";
	private static final String PARTNER_FEED_MANAGER_TOGGLE_PREFERENCE_KEY = "SmartZone Map Partner Feed Manager Toggle Button";
	public static final String HIGHLIGHT_SPEEDS_DATA_MSG_KEY = "SmartZone Map Highlight Speeds Data Message";

	private static final String SHOW_ALL_UNITS_PREFERENCE_KEY = "SmartZone Map Show All Units";

	CommandCenter controlCenter;
	/**
	 * Organization whose data is loaded. It is null before the first structure and after
	 * clearMapData, so checkForOrgChange treats the next structure as a change. It is also part of
	 * the location-hint preference key.
	 */
	private String currentOrganizationId;

	/**
	 * Both friendly-id and solarnet-id maps are rebuilt in setJobsiteStructure from host-less
	 * units that have a map component. The public getters copy them while holding each map's own
	 * monitor.
	 */
	private HashMap<String, PowerUnit> allUnitsBySolarnetId = new HashMap<>(); // communication IDs (non-human readable short string)
	private HashMap<String, PowerUnit> allUnitsByFriendlyId = new HashMap<>(); // names that people use
	/**
	 * Rebuilt from scratch by every processJobsites call. The overlay painter, the camera poller,
	 * recenterMap and the street queries read it.
	 */
	private Set<PowerUnit> visibleUnits = new HashSet<>();

	/**
	 * Type-specific indexes keyed by unit name, filled in setJobsiteStructure. Because of the
	 * else-if chain, a host-less unit lands in at most one of them. attachedCameras instead holds
	 * cameras that sit on a host unit.
	 */
	private HashMap<String, PowerUnitMessageBoard> messageBoards = new HashMap<>();
	private HashMap<String, PowerUnitArrowBoard> arrowBoards = new HashMap<>();
	private HashMap<String, PowerUnitRadarSpeedTrailer> rsts = new HashMap<>();
	private HashMap<String, PowerUnitCamera> cameras = new HashMap<>();
	private HashMap<String, PowerUnitCamera> attachedCameras = new HashMap<>();
	private HashMap<String, PowerUnitSolarCommSensor> solarCommSensors = new HashMap<>();

	/**
	 * Providers keyed by sensor id. The traffic map is locked on itself when it is changed through
	 * the add and remove methods, and processJobsites and setInitialPositions iterate all three
	 * maps on the event thread.
	 */
	private Map<String, TrafficServiceProvider> trafficSensorComponentsById = new HashMap<>();
	private Map<String, PartnerFeedProvider> partnerFeedComponentsById = new HashMap<>();
	private Map<String, PartnerFeedProvider> dynamicTrackingComponentsById = new HashMap<>();

	/**
	 * Keyed by the qualified source id. setJobsiteStructure replaces entries whose id is seen
	 * again but never removes old ones; only clearMapData empties it. The sensor poller walks it
	 * every second.
	 */
	private Map<String, SourceMapData> sourcesByCompositeId = new HashMap<>();

	private Map<String, List<SourceMapData>> sourcesProvidedBySensorName = new HashMap<>();  // Key to this map is the sensor name
    /**
     * Maps a sensor's solarnet id to its name. assignUnitsToJobsites uses it to find the sensor
     * carried by a unit.
     */
    private Map<String, String> sensorsBySolarnetId = new HashMap<>();

	private List<SourceMapData> visibleSources = new ArrayList<>(); // This contains the sources which are visible.
    
    // A map of the sensors currently visible on the map.
    private Map<String, SmartZoneSensorMapComponent> visibleSensors = new HashMap<>();
    // A map of the sensors that aren't tied to a unit.
    private Map<String, SmartZoneSensorMapComponent> independentSensorViews = new HashMap<>();

	/**
	 * All of haveUnits, haveSensors and haveJobsites must be true and streetMapQueryStarted false
	 * before processJobsites starts the street queries. All four are reset in clearMapData.
	 */
	private boolean haveUnits;
	private boolean haveSensors;
	private boolean haveJobsites;
	private boolean streetMapQueryStarted;

	/**
	 * Saved arrow offsets, keyed by unit solarnet id for units and by sensor name or provider id
	 * for everything else. applyLocationHints applies them after automatic placement, so they win
	 * over it.
	 */
	private Map<String, Point> powerUnitHints = new HashMap<>();
	private Map<String, Point> sensorViewHints = new HashMap<>();

	// This timestamp is used to determine when all data sources should be re-sent to us
	private long fullSourceReloadTime = -1;
    
    /**
     * Holds PowerUnit and SmartZoneSensorMapComponent objects in click order. Because it is a
     * list, the select methods check contains before adding. Its size enables the browser button.
     */
    ArrayList<Object> selectedEntries = new ArrayList<Object>(64);

	/**
	 * Insertion order is kept, so jobsites are assigned in the order they were added.
	 */
  	// these are all processed jobsites
  	private final Map<String, JobsiteNode> allJobsites = new LinkedHashMap<>();
  	// these are only those enabled for display
  	private final Map<String, JobsiteNode> visibleJobsites = new HashMap<>();
    /**
     * Per jobsite id, the positions of that jobsite's shown units, sensors and hosts.
     * assignUnitsToJobsites rebuilds it, and paintJobsitesHighlighted draws a hull around each
     * set.
     */
    private final Map<String, Set<GeoPosition>> jobsiteLocations = new HashMap<String, Set<GeoPosition>>();
	/**
	 * Held while the visible collections are rebuilt and while the timers, the viewport listener
	 * and the jobsite highlighter read them. Painting of units and sensors in doPaint does not
	 * take it.
	 */
	private final Object collectionProcessingLock = new Object();
	
	/**
	 * The map kit holding the main map viewer
	 */
	public JXMapKit      mapKit;
	// This is what manages the tiles
	DefaultTileFactory mapTileFactory = new MapTilerFactory( MapTilerFactory.streetInfo );
	/**
	 * The Satellite toggle swaps this factory in and the Map toggle swaps mapTileFactory back in.
	 */
	DefaultTileFactory satelliteTileFactory = new MapTilerFactory(MapTilerFactory.aerialInfo);

	/**
	 * Set by activeTab and inactiveTab. When false, processJobsites adds components without
	 * activating them, and setJobsiteStructure does not start camera polling.
	 */
	private boolean pageIsActiveTab = false;

	private JButton mapInBrowserButton;
	private JButton selectJobsitesButton;
	private JButton zoomInButton;
	private JButton zoomOutButton;
	private JButton clearLocationHintsButton;
	private JButton addTrafficServiceInstanceButton;
	private JButton commitTrafficServiceChangesButton;

	private JButton addPartnerFeedInstanceButton;
	private JButton commitPartnerFeedChangesButton;

	private JToggleButton highlightJobsitesToggleButton;
	private JToggleButton showAllUnitsToggleButton;
	private JToggleButton highlightSpeedsToggleButton;
	private JToggleButton trafficServiceManagerToggleButton;
	private JToggleButton partnerFeedManagerToggleButton;
	private JComponent trafficServiceManagementPane;
	private JComponent partnerFeedManagementPane;
	private SpeedHighlightManagementPanel speedHighlightManagementPanel;
    /**
     * Filled once in the static initializer from two corner points. recenterMap falls back to it
     * when no displayable unit or sensor exists.
     */
    private static BoundingBox northAmericaDefaultZoom = new BoundingBox();

	/**
	 * One listener handles shift-drag selection, control-drag zoom rectangles, clicks, the wheel
	 * and polyline capture for traffic service routes.
	 */
	private MapMouseListener mouse_listener = new MapMouseListener();

    /**
     * Last pointer position during polyline capture, in viewport pixels. The overlay painter draws
     * the rubber band from the last captured point to it.
     */
    private Point currentMousePosition = null;

    /**
     * A click recorded in viewport pixels during polyline capture. The next paint converts it to a
     * geo position, appends it to the polyline and sets this back to null.
     */
    private Point newPointForPolyline = null;

	/**
	 * Builds the map first, then the three management panels, because createSideBar sets their
	 * visibility from saved toggles and needs the speed-highlight panel to exist. The button-state
	 * update needs the browser button from the sidebar, and processJobsites reads
	 * showAllUnitsToggleButton, so both come last. currentOrganizationId is still null here, so
	 * readLocationHints reads the hint key ending in ":null".
	 */
	public SmartZoneMapPage(CommandCenter cs, LibrarianProtocol organizationLibrarian, LocalDisplayFontManager fontManager)
	{
		this.controlCenter = cs;

		setLayout(new BorderLayout());

		createMap();

		JPanel sidebar = new JPanel();
		sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.LINE_AXIS));

		sidebar.add(trafficServiceManagementPane = createTrafficServicePanel());

		sidebar.add(partnerFeedManagementPane = createPartnerFeedPanel());

		sidebar.add(speedHighlightManagementPanel = new SpeedHighlightManagementPanel(this));

		sidebar.add(createSideBar());

		add(sidebar, BorderLayout.LINE_END);

		readLocationHints();

		revalidate();
		repaint();

		setStateOfButtonsWhichRequireUnitsSelected();

		processJobsites();
	}

	/**
	 * Returns a TreeMap copy, so callers see units sorted by friendly id and changes to the result
	 * do not reach the page.
	 */
	public Map<String, PowerUnit> getAllUnitsByFriendlyId()
	{
		Map<String, PowerUnit> result = new TreeMap<String, PowerUnit>();
		synchronized(allUnitsByFriendlyId) {
			result.putAll(allUnitsByFriendlyId);
		}
		return result;
	}

	/**
	 * Returns an unsorted copy taken under the map's monitor.
	 */
	public Map<String, PowerUnit> getAllUnitsBySolarnetId()
	{
		Map<String, PowerUnit> result = new HashMap<String, PowerUnit>();
		synchronized(allUnitsBySolarnetId) {
			result.putAll(allUnitsBySolarnetId);
		}
		return result;
	}

	/**
	 * Registers the provider, schedules a rebuild and repositioning on the event thread, and then
	 * hands the provider to any runners already waiting for this sensor id.
	 */
	public void addTrafficServiceMapComponent(String sensorId, TrafficServiceProvider comp)
	{
		synchronized(trafficSensorComponentsById)
		{
			trafficSensorComponentsById.put(sensorId, comp);
		}

		refreshTrafficServiceMapComponents();

		checkPendingTrafficServiceRunners(sensorId);
	}

	/**
	 * Posted to the event thread: rebuild the visible sets, recompute label positions, then lay
	 * out and repaint the map viewer.
	 */
	public void refreshTrafficServiceMapComponents() {
		SwingUtilities.invokeLater(() -> {
			processJobsites();
			repositionComponents();
			mapKit.getMainMap().revalidate();
			mapKit.getMainMap().repaint();
		});
	}

	/**
	 * Drops the provider and any runners still waiting for it, so those runners never run. Only a
	 * rebuild is scheduled; labels are not repositioned.
	 */
	public void removeTrafficServiceMapComponent(String sensorId)
	{
		synchronized(trafficSensorComponentsById)
		{
			trafficSensorComponentsById.remove(sensorId);
		}
		synchronized(pendingTrafficServiceRunners)
		{
			pendingTrafficServiceRunners.remove(sensorId);
		}
		SwingUtilities.invokeLater(this::processJobsites);
	}

	/**
	 * Returns the live map, not a copy; callers see later loads and could change it.
	 */
	public Map<String, SourceMapData> getSourcesByCompositeId() {
		return sourcesByCompositeId;
	}

	/**
	 * Runners waiting for a traffic service provider that has not been registered yet, keyed by
	 * sensor id.
	 */
	private Map<String, List<RunnableWithParameter<TrafficServiceProvider>>> pendingTrafficServiceRunners = new HashMap<>();

	/**
	 * Queues the runner and checks at once. If the provider already exists, the runner is
	 * submitted to the IO pool straight away; otherwise it waits for addTrafficServiceMapComponent
	 * or for trafficServiceMessage to register that id.
	 */
	public void executeWithTrafficServiceProviderWhenAvailable(String sensorId, RunnableWithParameter<TrafficServiceProvider> runner) {
		List<RunnableWithParameter<TrafficServiceProvider>> runners = null;
		synchronized(pendingTrafficServiceRunners)
		{
			runners = pendingTrafficServiceRunners.get(sensorId);
			if (runners == null) {
				runners = new ArrayList<>();
				pendingTrafficServiceRunners.put(sensorId, runners);
			}
			runners.add(runner);
		}
		checkPendingTrafficServiceRunners(sensorId);
	}

	// Hands the provider to every runner waiting for it, once the provider is registered.
	private void checkPendingTrafficServiceRunners(String sensorId) {
		// The whole list is removed under the lock, so two threads checking the same id cannot
		// both submit the same runners. Each runner receives the provider as its runtime parameter
		// before it is submitted.
		TrafficServiceProvider tsp = null;
		synchronized(trafficSensorComponentsById)
		{
			tsp = trafficSensorComponentsById.get(sensorId);
		}
		if (tsp != null) {
			List<RunnableWithParameter<TrafficServiceProvider>> runners = null;
			synchronized(pendingTrafficServiceRunners)
			{
				runners = pendingTrafficServiceRunners.remove(sensorId);
			}
			if (runners != null) {
				for (RunnableWithParameter<TrafficServiceProvider> runner : runners) {
					runner.setRuntimeParameter(tsp);
					CommandCenter.ioThreadPool.submit(runner);
				}
				runners.clear();
			}
		}
	}

	/**
	 * Labels of the current placement pass. makeLabelGroupsForClustersAndDetermineMoveDirection
	 * replaces the list and placeRemainingUnits appends to it. The quad-tree check, the
	 * unplaced-unit search and the hint step read it.
	 */
	private List<RenderedLabel> renderedLabels = new ArrayList<>();

	/**
	 * Same event-thread sequence as refreshTrafficServiceMapComponents, used after partner feed
	 * and dynamic tracking providers change.
	 */
	public void refreshPartnerFeedMapComponents() {
		SwingUtilities.invokeLater(() -> {
			processJobsites();
			repositionComponents();
			mapKit.getMainMap().revalidate();
			mapKit.getMainMap().repaint();
		});
	}

	/**
	 * Acts as a toggle. Only the passed row can end up selected, and only if it was not selected
	 * before; every other row is deselected. Clicking the selected row again therefore leaves no
	 * row selected.
	 */
	public void setSelectedPartnerFeedComponent(PartnerFeedComponent pfc) {
		for (int i = 0; i < partnerFeedInstanceContainer.getComponentCount(); i++) {
			Component c = partnerFeedInstanceContainer.getComponent(i);
			if (c instanceof PartnerFeedComponent) {
				PartnerFeedComponent pfci = (PartnerFeedComponent)c;
				pfci.setSelected((pfci == pfc) && !pfc.isSelected());
			}
		}
		partnerFeedInstanceContainer.revalidate();
		repaint();
	}

	/**
	 * Removes the provider's component from the map. A delete message is sent only when the row
	 * has a provider, so a new row that was never saved is just dropped from the panel. A send
	 * failure is logged, and the row is removed from the panel either way.
	 */
	public void removePartnerFeedComponent(PartnerFeedComponent pfc) {
		PartnerFeedProvider pfp = partnerFeedComponentsById.remove(pfc.getId());
		if (pfp != null && pfp.getSmartZoneMapComponent() != null) {
			mapKit.getMainMap().remove(pfp.getSmartZoneMapComponent());
		}
		if (pfc.getPartnerFeedProvider() != null) {
			MsgPartnerFeed pf = new MsgPartnerFeed();
			pf.deletes = new String[]{pfc.getId()};
			if (debug) {
				Gson g = GsonFactory.getDefaultInstance(true);
				Log.info("SZMP", "\n\nSERIALIZE\n"+g.toJson(pf));
			}
			try {
				CommandCenter.sendControlMessage(pf);
			} catch (IOException e) {
				Log.error(LOG_ID, "error saving", e);
			}
		}
		partnerFeedInstanceContainer.remove(pfc);
		partnerFeedInstanceContainer.revalidate();
		repaint();
	}

	/**
	 * Only schedules a rebuild; processJobsites re-adds the partner feed providers whose
	 * shouldShowUnit is true.
	 */
	public void removePartnerFeedMapComponent(String sensorId)
	{
		SwingUtilities.invokeLater(this::processJobsites);
	}

	/**
	 * Registers a dynamic tracking provider, which the sensor poller refreshes every five minutes,
	 * and schedules the rebuild-and-reposition sequence.
	 */
	public void addDynamicTrackingMapComponent(String sensorId, PartnerFeedProvider comp)
	{
		synchronized(dynamicTrackingComponentsById)
		{
			dynamicTrackingComponentsById.put(sensorId, comp);
		}
		refreshPartnerFeedMapComponents();
	}

	public void removeDynamicTrackingMapComponent(String sensorId)
	{
		SwingUtilities.invokeLater(this::processJobsites);
	}

	public void addPartnerFeedMapComponent(String sensorId, PartnerFeedProvider comp)
	{
		synchronized(partnerFeedComponentsById)
		{
			partnerFeedComponentsById.put(sensorId, comp);
		}
		refreshPartnerFeedMapComponents();
	}


	/**
	 * A live view of the map's values, not a copy.
	 */
	public Collection<PartnerFeedProvider> getPartnerFeedInstances()
	{
		return partnerFeedComponentsById.values();
	}

	/**
	 * The live set, which processJobsites clears and refills on each rebuild.
	 */
	public Set<PowerUnit> getVisibleUnits() {
		return visibleUnits;
	}

	public void scheduleMapUpdate(boolean forceRecenter) {
		scheduleMapUpdate(forceRecenter,false);
	}

	/**
	 * Created on first use and reused. It fires once per start (setRepeats(false)) and stops
	 * itself before doing its work.
	 */
	Timer updateTimer = null;

	boolean forceRecenterForTimer;
	boolean forceRepositionForTimer;

	/**
	 * Coalesces update requests into one run 500 ms after the first request. Flags are only ever
	 * raised here and are cleared after the run. Example: (false, true) and then (true, false)
	 * within 500 ms leave both flags set, and the single run takes the recenter branch, which
	 * calls processJobsites and recenterMap but not repositionComponents.
	 */
	public void scheduleMapUpdate(boolean forceRecenter, boolean forceReposition) {
		synchronized(collectionProcessingLock) {
			// if either flag was true, then we leave it true
			if (forceRecenter) forceRecenterForTimer = true;
			if (forceReposition) forceRepositionForTimer = true;
			if (updateTimer == null) {
				updateTimer = new Timer(500, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						updateTimer.stop();				// stop us from running again until we start it again
						synchronized(collectionProcessingLock) {
							if (forceRecenterForTimer) {
								processJobsites();
								recenterMap();
							} else {
								if (forceRepositionForTimer) {
									repositionComponents();
								}
								repaint();
							}
							forceRecenterForTimer = false;
							forceRepositionForTimer = false;
						}
					}
				});
				updateTimer.setRepeats(false);
			}
			if (!updateTimer.isRunning()) updateTimer.start();
		}
	}

	/**
	 * Returns false while any counted item still sits at exactly latitude 0 and longitude 0. Only
	 * active, host-less units are counted. With no visible units or sensors the result is true.
	 * Example: three active units with one still at (0, 0) gives false, which holds back the
	 * street queries.
	 */
	private boolean unitPositionsAreInitialized() {
		int unitCount = 0;
		int unitsWithPositions = 0;
		int sensorCount = 0;
		int sensorsWithPositions = 0;
		for (PowerUnit unit : visibleUnits) {
			if (unit.isActive() && unit.getHost()==null) {
				unitCount++;
				if (unit.geoPosition.getLatitude() != 0.0 || unit.geoPosition.getLongitude() != 0.0) {
					unitsWithPositions++;
				}
			}
		}
		for (SmartZoneSensorMapComponent sensor : visibleSensors.values()) {
			sensorCount++;
			if (sensor.getGeoPosition().getLatitude() != 0.0 || sensor.getGeoPosition().getLongitude() != 0.0) {
				sensorsWithPositions++;
			}
		}
		boolean result = true;
		if (unitCount > 0 && unitsWithPositions < unitCount) result = false;
		if (sensorCount > 0 && sensorsWithPositions < sensorCount) result = false;
		return result;
	}

	/**
	 * Resets all loaded data under the lock when the data is reloaded or the organization changes.
	 * The panel-row removals inside the three clear*Instances helpers are posted to the event
	 * thread, so they finish after this method returns.
	 */
	public void clearMapData() {
		Log.info(LOG_ID,"clearMapData");
	  	synchronized(collectionProcessingLock) {
			currentOrganizationId = null;
		  	haveUnits = false;
		  	haveSensors = false;
		  	haveJobsites = false;
		  	streetMapQueryStarted = false;
		  	renderedLabels.clear();
		  	geoClusters.clear();
		  	allUnitsBySolarnetId.clear();
		  	allUnitsByFriendlyId.clear();
		  	messageBoards.clear();
			arrowBoards.clear();
			rsts.clear();
		  	cameras.clear();
		  	attachedCameras.clear();
		  	solarCommSensors.clear();
		  	selectedEntries.clear();
		  	visibleJobsites.clear();
		  	visibleUnits.clear();
		  	visibleSensors.clear();
		  	visibleSources.clear();
		  	allJobsites.clear();
			sourcesByCompositeId.clear();
			sourcesProvidedBySensorName.clear();
			sensorsBySolarnetId.clear();
		  	independentSensorViews.clear();
		  	streetMatchingComplete = false;
		  	if (mapKit != null) mapKit.getMainMap().removeAll();
		  	speedHighlightManagementPanel.clear();
		  	clearTrafficServiceInstances();
		  	clearPartnerFeedInstances();
		  	clearDynamicTrackingInstances();
		}
	}

	/**
	 * Debug text for one jobsite node, listing its units, sensors and sources.
	 */
	private void showUnits(String label, JobsiteNode node, StringBuffer sb) {
		sb.append(label + "="+node.name+"\n");
		sb.append("units:");
		for (PowerUnit unit : node.powerUnitsBySolarnetId.values()) {
			sb.append("\n    "+unit.solarnetID+" ["+unit.getUnitName()+"] "+unit.geoPosition);
		}
		sb.append("\nsensors:");
		for (MsgItsDataSources.ItsSensor s : node.itsSensors.values()) {
			sb.append("\n    "+s.id+" ["+s.name+"]");
		}
		sb.append("\nsources:");
		for (MsgItsDataSources.ItsSource s : node.itsSources.values()) {
			sb.append("\n    "+s.id+" ["+s.name+"]");
		}
	}

	private JComponent trafficServiceInstanceContainer;

    /**
     * Takes a freshly built jobsite tree: it indexes jobsites and units, links sources to the
     * sensors that provide them, and then rebuilds and repositions the map. The task id keeps
     * street queries from starting while two loads overlap, and processJobsites clears it once the
     * rebuild has run.
     */
    public void setJobsiteStructure(JobsiteStructureBuilder structure) {
    	
    	if(debug) {
    		StringBuffer sb = new StringBuffer();
    		sb.append("JOBSITE STRUCTURE\n");
    		sb.append("legacy=" + structure.isLegacyJobsite() + "\n");
    		showUnits("root", structure.getRoot(), sb);
    		int i = 0;
    		for(JobsiteNode node : structure.getRoot().children) {
    			sb.append("\n");
    			showUnits("[" + i++ + "]", node, sb);
    		}
    		Log.info("SmartZoneMapPage", "\n\n" + sb.toString() + "\n\n\n");
    	}
    	
    	long taskId = taskTracker.addTask();
        haveJobsites = true;
        // The root is stored under its id, and the children under their names in the TreeMap's
        // alphabetical order. The linked map therefore lists the root first, then the children by
        // name.
        allJobsites.put(structure.getRoot().id, structure.getRoot());
        Map<String,JobsiteNode> children = new TreeMap<String,JobsiteNode>();
        for(JobsiteNode node : structure.getRoot().children) {
            children.put(node.name, node);
        }
        allJobsites.putAll(children);

        // The visible set is restored from the jobsite preference of the organization that is
        // current now, before checkForOrgChange updates currentOrganizationId.
        initializeVisibleJobsites();
        
        checkForOrgChange();
        
        synchronized(collectionProcessingLock) {
            allUnitsBySolarnetId.clear();
            allUnitsByFriendlyId.clear();
            messageBoards.clear();
            arrowBoards.clear();
            rsts.clear();
            cameras.clear();
            attachedCameras.clear();
            solarCommSensors.clear();
            selectedEntries.clear();
            
            // Root and children are walked alike. Only units with a map component are indexed, and
            // cameras mounted on a host are kept apart in attachedCameras. The friendly-id index
            // uses unitData.id, while the type maps use the unit name.
            Stream.concat(Stream.of(structure.getRoot()), structure.getRoot().children.stream()).forEach(jsn-> {
            	 for(PowerUnit entry : jsn.powerUnitsBySolarnetId.values()) {
                     if(entry.hasSmartZoneMapComponent()) {
                     	if(entry instanceof PowerUnitCamera && entry.getHost() != null) {
                     		attachedCameras.put(entry.getUnitName(), (PowerUnitCamera)entry);
                     	}
                         if(entry.getHost() == null) {
                             allUnitsBySolarnetId.put(entry.solarnetID, entry);
                             allUnitsByFriendlyId.put(entry.unitData.id, entry);
                             if(entry instanceof PowerUnitMessageBoard) {
                                 messageBoards.put(entry.getUnitName(), (PowerUnitMessageBoard)entry);
                             }
                             else if(entry instanceof PowerUnitArrowBoard) {
                                 arrowBoards.put(entry.getUnitName(), (PowerUnitArrowBoard)entry);
                             }
                             else if(entry instanceof PowerUnitRadarSpeedTrailer) {
                                 rsts.put(entry.getUnitName(), (PowerUnitRadarSpeedTrailer)entry);
                             }
                             else if(entry instanceof PowerUnitCamera) {
                                 cameras.put(entry.getUnitName(), (PowerUnitCamera)entry);
                             }
                             else if(entry instanceof PowerUnitSolarCommSensor) {
                                 solarCommSensors.put(entry.getUnitName(), (PowerUnitSolarCommSensor)entry);
                             }
                         }
                     }
                 }
            });           
        }
        
        speedHighlightManagementPanel.unitsWereReceived();
        
        // Restarting the camera timer makes its first run, which has no delay, poll the new set of
        // cameras.
        if(pageIsActiveTab) {
        	startCameraPollingTimer();
        }
        
        haveUnits = true;
        
        // The per-sensor source lists start empty; the source and sensor maps are not cleared
        // first, so ids seen again are replaced and entries from an earlier structure stay. Each
        // node's sources are registered before its sensors, so a sensor can only claim a source
        // from its own node, an earlier node, or an earlier load.
        sourcesProvidedBySensorName.clear();
        // Within each node, its sources are registered before its sensors claim them. If a source
        // has no displayable position, it takes its sensor's position when that one is
        // displayable.
        Stream.concat(Stream.of(structure.getRoot()), structure.getRoot().children.stream()).forEach(jsn-> {
        	   for(MsgItsDataSources.ItsSource s : jsn.itsSources.values()) {
                   SourceMapData smd = new SourceMapData(s);
                   sourcesByCompositeId.put(s.getQualifiedSourceId(), smd);
               }
               
               for(MsgItsDataSources.ItsSensor sensor : jsn.itsSensors.values()) {
               	sensorsBySolarnetId.put(sensor.id, sensor.name);
               	List<SourceMapData> sourcesProvided = sourcesProvidedBySensorName.get(sensor.name);
               	if(sourcesProvided == null) {
               		sourcesProvided = new ArrayList<>();
               		sourcesProvidedBySensorName.put(sensor.name, sourcesProvided);
               	}
               	
               	// A source already claimed by another sensor is logged and left with its first
               	// sensor. Source ids the sensor lists that were never registered are skipped
               	// silently.
               	if(sensor.sourcesProvided != null) {
               		for(MsgItsDataSources.ItsSource source : sensor.sourcesProvided) {
               			SourceMapData smd = sourcesByCompositeId.get(source.getQualifiedSourceId());
               			if(smd != null) {
               				if(smd.getHostSensor() == null) {
               					sourcesProvided.add(smd);
               					smd.setHostSensor(sensor);
               					if(!SmartZoneMapDrawUtil.positionIsDisplayable(smd.getSource().latitude, smd.getSource().longitude)) {
               						if(SmartZoneMapDrawUtil.positionIsDisplayable(sensor.latitude, sensor.longitude)) {
               							smd.getSource().latitude = sensor.latitude;
               							smd.getSource().longitude = sensor.longitude;    
               						}
               					}               					
               				}
               				else {
               					Log.error("SmartZoneMapPage", "source " + source.getQualifiedSourceId() + " provided by " + smd.getHostSensor().id+" and "+sensor.id);
               				}
               			}
               		}
               	}
               	   
               }
        });

        speedHighlightManagementPanel.sourcesWereReceived();
        
        haveSensors=true;

        // schedule periodic update of all sources (every 15 minutes)
        fullSourceReloadTime = System.currentTimeMillis() + (15 * 60 * 1000);
        
        // The task is removed only after processJobsites has checked the street-query gate, so
        // this load still counts as one of the remaining tasks there.
        processJobsites(taskId);
        
        repositionComponents();
    }

    /**
     * Tracks structure loads that have started but whose rebuild has not finished yet. Ids are
     * System.nanoTime values, and the set keeps each id only once.
     */
    private class ActiveTaskTracker {

    	HashSet<Long> currentTasks = new HashSet<Long>();
    	
    	public long addTask() {
    		        		
    		long taskId; 
    		
    		synchronized(currentTasks) {
    			taskId = System.nanoTime();
    			currentTasks.add(taskId);
    		}
    		
    		return taskId;
    	}
    	
    	/**
    	 * The count of outstanding loads; processJobsites starts street queries only when it is
    	 * below 2.
    	 */
    	public int remaining() {
    		int result = 0;
    		synchronized(currentTasks) {
    			result = currentTasks.size();
    		}
    		
    		return result;
    	}
    	
    	public void removeTask(Long taskId) {
    		synchronized(currentTasks) {
    			currentTasks.remove(taskId);
    		}
    	}

    	
    }
    
    private ActiveTaskTracker taskTracker = new ActiveTaskTracker();
    
        

    /**
     * Routes one history reply. Traffic service reading types go straight to the provider on the
     * calling thread. Other types are matched to a source by the qualified id built from sensor
     * id, reading type and lane, and its component is updated on the event thread.
     */
    public void sensorHistory(MsgSensorHistory msg)
    {
     // Only the first reading is used, cast to int, so 57.9 becomes 57. An empty reply gives null,
     // the same value the request methods set before asking.
     Integer value = msg.values.length > 0 ? (int) msg.values[0] : null;
     if(MsgItsDataSources.ItsSource.isTrafficServiceReadingType(msg.readingType)) {
    	 TrafficServiceProvider tsp = trafficSensorComponentsById.get(msg.sensorID);
    	 if(tsp != null) {
    		 Long readingTimestamp = (value != null) ? msg.dates[0] : null;
    		 tsp.setNewReadingValue(readingTimestamp, value);
    	 }
     }
     else {
    	 String compositeId = MsgItsDataSources.ItsSource.makeQualifiedSourceId(msg.sensorID, msg.readingType, msg.lane);
         SourceMapData smd = sourcesByCompositeId.get(compositeId);
         if(smd != null && smd.getMapComponentProvider() != null) {
             SwingUtilities.invokeLater( () -> {
                 smd.getMapComponentProvider().setReadingValue(value);
                 smd.getMapComponentProvider().refresh();
                 // For a source of reading type 0 whose host unit has a speed highlight, the
                 // highlight's aggregate value is recomputed from the new reading.
                 if(smd.getSource().readingType == 0 && speedHighlightManagementPanel!=null && smd.getHostUnit() != null && speedHighlightManagementPanel.getHighlightsByUnitId().get(smd.getHostUnit().solarnetID) != null){
                     ((SpeedHighlightComponent)speedHighlightManagementPanel.getHighlightsByUnitId().get(smd.getHostUnit().solarnetID)).calculateAggregateValue();
                 }
             });             
         }
     }

    }
  
    /**
     * Returns the visible units that can serve as a speed limit reference, sorted by unitData.id.
     */
    public Map<String,PowerUnit> getSpeedLimitReferenceUnits(){
    
        Map<String,PowerUnit> result = new TreeMap<String,PowerUnit>();
    
        for(PowerUnit unit : visibleUnits){
            if(unit instanceof PowerUnit.SpeedLimitReferenceProvider) {
            	result.put(unit.unitData.id, unit);
            }
        }
   
        return result;
    }
    
	/**
	 * Handles replies to partner feed saves and full instance lists. A reply carrying instances
	 * replaces the rows. Because invokeLater runs tasks in order, the clear posted by
	 * clearPartnerFeedInstances runs before these additions, and the processJobsites posted last
	 * runs after all of them.
	 */
	public void partnerFeedMessage(MsgPartnerFeed msg) {
		
		// A non-null resultStatus marks a reply to a save: each returned payload becomes the save
		// point of its provider. A refresh field here raises a RuntimeException on the calling
		// thread; refresh replies are expected instead at the response handler in
		// sensorPollingRunner.
		if(msg.resultStatus != null) {
			if(msg.updates != null && msg.updates.length > 0) {
				for(PartnerFeedInstancePayload pfip : msg.updates) {
					PartnerFeedProvider pfp = partnerFeedComponentsById.get(pfip.id);
					if(pfp != null) {
						pfp.setSavePointData(pfip);
					}
				}
			}
			if(msg.refresh != null) {
				throw new RuntimeException("got unexpected refresh data");
			}			
		}		
		if(msg.instances != null) {
			clearPartnerFeedInstances();
			// Each payload becomes a row on the event thread. The row's provider is registered
			// only when the row creates one.
			for(PartnerFeedInstancePayload pfip : msg.instances) {
				SwingUtilities.invokeLater(() -> {
					PartnerFeedComponent pfc = new PartnerFeedComponent(SmartZoneMapPage.this, pfip);
					partnerFeedInstanceContainer.add(pfc);
					partnerFeedInstanceContainer.revalidate();
					partnerFeedInstanceContainer.repaint();
					PartnerFeedProvider pfp = pfc.getPartnerFeedProvider();
					if(pfp != null) {
						partnerFeedComponentsById.put(pfc.getId(), pfp);
					}
				});
			}
			SwingUtilities.invokeLater(() -> { 
				processJobsites();
			});
		}   
	}

	/**
	 * Handles save replies, delete replies, full instance lists, service responses and provider
	 * lists for traffic service sensors.
	 */
	public void trafficServiceMessage(MsgTrafficServiceSensor msg) {
		
		if(msg.resultStatus != null) {
			// After an update reply, the save points are stored, the source list is requested
			// again and the scenario page is given each sensor's display name, formed from the
			// sensor name and its reading units. The method then returns, so other parts of the
			// same message are not looked at.
			if(msg.updates != null && msg.updates.length > 0) {
				for(TrafficServiceSensorPayload tssp : msg.updates) {
					TrafficServiceProvider tsp = trafficSensorComponentsById.get(tssp.id);
					if(tsp != null) {
						tsp.setSavePointData(tssp);
					}
				}
				
				requestSourceUpdate();
				
				Map<String, String> sensorNamesById = new HashMap<>();
				for(TrafficServiceSensorPayload tsp : msg.updates) {
					sensorNamesById.put(tsp.id, tsp.sensorName + " " + MsgItsDataSources.ItsSource.getUnits(tsp.readingType.intValue()));
				}

				CommandCenter.getCommandCenter().scenarioPage.sensorNamesPossiblyChanged(sensorNamesById);
				
				return;
			}
			// A delete reply only triggers a new source request; the row was already removed
			// locally in removeTrafficServiceComponent.
			if(msg.deletes != null && msg.deletes.length > 0) {
				requestSourceUpdate();
				return;
			}
		}
		// The provider map is cleared at once, and the rows are removed on the event thread before
		// these new rows are added. Each new provider is registered and handed to any runners
		// waiting for its id.
		if(msg.instances != null) {
			clearTrafficServiceInstances();
			for(TrafficServiceSensorPayload tss : msg.instances) {
				SwingUtilities.invokeLater(() -> {
					TrafficServiceComponent tsc = new TrafficServiceComponent(SmartZoneMapPage.this, tss);
					trafficServiceInstanceContainer.add(tsc);
					trafficServiceInstanceContainer.revalidate();
					trafficServiceInstanceContainer.repaint();
					TrafficServiceProvider tsp = tsc.getTrafficServiceProvider();
					if(tsp != null) {
						trafficSensorComponentsById.put(tsc.getId(), tsp);
						checkPendingTrafficServiceRunners(tsc.getId());
					}
				});
			}
		}
		// The payload goes to the first row whose id matches, searched on the calling thread. When
		// no row matches, only an error is logged.
		if(msg.servicePayload != null) {
			//  This response needs to be sent to the appropriate TrafficServiceComponent
			TrafficServiceComponent tsc = null;
			for(int i = 0; i < trafficServiceInstanceContainer.getComponentCount(); i++) {
				Component c = trafficServiceInstanceContainer.getComponent(i);
				if(c instanceof TrafficServiceComponent) {
					TrafficServiceComponent tsci = (TrafficServiceComponent)c;
					if(tsci.getId().equals(msg.servicePayload.id)) {
						tsc = tsci;
						break;
					}
				}	
			}
			if(tsc != null) {
				if(debug) {
					Log.info("SmartZoneMapPage", "got traffic service response");
				}
				tsc.getTrafficServiceProvider().setServiceResponse(msg.servicePayload);
			}
			else {
				Log.error("SmartZoneMapPage", "traffic service response could not be matched to a component");
			}
		}
		// On the event thread, after the component that asked for the list has been added.
		if(msg.providerMap != null) SwingUtilities.invokeLater(() -> {
			for(int i = 0; i < trafficServiceInstanceContainer.getComponentCount(); i++) {
				Component c = trafficServiceInstanceContainer.getComponent(i);
				if(c instanceof TrafficServiceComponent) {
					TrafficServiceComponent tsci = (TrafficServiceComponent)c;
					tsci.setProviderList(msg.providerMap);    					
				}
			}
			revalidate();
		});
	}
	
	
	/**
	 * Rebuilds the dynamic tracking rows from the alerts of every scenario. The TreeMap keyed by
	 * name plus instance id sorts them and keeps one alert per key. The clear is posted first, so
	 * it runs before the new rows are inserted.
	 */
	public void scenarios(MsgScenarioList msg) {
		Log.info("SmartZoneMapPage", "Got scenario message");
		clearDynamicTrackingInstances();
		Map<String, MsgScenarioList.DynamicTrackingAlert> alerts = new TreeMap<>();
		if(msg.scenarios != null) {
			for(MsgScenarioList.ScenarioMsg sm : msg.scenarios) {
				if(sm.wazeDynamicTrackingAlerts != null) {
					for(MsgScenarioList.DynamicTrackingAlert dta : sm.wazeDynamicTrackingAlerts) {
						alerts.put(dta.name + "  " + dta.instanceId, dta);
					}
				}
			}
		}
		if(alerts.size() > 0) {
			SwingUtilities.invokeLater(() -> { 
				List<PartnerFeedComponent> componentsToAdd = new ArrayList<>();
				for(MsgScenarioList.DynamicTrackingAlert dta : alerts.values()) {
					if(debug) {
						Log.info("SmartZoneMapPage", "ALERT=" + dta.name + "  " + dta);
					}
					PartnerFeedComponent pfc = new PartnerFeedComponent(SmartZoneMapPage.this, dta);
					componentsToAdd.add(pfc);    					
				}
				if(componentsToAdd.size() > 0) {
					// Inserted on a later event-thread pass, in front of the first existing row
					// and in sorted order. Example: rows A and B with new alerts X and Y give X,
					// Y, A, B. With no existing rows, the alerts are appended.
					SwingUtilities.invokeLater(() -> { 
						int insertionPoint = -1;
						for(int i = 0; i < partnerFeedInstanceContainer.getComponentCount(); i++) {
							Component c = partnerFeedInstanceContainer.getComponent(i);
							if(c instanceof PartnerFeedComponent) {
								insertionPoint = i;
								break;
							}
						}
						for(PartnerFeedComponent pfc : componentsToAdd) {    						
							if(insertionPoint >= 0) {
								partnerFeedInstanceContainer.add(pfc, insertionPoint);
								insertionPoint++;
							}
							else {
								partnerFeedInstanceContainer.add(pfc);
							}
							PartnerFeedProvider pfp = pfc.getPartnerFeedProvider();
							if(pfp != null) {
								dynamicTrackingComponentsById.put(pfc.getId(), pfp);
							}    						
						}
						partnerFeedInstanceContainer.revalidate();
						partnerFeedInstanceContainer.repaint();
						SwingUtilities.invokeLater(() -> { 
							processJobsites();
						});
					});
				}
			});
		}
	}

    /**
     * Activates the unit components and (re)starts both pollers. Each poller's first run has no
     * delay.
     */
    @Override
    public void activeTab() {
        pageIsActiveTab = true;
        for(PowerUnit unit : visibleUnits) {
            if(unit.getSmartZoneMapComponent() != null) {
                unit.getSmartZoneMapComponent().activate();
            }
        }
        
        startCameraPollingTimer();
        startSensorPollingTimer();        
    }
    
    /**
     * Deactivates the components, stops both pollers and abandons any polyline capture in
     * progress, telling its listener it was canceled.
     */
    @Override
    public void inactiveTab() {
        pageIsActiveTab = false;
        for(PowerUnit unit : visibleUnits) {
            if(unit.getSmartZoneMapComponent() != null) {
                unit.getSmartZoneMapComponent().inactivate();
            }
        }
        stopCameraPollingTimer();
        stopSensorPollingTimer();
        cancelMouseCapture();
    }
    
    /**
     * A sensor is added once. While a rectangle selection is in progress, the button update is
     * skipped; mouseReleased does it once at the end.
     */
    public void selectUnit(SmartZoneSensorMapComponent sensor){
        if(!selectedEntries.contains(sensor)){
            selectedEntries.add(sensor);
        }
        if(!selectionInProgress){
            setStateOfButtonsWhichRequireUnitsSelected(); 
        }
    }
    
    /**
     * Also marks the unit's speed highlight as selected, and republishes
     * CommandCenter.selectedUnits as a fresh list holding only the selected PowerUnits in click
     * order.
     */
    public void selectUnit(PowerUnit unit){
        if(speedHighlightManagementPanel != null && speedHighlightManagementPanel.getHighlightsByUnitId().get(unit.solarnetID) != null){
            ((SpeedHighlightComponent)speedHighlightManagementPanel.getHighlightsByUnitId().get(unit.solarnetID)).setSelected(true);
        }
        if(!selectedEntries.contains(unit)){
            selectedEntries.add(unit);
        }
        
        ArrayList<PowerUnit> selectedUnits  = new ArrayList<PowerUnit>();
        for(Object e : selectedEntries){
        	if(e instanceof PowerUnit) {
        		selectedUnits.add((PowerUnit)e);
        	}
        }
        
        CommandCenter.selectedUnits = selectedUnits;
        if(!selectionInProgress){
            setStateOfButtonsWhichRequireUnitsSelected(); 
        }
    }
    
    public void unselectUnit(SmartZoneSensorMapComponent sensor){
        selectedEntries.remove(sensor);
        if(!selectionInProgress){
            setStateOfButtonsWhichRequireUnitsSelected(); 
        }
    }
    
    
    /**
     * Mirror of selectUnit(PowerUnit): clears the highlight selection and republishes the unit
     * list without this unit.
     */
    public void unselectUnit(PowerUnit unit){
        if(speedHighlightManagementPanel!=null && speedHighlightManagementPanel.getHighlightsByUnitId().get(unit.solarnetID)!=null){
            ((SpeedHighlightComponent)speedHighlightManagementPanel.getHighlightsByUnitId().get(unit.solarnetID)).setSelected(false);
        }
        
        selectedEntries.remove(unit);
        
        ArrayList<PowerUnit> selectedUnits  = new ArrayList<PowerUnit>();        
        for(Object e : selectedEntries){
        	if(e instanceof PowerUnit) {
        		selectedUnits.add((PowerUnit)e);
        	}
        }
        CommandCenter.selectedUnits = selectedUnits;
        if(!selectionInProgress){
            setStateOfButtonsWhichRequireUnitsSelected(); 
        }
    }
    
   /**
    * Records the road found for one cluster under the cluster's monitor. setInitialPositions and
    * the label grouping read gc.foundRoad; clusters without a road are left out of road-based
    * orientation and nudging.
    */
   public void foundStreetForCluster(GeoClusters.GeoCluster gc, OpenStreetMapHelper.OsmRoad foundRoad) {
        synchronized(gc) {
            gc.foundRoad = foundRoad;
            gc.streetMapLookupComplete = true;
            gc.applyResult();
        }
    }
    
    /**
     * Once street matching is done, repositionComponents also runs the nudging pass and the
     * free-space placement. It posts itself to the event thread when called from another thread.
     */
    public void streetMatchingComplete() {
        streetMatchingComplete = true;
        repositionComponents();
    }

    /**
     * Set around bulk selection changes so that each per-item select or unselect call skips the
     * button update; the caller updates the buttons once afterwards.
     */
    public boolean selectionInProgress;
    
    public boolean isMouseCapturing() {
        return mouse_listener.getCaptureMode() > 0;
    }

    /**
     * Only polyline capture (mode 1) can be canceled. The listener-specific cancel notifies the
     * listener before resetting the capture state.
     */
    public void cancelMouseCapture() {
        if (mouse_listener.getCaptureMode() == 1) {
            mouse_listener.cancelCapturePolyline(mouse_listener.polylineListener);
        }
    }

// =========================================================================    

    
    private final class MapKeyListener implements KeyListener {
		@Override
		public void keyPressed(KeyEvent ev) {
		
		}

		/**
		 * Zoom numbers in this viewer grow as the view zooms out, so '+' or '=' lowers the number
		 * (not below 1) and '-' raises it (not above 18). Keys are handled on release, and the
		 * labels are not repositioned here.
		 */
		@Override
		public void keyReleased(KeyEvent ev) {
			char c = ev.getKeyChar();
			
			JXMapViewer map = SmartZoneMapPage.this.mapKit.getMainMap();
		
			if( '+' == c
			||  '=' == c) {
				// '+' zoom in
				if(map.getZoom() > 1) {
					map.setZoom( map.getZoom() - 1 );
				}
			}
			if( '-' == c ) {
				if(map.getZoom() < 18) {
					map.setZoom( map.getZoom() + 1 );
				}
			}			
		}

		@Override
		public void keyTyped(KeyEvent ev) {
		
		}		
	}
    
    
// =========================================================================
    
    
    public void removeTrafficServiceComponent(TrafficServiceComponent tsc){
		// Removes the provider's component from the map. A delete is sent only for rows backed by
		// a provider, and the row is removed from the panel even when the send fails.
		TrafficServiceProvider tsp = trafficSensorComponentsById.remove(tsc.getId());
		if (tsp!=null && tsp.getSmartZoneMapComponent()!=null) {
			mapKit.getMainMap().remove(tsp.getSmartZoneMapComponent());
		}

		if(tsc.getTrafficServiceProvider() != null) {
			MsgTrafficServiceSensor sl = new MsgTrafficServiceSensor();
			sl.deletes=new String[] {tsc.getId()};
			if(debug) {
				Gson g = GsonFactory.getDefaultInstance(true);
				Log.info("SZMP", "\n\nSERIALIZE\n"+g.toJson(sl));
			}
			try { 
				CommandCenter.sendControlMessage(sl); 
			} catch (IOException e1) { 
				Log.error("SmartZoneMapPage", "error saving", e1);
			}
		}
		trafficServiceInstanceContainer.remove(tsc);
		trafficServiceInstanceContainer.revalidate();
		repaint();
	}
    
	/**
	 * Same toggle rule as setSelectedPartnerFeedComponent: only the given row can become selected,
	 * and only if it was not selected already.
	 */
	public void setSelectedTrafficServiceComponent(TrafficServiceComponent tsc ){
		for(int i = 0 ; i < trafficServiceInstanceContainer.getComponentCount();i++){
			Component c  = trafficServiceInstanceContainer.getComponent(i);
			if(c instanceof TrafficServiceComponent){
				TrafficServiceComponent tsci = (TrafficServiceComponent)c;
				tsci.setSelected(tsci == tsc && !tsc.isSelected());
			}
		}
		trafficServiceInstanceContainer.revalidate();
		repaint();
	}
	
    /**
     * Runs on the event thread: adds the component to the map viewer and recomputes label
     * positions.
     */
    public void trafficServiceSensorPositionChanged(AbstractMapComponent mapComponent) {
    	SwingUtilities.invokeLater(() -> {
			mapKit.getMainMap().add(mapComponent);
			repositionComponents();
		});
	}
    
	/**
	 * Starts capturing a route of numPoints clicks. Any capture still running is canceled first,
	 * with its listener told.
	 */
	public void mouseCapturePolyline(int numPoints, PolylineListener polylineListener) {
		mouse_listener.capturePolyline(numPoints, polylineListener);
	}


	/**
	 * Adds rows directly on the calling thread and, unlike trafficServiceMessage, registers no
	 * providers.
	 */
	public void setTrafficServiceSensors(List<TrafficServiceSensorPayload> sensorList) {
		for(TrafficServiceSensorPayload tss : sensorList) {
			TrafficServiceComponent tsc = new TrafficServiceComponent(this, tss);
			trafficServiceInstanceContainer.add(tsc);
		}
		revalidate();
		repaint();
	}
	public PowerUnit getUnitByFriendlyId(String friendlyId) {
		return allUnitsByFriendlyId.get(friendlyId);
	}
    
    public SpeedHighlightManagementPanel getSpeedHighlightManagementPanel() {
		return speedHighlightManagementPanel;
	}

	/**
	 * On the event thread, enables Save only while at least one row's provider reports unsaved
	 * changes.
	 */
	public void checkTrafficServiceUnsavedChanges() {
		SwingUtilities.invokeLater(() -> {
			boolean changeStatus = false;
			for(int i = 0 ; i < trafficServiceInstanceContainer.getComponentCount();i++){
				Component c  = trafficServiceInstanceContainer.getComponent(i);
				if(c instanceof TrafficServiceComponent){
					TrafficServiceComponent tsci = (TrafficServiceComponent)c;
					if(tsci.getTrafficServiceProvider()!=null&&tsci.getTrafficServiceProvider().hasUnsavedChanges()){
						changeStatus = true;
						break;
					}
				}
			}
			commitTrafficServiceChangesButton.setEnabled(changeStatus);
		});

	}
    
    public void checkPartnerFeedUnsavedChanges() {
    	SwingUtilities.invokeLater(() -> {
    		boolean changeStatus = false;
    		for(int i = 0 ; i < partnerFeedInstanceContainer.getComponentCount();i++){
    			Component c = partnerFeedInstanceContainer.getComponent(i);
    			if(c instanceof PartnerFeedComponent){
    				PartnerFeedComponent pfci = (PartnerFeedComponent)c;
    				if(pfci.getPartnerFeedProvider()!=null&&pfci.getPartnerFeedProvider().hasUnsavedChanges()){
    					changeStatus = true;
    					break;
    				}
    			}
    		}
    		commitPartnerFeedChangesButton.setEnabled(changeStatus);
    	});
    }
	
    /**
     * Removes only rows whose id is still registered as a partner feed, unregistering them at the
     * same time, so dynamic tracking rows stay. The index is advanced only when a row is kept,
     * because a removal shifts the next row into the same index.
     */
    private void clearPartnerFeedInstances() {
    	SwingUtilities.invokeLater(() -> {
    		int i = 0;
    		while(i < partnerFeedInstanceContainer.getComponentCount()){
    			Component c  = partnerFeedInstanceContainer.getComponent(i);
    			if(c instanceof PartnerFeedComponent){
    				PartnerFeedComponent pfci = (PartnerFeedComponent)c;
    					if (partnerFeedComponentsById.remove(pfci.getId())!=null)
    						partnerFeedInstanceContainer.remove(pfci);
    					else
    						i++;
    			}else
    				i++;
    		}
    	});
    }
    
    /**
     * The same walk for dynamic tracking rows, leaving the saved partner feed rows in place.
     */
    private void clearDynamicTrackingInstances() {
    	SwingUtilities.invokeLater(() -> {
    		int i = 0;
    		while(i < partnerFeedInstanceContainer.getComponentCount()){
    			Component c  = partnerFeedInstanceContainer.getComponent(i);
    			if(c instanceof PartnerFeedComponent){
    				PartnerFeedComponent pfci = (PartnerFeedComponent)c;
    					if (dynamicTrackingComponentsById.remove(pfci.getId())!=null)
    						partnerFeedInstanceContainer.remove(pfci);
    					else
    						i++;
    			}else
    				i++;
    		}
    	});		
	}

    /**
     * The provider map is emptied immediately; every TrafficServiceComponent row is removed later
     * on the event thread.
     */
    private void clearTrafficServiceInstances() {
    	synchronized (trafficSensorComponentsById) {
    		trafficSensorComponentsById.clear();
    	}
    	SwingUtilities.invokeLater(() -> {
    		int i = 0;
    		while(i < trafficServiceInstanceContainer.getComponentCount()){
    			Component c  = trafficServiceInstanceContainer.getComponent(i);
    			if(c instanceof TrafficServiceComponent){
    				TrafficServiceComponent tsci = (TrafficServiceComponent)c;
    				trafficServiceInstanceContainer.remove(tsci);
    			}else
    				i++;
    		}
    	});
	}

	/**
	 * A null current id always counts as a change. On a change, the speed highlights are reloaded
	 * and the location hints are read again under the new organization's key.
	 */
	private void checkForOrgChange() {
		if(currentOrganizationId == null || !currentOrganizationId.equals(CommandCenter.currentSolarNetOrganizationID)) {
			Log.info("SmartZoneMapPage", "\n\n\nORG CHANGE " + currentOrganizationId + " to " + CommandCenter.currentSolarNetOrganizationID + 
					"   "+ CommandCenter.currentSolarNetOrganizationName + "\n\n\n");
			currentOrganizationId=CommandCenter.currentSolarNetOrganizationID;
			processOrgChange(currentOrganizationId);
			readLocationHints();
		}
	}

	/**
	 * Speed-highlight data is stored as JSON under the organization's own key. When nothing is
	 * stored, a null message is handed to the panel.
	 */
	private void processOrgChange(String currentOrganizationId) {
		speedHighlightManagementPanel.organizationChange(currentOrganizationId);
		String speedHighlightPrefString =  CommandCenter.preferences.get("SmartZone Map Highlight Speeds Data Message - " + currentOrganizationId,null);
		MsgSpeedHighlightData msg = null;
		if(speedHighlightPrefString != null) {
			msg = new Gson().fromJson(speedHighlightPrefString, MsgSpeedHighlightData.class);
		}
		Log.info("SmartZoneMapPage", "speedtHighlightPrefString="+speedHighlightPrefString);
		speedHighlightManagementPanel.handleSpeedHighlightDataMessage(msg);
	}

	// Debounces repositioning of the components while the map center moves.
    PropertyChangeListener mapViewportMoveListener = new PropertyChangeListener(){
    	// Equal consecutive centers are ignored. Every real move restarts the 500 ms timer, so a
    	// pan that sends events every 100 ms for two seconds causes one repositioning about 500 ms
    	// after the last event.
    	Timer layoutTimer = null;
    	GeoPosition lastPosition = null;
    	
    	@Override
    	public void propertyChange(final PropertyChangeEvent evt) {
    		GeoPosition newPosition = (GeoPosition)evt.getNewValue();
    		if( newPosition.equals(lastPosition) )
    			return;
    		
    		lastPosition = newPosition;
    		
    		if(layoutTimer == null){
    			layoutTimer = new Timer(500,new ActionListener(){
    				@Override
    				public void actionPerformed(ActionEvent arg0) {
    					layoutTimer.stop();
    					synchronized (collectionProcessingLock) {
							repositionComponents();
    					}
    				}
    			});
    			layoutTimer.setRepeats(false);
    		}
    		if( ! layoutTimer.isRunning() ) {
    			layoutTimer.start();
    		}else {
    			layoutTimer.restart();
    		}

    	}
    };
    
    /**
     * Sets up the map viewer. The default wheel listeners are removed so the page's own wheel zoom
     * is the only one. The null layout leaves component placement to the overlay painter's
     * setBounds calls.
     */
    private void createMap(){
		mapKit = new JXMapKit();
		add(mapKit, BorderLayout.CENTER);

		mapKit.setDefaultProvider(JXMapKit.DefaultProviders.OpenStreetMaps);
		mapKit.setTileFactory(mapTileFactory);
		mapKit.setMiniMapVisible(false);
		mapKit.setDataProviderCreditShown(false);
		mapKit.setAddressLocationShown(false);
		mapKit.setZoomButtonsVisible(false);
		mapKit.setZoomSliderVisible(false);

		JXMapViewer map = this.mapKit.getMainMap();
		map.addPropertyChangeListener("centerPosition", mapViewportMoveListener);
		// Remove the default mouse wheel listeners
		if(map.getMouseWheelListeners() != null)
		for( MouseWheelListener l : map.getMouseWheelListeners() ) {
			map.removeMouseWheelListener(l);
		}

		map.setLayout(null);
		map.setOverlayPainter( new MapOverlayPainter() );
		map.addMouseListener(mouse_listener);
		map.addMouseMotionListener(mouse_listener);
		map.addMouseWheelListener(mouse_listener);
		map.addKeyListener( new MapKeyListener() );
    }

    /**
     * Dispatches sidebar button actions by event source. Each toggle stores its new state in
     * preferences before applying it.
     */
    @Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if (source == mapInBrowserButton) {
			List<GpsPosition> positions = new ArrayList<GpsPosition>();
		
			// Every selected unit and sensor opens its own browser page, so five selected entries
			// open five pages. A failure for one position shows an alert and moves on to the next.
			for( Object e : selectedEntries ) {
				if(e instanceof PowerUnit) {
					positions.add( ((PowerUnit)e).position );
				}
				else if( e instanceof SmartZoneSensorMapComponent ) {
					positions.add( new GpsPosition( 
							((SmartZoneSensorMapComponent)e).getGeoPosition().getLatitude(), 
							((SmartZoneSensorMapComponent)e).getGeoPosition().getLongitude(), 
							0.1 ) );
				}
			}

			for( GpsPosition p : positions ) {
				try {
					// The position's old info text is split on ", ", and its first two fields are
					// formatted as the two coordinates of the query. Fewer than two fields throw,
					// and that lands in the catch.
					String[] data = p.toOldInfoVariableFormat().split(", ");
		
					StringBuffer url = new StringBuffer();
					url.append("http://maps.google.com/maps?q=");
					url.append(Utilities.formatGpsReadingForGoogle(data[0], true));
					url.append('+');
					url.append(Utilities.formatGpsReadingForGoogle(data[1], false));
				
					Desktop.getDesktop().browse(new URI(url.toString()));
				} catch (Exception|Error ex) {
					Log.error("SmartZoneMapPage", ex);
					CommandCenter.alert("Unable to map unit in browser: " + ex);
				}
			}
		} else if (source == highlightJobsitesToggleButton){
			CommandCenter.preferences.putBoolean("SmartZone Map Highlight Jobsites",highlightJobsitesToggleButton.isSelected());
			processJobsites();
			revalidate();
			repaint();
		} else if( source == showAllUnitsToggleButton ) {
			CommandCenter.preferences.putBoolean("SmartZone Map Show All Units",showAllUnitsToggleButton.isSelected());
			// Turning "show all" off clears the clusters and the query flag, so the next rebuild
			// can start street lookups for the smaller set of units.
			if(!showAllUnitsToggleButton.isSelected()) {
				streetMapQueryStarted = false;
				geoClusters.clear();
			}
			processJobsites();
			repositionComponents();
			revalidate();
			repaint();
		} else if (source == highlightSpeedsToggleButton) {
			CommandCenter.preferences.putBoolean("SmartZone Map Highlight Speeds", highlightSpeedsToggleButton.isSelected());
			speedHighlightManagementPanel.setVisible(highlightSpeedsToggleButton.isSelected());
			revalidate();
			repaint();
		} else if (source == trafficServiceManagerToggleButton) {
			CommandCenter.preferences.putBoolean("SmartZone Map Traffic Service Manager Toggle Button", trafficServiceManagerToggleButton.isSelected());
			trafficServiceManagementPane.setVisible(trafficServiceManagerToggleButton.isSelected());
			revalidate();
			repaint();
		} else if (source == partnerFeedManagerToggleButton) {
			CommandCenter.preferences.putBoolean("SmartZone Map Partner Feed Manager Toggle Button", partnerFeedManagerToggleButton.isSelected());
			partnerFeedManagementPane.setVisible(partnerFeedManagerToggleButton.isSelected());
			revalidate();
			repaint();
		} else if (source == selectJobsitesButton) {
			selectJobsites();
			processJobsites();
			recenterMap();
		} else if (source == zoomInButton) {
			// Stepping zoom down by one zooms in; no bound is checked here, unlike the key and
			// wheel handlers.
			int zoom = this.mapKit.getMainMap().getZoom();
			this.mapKit.setZoom(zoom-1);
			repositionComponents();
		} else if (source == zoomOutButton) {
			int zoom = this.mapKit.getMainMap().getZoom();
			this.mapKit.setZoom(zoom+1);
			repositionComponents();
		} else if (source == clearLocationHintsButton) {
			SwingUtilities.invokeLater(() -> {
				powerUnitHints.clear();
				sensorViewHints.clear();
				saveLocationHints();
				repositionComponents();
				});	
		} else if (source == addTrafficServiceInstanceButton) {
			SwingUtilities.invokeLater(() -> {
				TrafficServiceComponent tsc = new TrafficServiceComponent(this);
				trafficServiceInstanceContainer.add(tsc);
				setSelectedTrafficServiceComponent(tsc);
				});
		} else if (source == commitTrafficServiceChangesButton) {
			// Every row is sent, changed or not, in one update message. The reply comes back
			// through trafficServiceMessage.
			MsgTrafficServiceSensor sl = new MsgTrafficServiceSensor();
			List<TrafficServiceSensorPayload> updates = new ArrayList<>();
			for(Component c : trafficServiceInstanceContainer.getComponents()){
				if(c instanceof TrafficServiceComponent){
					TrafficServiceComponent tsc = (TrafficServiceComponent) c;
					updates.add(tsc.toMessage());
				}
			}
			sl.updates = updates.toArray(new TrafficServiceSensorPayload[] {});


			if(debug) {
				Gson g = GsonFactory.getDefaultInstance(true);
				Log.info("SZMP", "\n\nSERIALIZE\n"+g.toJson(sl));
			}
			try { 
				CommandCenter.sendControlMessage(sl); 
			} catch (IOException e) { 
				Log.error("SmartZoneMapPage", "error saving", e);
			}

		} else if (source == addPartnerFeedInstanceButton) {
			SwingUtilities.invokeLater(() -> {
				PartnerFeedComponent pfc = new PartnerFeedComponent(this);
				partnerFeedInstanceContainer.add(pfc);
				setSelectedPartnerFeedComponent(pfc);
				});
		} else if (source == commitPartnerFeedChangesButton) {
			MsgPartnerFeed m = new MsgPartnerFeed();
			List<PartnerFeedInstancePayload> updates = new ArrayList<>();
			// Rows whose toMessage gives null are left out of the update.
			for(Component c : partnerFeedInstanceContainer.getComponents()){
				if(c instanceof PartnerFeedComponent){
					PartnerFeedComponent pfc = (PartnerFeedComponent) c;
					PartnerFeedInstancePayload payload = pfc.toMessage();
					if(payload!=null)
						updates.add(payload);
				}
			}
			m.updates = updates.toArray(new PartnerFeedInstancePayload[] {});

			if(debug) {
				Gson g = GsonFactory.getDefaultInstance(true);
				Log.info("SZMP", "\n\nSERIALIZE PartnerFeed\n"+g.toJson(m));
			}
			try { 
				CommandCenter.sendControlMessage(m); 
			} catch (IOException e) { 
				Log.error("SmartZoneMapPage", "error saving", e);
			}
		}
	}

	/**
	 * Buttons get a maximum width of 1000 px so BoxLayout stretches them to the panel width. The
	 * rows live in a vertically scrolling container whose horizontal scrollbar is turned off.
	 */
	private JComponent createTrafficServicePanel() {
		JPanel bar = new JPanel();
		bar.setLayout( new BoxLayout(bar, BoxLayout.PAGE_AXIS) );
		bar.setBorder( BorderFactory.createLineBorder(Color.BLACK,1) );

		AbstractButton currentButton = null;
		int maxWidth = 1000;
		int maxHeight = 50;
		
		currentButton = addTrafficServiceInstanceButton= new JButton(TR.get("Add Traffic Service Sensor"));
		bar.add(currentButton);
		currentButton.addActionListener(this);
		currentButton.setAlignmentX(Box.CENTER_ALIGNMENT);
		currentButton.setMaximumSize( new Dimension(maxWidth,maxHeight) );
		currentButton.setEnabled(true);
		
		currentButton = commitTrafficServiceChangesButton= new JButton(TR.get("Save Traffic Service Changes"));
		bar.add(currentButton);
		currentButton.addActionListener(this);
		currentButton.setAlignmentX(Box.CENTER_ALIGNMENT);
		currentButton.setMaximumSize( new Dimension(maxWidth,maxHeight) );
		currentButton.setEnabled(true);
	
		trafficServiceInstanceContainer = new JPanel();
		trafficServiceInstanceContainer.setBorder( BorderFactory.createEmptyBorder(1, 1, 1, 18) );
		trafficServiceInstanceContainer.setLayout( new BoxLayout(trafficServiceInstanceContainer,BoxLayout.PAGE_AXIS) );
		
		JScrollPane sp = new JScrollPane(trafficServiceInstanceContainer);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.getVerticalScrollBar().setUnitIncrement(16);
		bar.add(sp);

		return bar;
	}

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
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sp.getVerticalScrollBar().setUnitIncrement(16);
        panel.add(sp);
        
        return panel;
	}

        
        /**
         * Builds the right-hand control column. Each toggle starts from its saved preference
         * (speed highlights, jobsite highlighting and show-all default to on, the two manager
         * panels to off) and shows or hides its panel before any click. Map and Satellite form one
         * button group.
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

		
		ButtonGroup mapTypeBG = new ButtonGroup();
		sideBar.add(Box.createVerticalStrut(32));
		
		sideBar.add(current = new JToggleButton(TR.get("Map")));
		mapTypeBG.add(current);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Center and zoom are read before the tile factory is swapped and restored after
				// it, so switching map types keeps the same view.
				GeoPosition pos = mapKit.getCenterPosition();
				int zoom = mapKit.getMainMap().getZoom();
				mapKit.setTileFactory(mapTileFactory);
			    mapKit.setCenterPosition(pos);
			    mapKit.setZoom(zoom);
			}});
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
	
	/**
	 * Fits the view to visible units whose components are visible and to sensors with displayable
	 * positions.
	 */
	private void recenterMap() {
		BoundingBox zoomBox = calculateBoundingBox(visibleUnits);
		
		if(visibleSensors.size() > 0) {
			zoomBox.addLocations(visibleSensors.values().stream()
					.map(s -> s.getGeoPosition())
					.filter(pos -> SmartZoneMapDrawUtil.positionIsDisplayable(pos))
					.toArray(GeoPosition[]::new));
		}
		recenterMap(zoomBox);
	}
	
	/**
	 * An empty box falls back to the default area. A box with width and height above zero is
	 * fitted with calculateZoomFrom after a reset to the closer of zoom 3 and the factory minimum.
	 * A single point or a straight north-south or east-west line only gets that zoom. Example: one
	 * unit centers on it at zoom max(3, minimum).
	 */
	private void recenterMap(BoundingBox box) {
		final BoundingBox effectiveBox;
		if(box.numPoints() < 1) {
			effectiveBox = northAmericaDefaultZoom;
		} else {
			effectiveBox = box;
		}
		
		SwingUtilities.invokeLater(() -> {
			mapKit.setCenterPosition(new GeoPosition(effectiveBox.centerX(), effectiveBox.centerY()));
			JXMapViewer main_map = mapKit.getMainMap();
			if (effectiveBox.width() > 0 && effectiveBox.height() > 0) {
				main_map.setZoom(Math.max(3,mapKit.getMainMap().getTileFactory().getInfo().getMinimumZoomLevel()));
				main_map.calculateZoomFrom(effectiveBox.positionsSet);
			} else {
				main_map.setZoom(Math.max(3,main_map.getTileFactory().getInfo().getMinimumZoomLevel()));
			}
			setPinModeAllComponents(true);
		});
	}
	
	/**
	 * Clears the shown value first so no stale reading is displayed, then asks for the last 30
	 * minutes of this source's history. The answer arrives in sensorHistory.
	 */
	private void requestSensorData(SourceMapData smd)
	{
		MsgItsDataSources.ItsSource source = smd.getSource();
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
			msg.startDate = msg.endDate - (30 * 60 * 1000);  // request history for the last half hour
			CommandCenter.sendControlMessage(msg);
		} catch (Exception | Error ex)
		{
			Log.error("SmartZoneMapPage", ex);
		}
	}
	
	/**
	 * The same request for a traffic service provider; lane -1 is sent because the provider has no
	 * lane.
	 */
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
			msg.startDate = msg.endDate - (30 * 60 * 1000);  // request history for the last half hour
			CommandCenter.sendControlMessage(msg);
		} catch (Exception | Error ex)
		{
			Log.error("SmartZoneMapPage", ex);
		}
	}
	

	/**
	 * Asks for the full data source list again. Errors are only logged, and the poller tries again
	 * at the next full reload.
	 */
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
	 * Rebuilds what is on the map. It runs only on the event thread and re-posts itself otherwise.
	 * Every unit component is emptied, deactivated and removed, the visible sets are rebuilt from
	 * either all jobsites or the selected ones, and then the units, sensors and shown providers
	 * are added back.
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
			mapKit.getMainMap().removeAll();

			visibleUnits.clear();

			jobsiteLocations.clear();
			visibleSensors.clear();
			visibleSources.clear();


			// With "show all" on, every unit with a displayable position is shown, including
			// inactive ones; the jobsite pass then adds sources and sensors for every jobsite.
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
				// A component whose arrow is still at (0, 0) gets the default offset: centered
				// horizontally and 20 px below the label. Example: a 120x40 label gets its arrow
				// at (60, 60).
				mapComp.setVisible(true);
				Point2D ap = mapComp.getArrowPosition();
				if (ap.getX()==0 && ap.getY() ==0) {
					Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapComp);
					if (contentComponent == null) {
						Log.error("SmartZoneMapPage", "no visible component for " + mapComp);
						continue;
					}
					Dimension dim = contentComponent.getPreferredSize();
					mapComp.setArrowPosition(dim.width/2, dim.height+20);
				}
			}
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
			// Street queries start at most once per data load, and only when units, sensors and
			// jobsites have all arrived, something is visible, every counted position is nonzero,
			// and fewer than two loads are outstanding. The current load still counts here.
			if ((!streetMapQueryStarted) &&  haveUnits && haveSensors && haveJobsites && (visibleUnits.size() > 0 || visibleSensors.size() > 0) && unitPositionsAreInitialized() && taskTracker.remaining() < 2) {
				streetMapQueries();
			}
			speedHighlightManagementPanel.processStreetMapHighlights();
			if (taskId != null) {
				taskTracker.removeTask(taskId);
			}
		}

	}	

    /**
     * For each jobsite, shows its active host-less units, then each sensor that provides sources
     * or is carried by a unit of the jobsite. A sensor's sources appear inside their host unit
     * when one exists; otherwise they appear as an independent sensor view at the source position.
     * Positions go into jobsiteLocations for highlighting.
     */
    private void assignUnitsToJobsites(Collection<JobsiteNode> jobsites)
        {
        for(JobsiteNode js : jobsites)
            {
            Set<GeoPosition> locations = new HashSet<>();
            jobsiteLocations.put(js.id, locations);
            
            for(PowerUnit unit : js.powerUnitsBySolarnetId.values())
                {
                if(unit.isActive() && unit.getHost() == null)
                    {
                    visibleUnits.add(unit);
                    locations.add(unit.geoPosition);
                    }
                }

            Set<String> includedSensors = new HashSet<>();
        
            for(MsgItsDataSources.ItsSensor sensor : js.itsSensors.values())
                {
                String sensorName = sensor.name;
                
                if(sourcesProvidedBySensorName.get(sensorName) != null)
                    {
                    // If this sensor has attached readings it is visible.
                    includedSensors.add(sensorName);
                    }
                
                // A sensor named like a unit's friendly id is also included through that unit,
                // under the sensor name the unit's solarnet id maps to.
                PowerUnit unit = allUnitsByFriendlyId.get(sensorName);
                
                if(unit != null && sensorsBySolarnetId.get(unit.solarnetID) != null)
                    {
                    // If this unit has attached sensors it is visible.
                    includedSensors.add(sensorsBySolarnetId.get(unit.solarnetID));
                    }
                }
            
            // Now iterate over all included sensors and add them and their readings to the map.
            for(String sensorName : includedSensors)
                {
                List<SourceMapData> sourcesProvided = sourcesProvidedBySensorName.get(sensorName);
                
                if(sourcesProvided != null)
                    {
                    for(SourceMapData smd : sourcesProvided)
                        {
                        // A source whose sensor id is a unit's solarnet id is shown inside that
                        // unit, and the host is shown even if it is not part of this jobsite.
                        PowerUnit hostUnit = allUnitsBySolarnetId.get(smd.getSource().getSensorId());
                        
                        if(hostUnit != null)
                            {
                            smd.setHostUnit(hostUnit);
                                                
                            visibleUnits.add(hostUnit);
                            visibleSources.add(smd);
                            locations.add(hostUnit.geoPosition);
                            
                            // The reading label is the source name with the sensor name removed.
                            // Example: sensor "RS12" and source "RS12 Speed" give " Speed".
                            String name = smd.getSource().name.replace(sensorName, "");
                            smd.getMapComponentProvider().setReadingName(name);
                            
                            // A next read time of 0 means never polled; setting it to now makes
                            // the next poller tick request the value.
                            if (smd.getNextReadTime() == 0)
                                smd.setNextReadTime(System.currentTimeMillis());
                            
                            try
                                {
                                JComponent container = null;
                                if (hostUnit.getSmartZoneMapComponent() != null)
                                    container = hostUnit.getSmartZoneMapComponent().getSubComponentContainer();
                                
                                if (container != null)
                                    smd.getMapComponentProvider().addSubComponents(container);
                                }
                            catch (UnsupportedOperationException e) {}
                            }
                        else if(SmartZoneMapDrawUtil.positionIsDisplayable(smd.getSource().latitude, smd.getSource().longitude))
                            {
                            String label = smd.getHostSensor().description;
                            
                            if(label != null && !"".equals(label))
                                {
                                String readingName = smd.getSource().name.replace(smd.getHostSensor().name, "");
                                label = smd.getHostSensor().name;
                                

                                    smd.getMapComponentProvider().setReadingName(readingName);
                                }
                            
                            SmartZoneSensorMapComponent sensorComponent = independentSensorViews.get(sensorName);
                            
                            if(sensorComponent == null)
                                {
                                sensorComponent = new SmartZoneSensorMapComponent(this, label, smd);
                                independentSensorViews.put(sensorName, sensorComponent);
                                locations.add(new GeoPosition(smd.getSource().latitude, smd.getSource().longitude));
                                }
                            else
                                {
                                sensorComponent.addReading(smd);
                                }
                            
                            visibleSensors.put(sensorName, sensorComponent);
                            
                            if(smd.getNextReadTime() == 0)
                                smd.setNextReadTime(System.currentTimeMillis());
                            }
                        }
                    }
                else
                    {
                    PowerUnit entry = allUnitsByFriendlyId.get(sensorName);
                    
                    if(entry != null && SmartZoneMapDrawUtil.positionIsDisplayable(entry.geoPosition))
                        {
                        locations.add(entry.geoPosition);
                        visibleUnits.add(entry);
                        }
                    }
                }
            }
                    
        // Now that we've added all the necessary units and sensors,
        // iterate over all sources and add any that were missed.
        for(SourceMapData smd : sourcesByCompositeId.values())
            {
            PowerUnit hostUnit = allUnitsBySolarnetId.get(smd.getSource().getSensorId());
                    
            // If this source's host has been added, add it.
            if(hostUnit != null && visibleUnits.contains(hostUnit) && !visibleSources.contains(smd))
                {
                smd.setHostUnit(hostUnit);
                
                String name = "";
                
                try{
                    name = smd.getSource().name.replace(smd.getHostSensor().name, "");
                }
                catch(Exception e)
                {
                    Log.error("SmartZoneMapPage","error getting name", e);
                    Log.error("SmartZoneMapPage", "source="+smd.getSource() + "  hostSensor=" + smd.getHostSensor());
                }
                
                smd.getMapComponentProvider().setReadingName(name);
                smd.setNextReadTime(System.currentTimeMillis());
                
                try{
                    JComponent container = null;
                    if(hostUnit.getSmartZoneMapComponent() != null)
                        container = hostUnit.getSmartZoneMapComponent().getSubComponentContainer();
                    
                    if(container != null)
                        smd.getMapComponentProvider().addSubComponents(container);
                    }
                catch(UnsupportedOperationException e) {}
                }
            }
        }

            
    /**
     * Camera refresh runs on its own single-thread executor, created on each start. Stopping
     * cancels the task and shuts the executor down, so the old thread is discarded rather than
     * reused.
     */
    private ScheduledFuture<?> cameraRefreshTimer = null;
    private ScheduledExecutorService cameraRefreshExecutor = null;
    /**
     * Starting stops any earlier poller first, so only one runs; the first refresh is immediate
     * and later ones follow every 60 seconds.
     */
    private synchronized void startCameraPollingTimer()
        {
        stopCameraPollingTimer();
        cameraRefreshExecutor = Executors.newScheduledThreadPool(1);
        cameraRefreshTimer = cameraRefreshExecutor.scheduleAtFixedRate(cameraPollingRunner, 0, 60, TimeUnit.SECONDS);
        }
    
    /**
     * Under the collection lock, refreshes every visible host-less camera, and every active camera
     * attached to a visible unit, off the event thread.
     */
    private Runnable cameraPollingRunner = () ->
        {
        synchronized(collectionProcessingLock)
            {
            for(PowerUnit unit : visibleUnits)
                {
                if(unit instanceof PowerUnitCamera)
                    {
                    PowerUnitCamera cameraUnit = (PowerUnitCamera)unit;
                    if(cameraUnit.getHost() == null)
                        {
                        cameraUnit.refreshCameraData(cameraUnit.getSmartZoneMapComponent());
                        }
                    }
                if(unit.getAttachedUnits() != null)
                    {
                    for(PowerUnit u2 : unit.getAttachedUnits())
                        {
                        if(u2 instanceof PowerUnitCamera && u2.isActive())
                            {
                            PowerUnitCamera cameraUnit = (PowerUnitCamera)u2;
                            cameraUnit.refreshCameraData(cameraUnit.getSmartZoneMapComponent());
                            }
                        }
                    }
                }               
            }
        };
        
    /**
     * cancel(true) also interrupts a refresh in progress.
     */
    private synchronized void stopCameraPollingTimer()
        {
        if (cameraRefreshTimer != null)
            {
            cameraRefreshTimer.cancel(true);
            cameraRefreshTimer = null;
            }
        if (cameraRefreshExecutor != null)
            {
            cameraRefreshExecutor.shutdownNow();
            cameraRefreshExecutor = null;
            }
        }

    private ScheduledFuture<?> sensorRefreshTimer = null;
    private ScheduledExecutorService sensorRefreshExecutor = null;
    private long nextPartnerFeedRefresh;
    /**
     * Polls once per second, first tick immediately. Each due item is pushed five minutes ahead
     * before its request is sent, so later ticks do not send it again.
     */
    private synchronized void startSensorPollingTimer()
        {
        stopSensorPollingTimer();
        sensorRefreshExecutor = Executors.newScheduledThreadPool(1);
        sensorRefreshTimer = sensorRefreshExecutor.scheduleAtFixedRate(sensorPollingRunner, 0, 1, TimeUnit.SECONDS);
        }
    
    private Runnable sensorPollingRunner = () ->
        {
        synchronized(collectionProcessingLock)
            {
            // First request all the SourceMapData and traffic sensor data we need.
            for(SourceMapData smd : sourcesByCompositeId.values())
                {
                // A source is due when its next read time is set and has passed. Traffic providers
                // use a strict comparison, so one due exactly now waits one more tick.
                if(smd.getNextReadTime() > 0 && smd.getNextReadTime() <= System.currentTimeMillis())
                    {
                    smd.setNextReadTime(System.currentTimeMillis() + 300000);
                    requestSensorData(smd);
                    }
                }
            
            for (TrafficServiceProvider tsp : trafficSensorComponentsById.values())
                {
                if (tsp.getNextReadTime() > 0 && tsp.getNextReadTime() < System.currentTimeMillis())
                    {
                    tsp.setNextReadTime(System.currentTimeMillis() + 300000);
                    requestTrafficSensorData(tsp);
                    }
                }
            
            // Fire off the source reload request if it's time.
            if(fullSourceReloadTime > 0 && fullSourceReloadTime <= System.currentTimeMillis())
                {
                fullSourceReloadTime = System.currentTimeMillis() + 900000;
                requestSourceUpdate();
                }
            }
        
        //dynamic tracking stuff.
        if(nextPartnerFeedRefresh < System.currentTimeMillis())
            {
            nextPartnerFeedRefresh = System.currentTimeMillis() + 300000;
            for(PartnerFeedProvider pfp : dynamicTrackingComponentsById.values())
                {
                MsgPartnerFeed m = new MsgPartnerFeed();
                // The sensor id goes in the refresh field.
                m.refresh = pfp.getSensorId();
                
                AugmentedRunnable<MsgResponse> responseHandler = new AugmentedRunnable<MsgResponse>()
                    {
                    private final PartnerFeedDynamicTrackingProvider dtp = (PartnerFeedDynamicTrackingProvider)pfp;
    
                    @Override
                    public void run(MsgResponse m)
                        {
                        MsgPartnerFeedResponse pfr = (MsgPartnerFeedResponse)m;
                        dtp.setRefresh(pfr.mostRecentHistory);
                        }
                    };
                    
                try
                    {
                    CommandCenter.sendControlMessage(m, responseHandler);
                    }
                catch(Exception|Error ex)
                    {
                    Log.error("SmartZoneMapPage",ex);
                    }
                }                   
            }
        };
    
   
    
    /**
     * Set by the mouse listener while shift- or control-dragging, painted by the overlay, and
     * cleared when the button is released.
     */
    private Rectangle selectionRectangle;
    private Rectangle zoomRectangle;
        
              
    
    private synchronized void stopSensorPollingTimer()
        {
        if (sensorRefreshTimer != null)
            {
            sensorRefreshTimer.cancel(true);
            sensorRefreshTimer = null;
            }
        if (sensorRefreshExecutor != null)
            {
            sensorRefreshExecutor.shutdownNow();
            sensorRefreshExecutor = null;
            }
        }

    /**
     * Geographic bounds of a set of points. minx and maxx hold latitudes, miny and maxy
     * longitudes. They stay null until a displayable point is added, so centerX, centerY, width
     * and height need numPoints() > 0 first, which recenterMap checks.
     */
    private static final class BoundingBox
        {
        private Double minx=null, miny=null, maxx=null, maxy=null;
        
        // The distinct points added; a point added twice is counted once.
        private HashSet<GeoPosition> positionsSet = new HashSet<>();
               
        
        public int numPoints()
            {
            return positionsSet.size();
            }
    
        /**
         * Center latitude; paired with centerY it forms the GeoPosition (latitude, longitude) used
         * by recenterMap.
         */
        public double centerX()
            {
            return (minx + maxx)/2;
            }
        
        public double centerY()
            {
            return (miny + maxy)/2;
            }
        
        public double width()
            {
            return maxx - minx;
            }
        
        public double height()
            {
            return maxy - miny;
            }
        
        /**
         * Skips positions that are not displayable and returns true if any bound moved. Example:
         * adding (10, 20) and then (12, 18) gives latitude 10 to 12 and longitude 18 to 20, with
         * center (11, 19), width 2 and height 2.
         */
        public boolean addLocations(GeoPosition... geopoints)
            {
            boolean result = false;
            for (GeoPosition p : geopoints)
                {
                if (SmartZoneMapDrawUtil.positionIsDisplayable(p))
                    {
                    positionsSet.add(p);
                
                    if (minx == null || p.getLatitude() < minx)
                        {
                        minx = p.getLatitude();
                        result = true;
                        }
                    
                    if (maxx == null || p.getLatitude() > maxx)
                        {
                        maxx = p.getLatitude();
                        result = true;
                        }
                    
                    if (miny == null || p.getLongitude() < miny)
                        {
                        miny = p.getLongitude();
                        result = true;
                        }
                    
                    if (maxy == null || p.getLongitude() > maxy)
                        {
                        maxy = p.getLongitude();
                        result = true;
                        }
                    }
                }
            return result;
            }
        
        @Override
        public String toString()
            {
            return "("+minx+","+miny+")->("+maxx+","+maxy+") ("+positionsSet.size()+" points)";
            }
        }
    
    /**
     * Counts only units with a position, a visible map component and a displayable position. It
     * reads the GPS position rather than geoPosition. A null iterable gives an empty box.
     */
    private BoundingBox calculateBoundingBox(Iterable<PowerUnit> units)
        {
        BoundingBox box = new BoundingBox();
        
        if (units != null)
            {
            for (PowerUnit u : units)
                {
                if (u.position != null && u.getSmartZoneMapComponent() != null && u.getSmartZoneMapComponent().isVisible() && SmartZoneMapDrawUtil.positionIsDisplayable(u.position))
                    box.addLocations(new GeoPosition(u.position.lat, u.position.lon));
                }
            }
        return box;
        }
    
    /**
     * Runs on every map paint. It moves each unit, sensor, traffic service and partner feed
     * component onto its current pixel point, then draws routes, matched roads, jobsite hulls,
     * speed highlights, drag rectangles and the polyline being captured. The overlays are drawn in
     * that order, so later ones cover earlier ones.
     */
    private final class MapOverlayPainter extends WaypointPainter<Waypoint>
    {
        private static final boolean DEBUG_SHOW_MATCHING_STREET = false;
        private static final boolean DEBUG_SHOW_LABEL_GROUP_POLYLINE = false;
        private static final boolean DEBUG_SHOW_QUADTREE = false;
        private static final boolean DEBUG_SHOW_NORMAL_FROM_HIGHLIGHT_TO_UNIT = false;
        
        private final Color ZOOM_BACKGROUND = new Color( 0, 128, 0, 32 );
        private final Color ZOOM_COLOR = new Color( 0, 128, 0, 192 );
        private final Color SELECTION_BACKGROUND = new Color( 0, 0, 255, 32 );
        private final Color SELECTION_COLOR = new Color( 0, 0, 255, 192 );
        
        @Override
        protected void doPaint( Graphics2D g, JXMapViewer map, int width, int height )
        {
            int current_zoom = map.getZoom();
            Rectangle viewport = map.getViewportBounds();
            
            Iterator<PowerUnit> iter = visibleUnits.iterator();
            while ( iter.hasNext() )
            {
                PowerUnit unit = iter.next();
                AbstractMapComponent component = unit.getSmartZoneMapComponent();
                if ( component != null && unit.getHost() == null )
                {
                    // The geo point becomes a world pixel and then a viewport pixel. Without an
                    // explicit offset, the bottom center of the component sits on the point.
                    // Example: a 100x40 component at viewport pixel (500, 300) gets bounds (450,
                    // 260, 100, 40).
                    Point2D   gp_pt = map.getTileFactory().geoToPixel( unit.geoPosition, current_zoom );
                    Dimension size  = component.getPreferredSize();
                    int       component_width = size.width;
                    int       component_height = size.height;
                    int       x = (int) gp_pt.getX() - viewport.x;
                    int       y = (int) gp_pt.getY() - viewport.y;
                    Point     o = component.getPositionOffset();
                    if ( o != null )
                    {
                        x -= o.x;
                        y -= o.y;
                    }
                    else
                    {
                        x -= component_width / 2;
                        y -= component_height;
                    }
                    
                    Rectangle r = component.getBounds();
                    component.setBounds( x, y, component_width, component_height );
                    // When the size is unchanged only the location moves and no repaint is
                    // requested; a size change triggers one.
                    if ( r.width == component_width && r.height == component_height )
                        continue;
                    component.repaint();
                }
            }
            
            for ( SmartZoneSensorMapComponent sensor : visibleSensors.values() )
            {
            	Point2D   gp_pt = map.getTileFactory().geoToPixel( sensor.getGeoPosition(), current_zoom );
            	JComponent component  = sensor.getSmartZoneMapComponent();
                Dimension size  = component.getPreferredSize();
                int       component_width = size.width;
                int       component_height = size.height;
                int       x = (int) gp_pt.getX() - viewport.x;
                int       y = (int) gp_pt.getY() - viewport.y;
                Point     o = sensor.getSmartZoneMapComponent().getPositionOffset();
                if ( o != null )
                {
                    x -= o.x;
                    y -= o.y;
                }
                else
                {
                    x -= component_width / 2;
                    y -= component_height;
                }

                Rectangle r = component.getBounds();
                component.setBounds( x, y, component_width, component_height );
                if ( r.width == component_width && r.height == component_height )
                    continue;
                component.repaint();            	
            }
            
            for ( Component comp : trafficServiceInstanceContainer.getComponents() )
            {
                if ( comp instanceof TrafficServiceComponent )
                {
                    TrafficServiceComponent tsc = (TrafficServiceComponent)comp;
                    // Route polyline with an arrowhead at its end, drawn only while the provider
                    // asks for it. lastPoint is set only from the second point on, so the route
                    // needs at least two points.
                    if ( tsc.getTrafficServiceProvider() != null && tsc.getTrafficServiceProvider().shouldShowPolyline() )
                    {
                        // Trace the route in screen coordinates
                        Path2D path = new Path2D.Double();
                        boolean first = true;
                        Point2D thisPoint = null;
                        Point2D lastPoint = null;
                        for ( GeoPosition gp : tsc.getRoutePolyLine() )
                        {
                            Point2D p = map.getTileFactory().geoToPixel( gp, current_zoom );
                            p.setLocation( p.getX() - viewport.x, p.getY() - viewport.y );
                            
                            lastPoint = thisPoint;
                            thisPoint = p;
                              
                            if ( first )
                            {
                                first = false;
                                path.moveTo( p.getX(), p.getY() );
                            }
                            else
                            {
                                path.lineTo( p.getX(), p.getY() );
                            }
                        }
                        
                        // dx and dy point from the end point back along the last segment; the
                        // arrowhead is built from that direction.
                        double dx = lastPoint.getX() - thisPoint.getX();
                        double dy = lastPoint.getY() - thisPoint.getY();
                        double l  = Math.hypot( dx, dy );

                        double arrowLength = 12.0;

                        // If the last segment is shorter than 12 px, earlier points are tried,
                        // going back from the third-last, until one lies at least 12 px from the
                        // end point.
                        for ( int i = tsc.getRoutePolyLine().size() - 3; i >= 0 && l < arrowLength; i-- )
                        {
                            Point2D p = map.getTileFactory().geoToPixel( tsc.getRoutePolyLine().get( i ), current_zoom );
                            p.setLocation( p.getX() - viewport.x, p.getY() - viewport.y );
                            dx = p.getX() - thisPoint.getX();
                            dy = p.getY() - thisPoint.getY();
                            l  = Math.hypot( dx, dy );
                        }

                        // When no point is far enough away, the arrowhead shrinks to the distance
                        // found, truncated to whole pixels.
                        if ( arrowLength > l )
                            arrowLength = (int)l;
                        
                        // The wings reach back arrowLength along the direction and out arrowWidth
                        // to each side. Example: a final segment from (0, 0) to (20, 0) gives
                        // wings at (8, 8.4) and (8, -8.4) around the tip (20, 0).
                        double arrowWidth = arrowLength * 0.7;
                        // Add lines for arrow at destination.
                        path.moveTo( thisPoint.getX() + arrowLength * dx / l + arrowWidth * dy / l, thisPoint.getY() + arrowLength * dy / l - arrowWidth * dx / l );
                        path.lineTo( thisPoint.getX(), thisPoint.getY() );
                        path.lineTo( thisPoint.getX() + arrowLength * dx / l - arrowWidth * dy / l, thisPoint.getY() + arrowLength * dy / l + arrowWidth * dx / l );
                        
                        g.setColor( tsc.getHighlightColor() );
                        BasicStroke stroke = new BasicStroke( 4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );

                        // The path is turned into the outline of a 4 px round-capped stroke and
                        // then both drawn and filled, so routes show as solid bands.
                        Area a = new Area( stroke.createStrokedShape( path ) );
                        g.draw( a );
                        g.fill( a );
                    }
                    
                    
                    // And the component if there is one
                    if ( tsc.getNominalPosition() != null )
                    {
                        // The traffic component is placed with the same anchoring as units, at its
                        // nominal position.
                        Point2D   gp_pt = map.getTileFactory().geoToPixel( tsc.getNominalPosition(), current_zoom );
                        JComponent component  = tsc.getSmartZoneMapComponent();
                        Dimension size  = component.getPreferredSize();
                        int       component_width = size.width;
                        int       component_height = size.height;
                        int       x = (int) gp_pt.getX() - viewport.x;
                        int       y = (int) gp_pt.getY() - viewport.y;
                        Point     o = tsc.getSmartZoneMapComponent().getPositionOffset();
                        if ( o != null )
                        {
                            x -= o.x;
                            y -= o.y;
                        }
                        else
                        {
                            x -= component_width / 2;
                            y -= component_height;
                        }

                        Rectangle r = component.getBounds();
                        component.setBounds( x, y, component_width, component_height );
                        if ( r.width == component_width && r.height == component_height )
                            continue;
                        component.repaint();
                    }
                }
            }


            for ( Component comp : partnerFeedInstanceContainer.getComponents() )
            {
                if ( comp instanceof PartnerFeedComponent )
                {
                	PartnerFeedComponent pfc = (PartnerFeedComponent)comp;
                    if ( pfc.getSmartZoneMapComponent() != null )
                    {
                    	// A partner feed is placed when it is selected or wants to be shown and
                    	// has a nominal position; its size check repaints instead of skipping the
                    	// road drawing below.
                    	if ( ( pfc.getPartnerFeedProvider().isSelected() || pfc.getPartnerFeedProvider().shouldShowUnit() ) && pfc.getNominalPosition() != null )
                    	{
	                        Point2D   gp_pt = map.getTileFactory().geoToPixel( pfc.getNominalPosition(), current_zoom );
	                        JComponent component  = pfc.getSmartZoneMapComponent();
	                        Dimension size  = component.getPreferredSize();
	                        int       component_width = size.width;
	                        int       component_height = size.height;
	                        int       x = (int) gp_pt.getX() - viewport.x;
	                        int       y = (int) gp_pt.getY() - viewport.y;
	                        Point     o = pfc.getSmartZoneMapComponent().getPositionOffset();
	                        if ( o != null )
	                        {
	                            x -= o.x;
	                            y -= o.y;
	                        }
	                        else
	                        {
	                            x -= component_width / 2;
	                            y -= component_height;
	                        }
	
	                        Rectangle r = component.getBounds();
	                        component.setBounds( x, y, component_width, component_height );
	                        if ( r.width != component_width || r.height != component_height )
	                            component.repaint();
                    	}
	                    
                    	// Matched roads are drawn in blue with the same arrowhead construction for
                    	// selected or shown feeds. The road list comes from the map component of
                    	// an incident or a dynamic tracking provider.
                    	if ( pfc.getPartnerFeedProvider().isSelected() || pfc.getPartnerFeedProvider().shouldShowUnit() )
                        {
                            Collection<OpenStreetMapHelper.PolylineMatchingResult> matchingRoads = null;
                            
                            if ( pfc.getPartnerFeedProvider() instanceof PartnerFeedIncidentProvider )
                                matchingRoads = ((PartnerFeedIncidentProvider.SmartZoneMapComponent) pfc.getSmartZoneMapComponent()).getMatchingRoads();
                            else if ( pfc.getPartnerFeedProvider() instanceof PartnerFeedDynamicTrackingProvider )
                                matchingRoads = ((PartnerFeedDynamicTrackingProvider.SmartZoneMapComponent) pfc.getSmartZoneMapComponent()).getMatchingRoads();
                            
	                        for ( OpenStreetMapHelper.PolylineMatchingResult r : matchingRoads )
	                        {
	                        	List<GeoPosition> geopoints = SmartZoneMapDrawUtil.toGeoPositionList( r.polyline );
	                        	if ( geopoints != null )
	    			            {
		    			            // Trace the road in screen coordinates
		    			            Path2D path = new Path2D.Double();
		    			            boolean first = true;
		    			            Point2D thisPoint = null;
		    			            Point2D lastPoint = null;
		    			            for ( GeoPosition gp : geopoints )
		    			            {
		    			                Point2D p = map.getTileFactory().geoToPixel( gp, current_zoom );
		    			                p.setLocation( p.getX() - viewport.x, p.getY() - viewport.y );
		    			                
		    			                lastPoint = thisPoint;
		    			                thisPoint = p;
		    			                  
		    			                if ( first )
		    			                {
		    			                    first = false;
		    			                    path.moveTo( p.getX(), p.getY() );
		    			                }
		    			                else
		    			                {
		    			                    path.lineTo( p.getX(), p.getY() );
		    			                }
		    			            }
		    			            
		    			            double dx = lastPoint.getX() - thisPoint.getX();
		    			            double dy = lastPoint.getY() - thisPoint.getY();
		    			            double l  = Math.hypot( dx, dy );
		    			
		    			            double arrowLength = 12.0;
		    			
		    			            for ( int i = geopoints.size() - 3; i >= 0 && l < arrowLength; i-- )
		    			            {
		    			                Point2D p = map.getTileFactory().geoToPixel( geopoints.get( i ), current_zoom );
		    			                p.setLocation( p.getX() - viewport.x, p.getY() - viewport.y );
		    			                dx = p.getX() - thisPoint.getX();
		    			                dy = p.getY() - thisPoint.getY();
		    			                l  = Math.hypot( dx, dy );
		    			            }
		    			
		    			            if ( arrowLength > l )
		    			                arrowLength = (int)l;
		    			            
		    			            double arrowWidth = arrowLength * 0.7;
		    			            // Add lines for arrow at destination.
		    			            path.moveTo( thisPoint.getX() + arrowLength * dx / l + arrowWidth * dy / l, thisPoint.getY() + arrowLength * dy / l - arrowWidth * dx / l );
		    			            path.lineTo( thisPoint.getX(), thisPoint.getY() );
		    			            path.lineTo( thisPoint.getX() + arrowLength * dx / l - arrowWidth * dy / l, thisPoint.getY() + arrowLength * dy / l + arrowWidth * dx / l );
		    			            
		    			            g.setColor( Color.BLUE);
		    			            BasicStroke stroke = new BasicStroke( 4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
		    			
		    			            Area a = new Area( stroke.createStrokedShape( path ) );
		    			            g.draw( a );
		    			            g.fill( a );
	    			            }
	    			        }
                        }
                    }
                }
            }
            
            // Jobsite hulls are drawn after units and feeds, over the routes drawn so far.
            if ( highlightJobsitesToggleButton.isSelected() )
            {
            	paintJobsitesHighlighted( g, map );
            }
            
            // Speed highlights are drawn only while the panel's master switch is on, and then only
            // those individually enabled, with a route and a color.
            if ( speedHighlightManagementPanel.isMasterEnable() )
            {
            	Map<String, SpeedHighlightComponent> rotc =  speedHighlightManagementPanel.getHighlightsByUnitId();	            	
	                
            	for (  Map.Entry<String, SpeedHighlightComponent> e : rotc.entrySet() ) 
	            {
	                SpeedHighlightComponent comp = e.getValue();
	                if ( comp.isEnableHighlight() )
	                {
	                    if ( comp.getRoute() != null && comp.getRoute().size() > 0 && comp.getHighlightColor() != null )
	                    {
	                        // Trace the route in screen coordinates
	                        Path2D path = new Path2D.Double();
	                        boolean first = true;
	                        Point2D thisPoint = null;
	                        Point2D lastPoint = null;
	                        for ( GeoPosition gp : comp.getRoute() )
	                        {
	                            Point2D p = map.getTileFactory().geoToPixel( gp, current_zoom );
	                            p.setLocation( p.getX() - viewport.x, p.getY() - viewport.y );
	                            
	                            lastPoint = thisPoint;
	                            thisPoint = p;
	                              
	                            if ( first )
	                            {
	                                first = false;
	                                path.moveTo( p.getX(), p.getY() );
	                            }
	                            else
	                            {
	                                path.lineTo( p.getX(), p.getY() );
	                            }
	                        }
	                        
	                        // Only a selected highlight gets an arrowhead. Selected highlights use
	                        // a 5 px stroke and the others 8 px.
	                        if ( comp.isSelected() )
	                        {
		                        double dx = lastPoint.getX() - thisPoint.getX();
		                        double dy = lastPoint.getY() - thisPoint.getY();
		                        double l  = Math.hypot( dx, dy );
		
		                        double arrowLength = 12.0;
		
		                        for ( int i = comp.getRoute().size() - 3; i >= 0 && l < arrowLength; i-- )
		                        {
		                            Point2D p = map.getTileFactory().geoToPixel( comp.getRoute().get( i ), current_zoom );
		                            p.setLocation( p.getX() - viewport.x, p.getY() - viewport.y );
		                            dx = p.getX() - thisPoint.getX();
		                            dy = p.getY() - thisPoint.getY();
		                            l  = Math.hypot( dx, dy );
		                        }
		
		                        if ( arrowLength > l )
		                            arrowLength = (int)l;
		                        
		                        double arrowWidth = arrowLength * 0.7;
		                        // Add lines for arrow at destination.
		                        path.moveTo( thisPoint.getX() + arrowLength * dx / l + arrowWidth * dy / l, thisPoint.getY() + arrowLength * dy / l - arrowWidth * dx / l );
		                        path.lineTo( thisPoint.getX(), thisPoint.getY() );
		                        path.lineTo( thisPoint.getX() + arrowLength * dx / l - arrowWidth * dy / l, thisPoint.getY() + arrowLength * dy / l + arrowWidth * dx / l );
	                        }
	                        
	                        g.setColor( comp.getHighlightColor() );
	                        BasicStroke stroke = new BasicStroke( comp.isSelected() ? 5 : 8, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
	
	                        Area a = new Area( stroke.createStrokedShape( path ) );
	                        g.draw( a );
	                        g.fill( a );
	                    }
	                }
	            }
            }

            if ( selectionRectangle != null )
            {
                g.setColor( SELECTION_BACKGROUND );
                g.fillRect( selectionRectangle.x, selectionRectangle.y, selectionRectangle.width, selectionRectangle.height );
                g.setColor( SELECTION_COLOR );
                g.drawRect( selectionRectangle.x, selectionRectangle.y, selectionRectangle.width, selectionRectangle.height );
            }

            if ( zoomRectangle != null )
            {
                g.setColor( ZOOM_BACKGROUND );
                g.fillRect( zoomRectangle.x, zoomRectangle.y, zoomRectangle.width, zoomRectangle.height );
                g.setColor( ZOOM_COLOR );
                g.drawRect( zoomRectangle.x, zoomRectangle.y, zoomRectangle.width, zoomRectangle.height );
            }

            // Polyline capture in progress
            if ( mouse_listener.getCaptureMode() == 1 )
            {
                // The stored click is in viewport pixels; adding the viewport origin gives world
                // pixels, which pixelToGeo expects. Appending the point can complete the capture
                // and hand the polyline to its listener.
                if ( newPointForPolyline != null )
                {
                    newPointForPolyline.setLocation( newPointForPolyline.getX() + viewport.x, newPointForPolyline.getY() + viewport.y );
                    GeoPosition p = mapKit.getMainMap().getTileFactory().pixelToGeo( newPointForPolyline, current_zoom );
                    mouse_listener.addToPolyline( p );
                    newPointForPolyline = null;
                }

                // Draws the captured points, a line to the mouse, and a fixed 12 by 8 px arrowhead
                // at the mouse position.
                if ( mouse_listener.getCurrentPolyline().size() > 0 && currentMousePosition != null ) 
                {
                    // Trace the captured polyline up to the mouse position
                    Path2D path = new Path2D.Double();
                    boolean first = true;
                    Point2D lastPoint = null;
                    for ( GeoPosition gp : mouse_listener.getCurrentPolyline() )
                    {
                        Point2D p = map.getTileFactory().geoToPixel( gp, current_zoom );
                        p.setLocation( p.getX() - viewport.x, p.getY() - viewport.y );

                        lastPoint = p;

                        if ( first )
                        {
                            first = false;
                            path.moveTo( p.getX(), p.getY() );
                        }
                        else
                        {
                            path.lineTo( p.getX(), p.getY() );
                        }
                    }

                    path.lineTo( currentMousePosition.getX(), currentMousePosition.getY() );

                    double dx = lastPoint.getX() - currentMousePosition.getX();
                    double dy = lastPoint.getY() - currentMousePosition.getY();
                    double l  = Math.hypot( dx, dy );

                    // Add arrow at destination.
                    path.moveTo( currentMousePosition.getX() + 12.0 * dx / l + 8.0 * dy / l, currentMousePosition.getY() + 12.0 * dy / l - 8.0 * dx / l );
                    path.lineTo( currentMousePosition.getX(), currentMousePosition.getY() );
                    path.lineTo( currentMousePosition.getX() + 12.0 * dx / l - 8.0 * dy / l, currentMousePosition.getY() + 12.0 * dy / l + 8.0 * dx / l );

                    g.setColor( Color.black );
                    BasicStroke stroke = new BasicStroke( 4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );

                    Area a = new Area( stroke.createStrokedShape( path ) );
                    g.draw( a );
                    g.fill( a );
                }
            }
        }
    }

    /**
     * The organization id is appended after ':' to form the key the location hints are stored
     * under.
     */
    private static String POSITION_HINT_PREFERENCE_KEY = "SmartZone Map Position Hints";

    /**
     * For each selected sub-organization jobsite, fills the convex hull of its shown positions in
     * half-transparent red and centers its name on the integer average of the points. Example:
     * points (0, 0), (10, 0) and (0, 10) put the label center at (3, 3).
     */
    private void paintJobsitesHighlighted( Graphics2D g, JXMapViewer map )
    {
        int current_zoom = map.getZoom();
        Rectangle viewport = map.getViewportBounds();
    	synchronized (collectionProcessingLock) {
            for (JobsiteNode j : visibleJobsites.values())
            {
                if ( !j.isSubOrg )
                    continue;
                
                List<Point2D> unitPoints = new ArrayList<Point2D>();
                int xCenter = 0;
                int yCenter = 0;
                

                for(GeoPosition pos : jobsiteLocations.get(j.id)) {
                    Point2D   gp_pt = map.getTileFactory().geoToPixel( pos, current_zoom );

                    int       x = (int) gp_pt.getX() - viewport.x;
                    int       y = (int) gp_pt.getY() - viewport.y;

                    unitPoints.add( new Point2D.Double(x, y) );
                    xCenter += x;
                    yCenter += y;
                }
                
                if (unitPoints.size() < 1)
                    continue;
                
                xCenter = xCenter / unitPoints.size();
                yCenter = yCenter / unitPoints.size();
                
            	Point2D[] unitPointsArray = unitPoints.toArray(new Point2D[0]);	
    		        		
            	GrahamScan gs = new GrahamScan(unitPointsArray);

                // The arrays are sized by the point count, and only the first i entries, the hull
                // vertices, form the polygon.
                int[] xpoints = new int[unitPoints.size()];
                int[] ypoints = new int[unitPoints.size()];
                
                int i = 0;
                for (Point2D p : gs.hull()) {
                    xpoints[i] = (int)p.getX();
                    ypoints[i] = (int)p.getY();
                    i++;
                }

                Polygon p = new Polygon(xpoints, ypoints, i);
                g.setColor(new Color(1f, 0f, 0f, 0.5f));
                g.fillPolygon(p);
                
                Rectangle2D labelRect = g.getFontMetrics().getStringBounds( j.name, g );
                
                double width = labelRect.getWidth() + 8;
                double height = labelRect.getHeight() + 8;
                
                g.setColor( Color.BLACK );
                // The black box is 8 px wider and taller than the text. The text baseline is moved
                // down by half the text height because strings are drawn up from their baseline.
                g.fillRect( xCenter - (int)width / 2, yCenter - (int)height / 2, (int)width, (int)height );
                                
                g.setColor( Color.WHITE );
                // Bring down by verticalposition because drawing chars start at bottom left of string
                g.drawString( j.name, xCenter - (int)labelRect .getWidth() / 2, yCenter + (int)labelRect .getHeight() / 2);
            }
    	}
    }
	
	/**
	 * Tests every unit, not only visible ones, by its viewport pixel against a rectangle in
	 * viewport pixels.
	 */
	private ArrayList<PowerUnit> getUnitsInRectangle(Rectangle r) {

		JXMapViewer map = mapKit.getMainMap();
		Rectangle map_bounds = map.getViewportBounds();

		ArrayList<PowerUnit> entries = new ArrayList<PowerUnit>();

		for (PowerUnit unit : allUnitsBySolarnetId.values())	{

			Point2D gp_pt = map.getTileFactory().geoToPixel(unit.geoPosition, map.getZoom());
			Point pt = new Point((int)gp_pt.getX() - map_bounds.x, (int)gp_pt.getY() - map_bounds.y);
			if (r.contains(pt))	{
				entries.add(unit);
			}
		}

		return entries;
	}

	/**
	 * Only visible sensors are tested, using the same conversion to viewport pixels.
	 */
	private ArrayList<SmartZoneSensorMapComponent> getSensorsInRectangle(Rectangle r) {

		JXMapViewer map = mapKit.getMainMap();
		Rectangle map_bounds = map.getViewportBounds();

		ArrayList<SmartZoneSensorMapComponent> entries = new ArrayList<SmartZoneSensorMapComponent>();

		for (SmartZoneSensorMapComponent sensor : visibleSensors.values())	{

			Point2D gp_pt = map.getTileFactory().geoToPixel(sensor.getGeoPosition(), map.getZoom());
			Point pt = new Point((int)gp_pt.getX() - map_bounds.x, (int)gp_pt.getY() - map_bounds.y);
			if (r.contains(pt))	{
				entries.add(sensor);
			}
		}

		return entries;
	}
	
	/**
	 * Mouse handling for the map: shift-drag selects, control-drag zooms to the units inside the
	 * box, clicks deselect or zoom, the wheel zooms, and capture mode 1 turns clicks into polyline
	 * points. captureMode 0 means no capture.
	 */
	private final class MapMouseListener implements MouseListener, MouseMotionListener, MouseWheelListener {

		private static final int CAPTURE_MODE_POLYLINE = 1;

		private int captureMode = 0;

		private int captureSize = 0;
		private List<GeoPosition> capturePoints = new ArrayList<>();
		private PolylineListener polylineListener;


		public int getCaptureMode() {
			return captureMode;
		}
		
		public int getCaptureSize() {
			return captureSize;
		}
		
		public void setPolylineListener(PolylineListener listener) {
			polylineListener = listener;
		}

		public PolylineListener getPolylineListener() {
			return polylineListener;
		}

		/**
		 * A capture already running is canceled and its listener told before the new one starts,
		 * so at most one listener waits at a time.
		 */
		public void capturePolyline(int numPoints, PolylineListener callback) {
			if (polylineListener != null) {
				polylineListener.actionCanceled();
				polylineListener = null;
			}
			captureMode = CAPTURE_MODE_POLYLINE;
			captureSize = numPoints;
			capturePoints.clear();
			polylineListener = callback;
		}

		/**
		 * Resets the capture without notifying anyone; the overload below notifies first.
		 */
		public void cancelCapturePolyline() {
			polylineListener = null;
			captureMode = 0;
			captureSize = 0;
			capturePoints.clear();
		}

		/**
		 * Cancels only if the given listener owns the running capture; any other listener, or
		 * null, is ignored.
		 */
		public void cancelCapturePolyline(PolylineListener listenerToCancel) {
			if ( listenerToCancel == null || listenerToCancel != polylineListener ) {
				return;
			}

			polylineListener.actionCanceled();
			polylineListener = null;
	
			cancelCapturePolyline();
		}
		
		public List<GeoPosition> getCurrentPolyline() {
			return capturePoints;
		}


		/**
		 * Once the list reaches captureSize, the full list goes to the listener and a new empty
		 * list takes its place. Example: with numPoints 2, the second click completes the capture
		 * and turns capture mode off.
		 */
		public void addToPolyline(GeoPosition gp) {
			capturePoints.add(gp);
			if (capturePoints.size() >= captureSize) {
				List<GeoPosition> p2 = capturePoints;
				capturePoints = new ArrayList<>();
				captureSize = 0;
				captureMode = 0;
				polylineListener.setPolyline(p2);
				polylineListener = null;
			}
		}


		Point startingPoint;
		

		/**
		 * Shift or control with the left button starts a rectangle drag, with panning turned off
		 * so the drag draws instead of moving the map. Any other button clears both rectangles.
		 */
		public void mousePressed(MouseEvent ev)		{

			if (ev.getButton() == MouseEvent.BUTTON1)
			{
				if ( ev.isShiftDown() ) {
					startingPoint = ev.getPoint();
					mapKit.getMainMap().setPanEnabled(false);
					mapKit.getMainMap().repaint();
				}

				else if ( ev.isControlDown() ) {
					startingPoint = ev.getPoint();
					mapKit.getMainMap().setPanEnabled(false);
					mapKit.getMainMap().repaint();
				}
			}

			else {
				startingPoint = null;
				selectionRectangle = null;
				zoomRectangle = null;
			}
		}


		/**
		 * Does nothing unless a rectangle drag was started. Shift selects everything inside the
		 * box, and control fits the view to the units inside it. If neither key is still held on
		 * release, the drag just ends. Panning is turned back on either way.
		 */
		public void mouseReleased(MouseEvent ev) {

			if ( startingPoint == null ) {
				return;
			}

			int button = ev.getButton();
			if ( button == MouseEvent.BUTTON1 ) {

				Point end_point = ev.getPoint();
				Rectangle final_selection = new Rectangle(startingPoint);
				final_selection.add(end_point);

				if ( ev.isShiftDown() ) {

					// selection is the bounding box that this rectangle transforms into

					selectionInProgress = true;
					selectAllComponentsInRectangle(final_selection);
					selectionInProgress = false;
				}

				// recenter and zoom to the units inside the box

				else if ( ev.isControlDown() ) {
					recenterMap(calculateBoundingBox(getUnitsInRectangle(final_selection)));
				}

				startingPoint = null;
				selectionRectangle = null;
				zoomRectangle = null;
				
				mapKit.getMainMap().setPanEnabled(true);
				mapKit.getMainMap().repaint();

				setStateOfButtonsWhichRequireUnitsSelected();


			}			
		}
	    
	    
		/**
		 * Updates whichever rectangle matches the held key and consumes the event.
		 */
		public void mouseDragged(MouseEvent ev)	{

			if ( startingPoint == null ) {
				return;
			}


			Rectangle current_selection = new Rectangle(startingPoint);
			current_selection.add(ev.getPoint());
			
			if ( ev.isShiftDown() )	{
				selectionRectangle = current_selection;
				ev.consume();
			}
			
			else if (ev.isControlDown())	{
				zoomRectangle = current_selection;
				ev.consume();
			}

			mapKit.getMainMap().repaint();

		}

		/**
		 * In capture mode a click only records its point; the next paint converts it. Otherwise
		 * one click clears the selection, and a double click centers on the point and zooms in one
		 * step. A double click also arrives first as a single click, so it deselects too.
		 */
		public void mouseClicked(MouseEvent ev)	{

			// double click centers the map on the clicked point and zooms in

			if ( SmartZoneMapPage.this.mouse_listener.getCaptureMode() == MapMouseListener.CAPTURE_MODE_POLYLINE ) {

                                newPointForPolyline = ev.getPoint();
				SmartZoneMapPage.this.repaint();
			}
			
			else {

                                int click_count = ev.getClickCount();
				
                                if ( click_count == 1 )	{
					selectionInProgress = true;
					deselectAllComponents();
					selectionInProgress = false;
					mapKit.getMainMap().repaint();
					SmartZoneMapPage.this.setStateOfButtonsWhichRequireUnitsSelected();
                                }

                                else if ( click_count == 2 ) {

					JXMapViewer map = mapKit.getMainMap();
					mapKit.setCenterPosition(pointToPosition(ev.getPoint()));
					map.setZoom(map.getZoom() - 1);
                                }
			}
	    }


		public void mouseEntered(MouseEvent ev) {
		}
		
		public void mouseExited(MouseEvent ev) {
		}


		/**
		 * The rubber band is updated only after the first point has been captured.
		 */
		public void mouseMoved(MouseEvent ev) {
			if ( mouse_listener.getCaptureMode() == MapMouseListener.CAPTURE_MODE_POLYLINE && mouse_listener.getCurrentPolyline().size() > 0 ) {
				currentMousePosition = ev.getPoint();
				repaint();
			}
		}

		
		/**
		 * Wheel rotation below zero zooms in, moving the center halfway toward the mouse. Example:
		 * bounds (0, 0, 800, 600) and mouse (600, 100) give the new center (500, 200). Zooming out
		 * keeps the center. The zoom number stays between 1 and 18.
		 */
		public void mouseWheelMoved(MouseWheelEvent ev) {

			// find center position for new zoom "click"

			int x = ev.getX();
			int y = ev.getY();


			// move the center halfway towards the mouse position

			JXMapViewer map = mapKit.getMainMap();

			int notches = ev.getWheelRotation();
			if (notches < 0) {
				// zoom in
				if (map.getZoom() > 1) {
					Rectangle bounds = map.getBounds();
					Point new_center = new Point( (x + bounds.x + (bounds.width / 2)) / 2, (y + bounds.y + (bounds.height / 2)) / 2);

					mapKit.setCenterPosition(pointToPosition(new_center));
					map.setZoom(map.getZoom() - 1);
					repositionComponents();
				}

			}
			else { // zoom out
				if (map.getZoom() < 18) {
					map.setZoom(map.getZoom() + 1);
					repositionComponents();
				}
			}
		}

	}

	/**
	 * Marks units and visible sensors whose points fall inside the rectangle.
	 */
	private void selectAllComponentsInRectangle(Rectangle r) {

		// select all in selection that transforms into

		for (PowerUnit unit : getUnitsInRectangle(r)) {
			unit.setSelected(true);
		}

		// select all in selection that transforms into

		for (SmartZoneSensorMapComponent sensor : getSensorsInRectangle(r)) {
			sensor.setSelected(true);
		}

	}

	private void deselectAllComponents() {

		for (PowerUnit unit : allUnitsBySolarnetId.values()) {
			unit.setSelected(false);
		}

		for (SmartZoneSensorMapComponent sensor : visibleSensors.values()) {
			sensor.setSelected(false);
		}

	}

	/**
	 * Applies the same pin mode to every unit component and to every visible sensor component;
	 * recenterMap turns it on after each recentering.
	 */
	private void setPinModeAllComponents(boolean isPinMode) {

		for (PowerUnit unit : allUnitsBySolarnetId.values()) {
			if ( unit.getSmartZoneMapComponent() != null) {
				unit.getSmartZoneMapComponent().setPinMode(isPinMode);
			}
		}

		for (SmartZoneSensorMapComponent sensor : visibleSensors.values()) {
			sensor.getSmartZoneMapComponent().setPinMode(isPinMode);
		}

	}

	/**
	 * Converts a viewport pixel to a geo position at the current zoom. The passed point is
	 * translated in place, so callers pass a new Point each time.
	 */
	private GeoPosition pointToPosition(Point point) {

		JXMapViewer map = mapKit.getMainMap();
		Rectangle bounds = map.getViewportBounds();

		point.translate(bounds.x,bounds.y);
		return map.getTileFactory().pixelToGeo(point, map.getZoom());

	}

	/**
	 * Centers on the rectangle, resets to zoom 1 and lets calculateZoomFrom widen the view until
	 * both corners fit.
	 */
	private void centerOnRectangle(Rectangle rectangle) {

		GeoPosition center_point = pointToPosition(new Point(rectangle.x + rectangle.width/2, rectangle.y + rectangle.height/2));
		HashSet<GeoPosition> set = new HashSet<GeoPosition>();
		set.add(pointToPosition(new Point(rectangle.x, rectangle.y)));
		set.add(pointToPosition(new Point(rectangle.x + rectangle.width, rectangle.y + rectangle.height)));

		mapKit.setCenterPosition(center_point);
		mapKit.getMainMap().setZoom(1);
		mapKit.getMainMap().calculateZoomFrom(set);

	}

	@Override public void alert(String text) {
		JOptionPane.showMessageDialog(this, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
	}


	@Override public void unitDataChanged() {
		repaint();
	}
	
	@Override public void adaptToAccount(MsgUserAccount solarnetAccount) {
		mapKit.getMainMap().repaint();
	}
        
	
	/**
	 * Enables the browser button while any unit or sensor is selected.
	 */
	private void setStateOfButtonsWhichRequireUnitsSelected() {

		boolean unitsAreSelected = selectedEntries.size() > 0;
		mapInBrowserButton.setEnabled(unitsAreSelected);

	}

	
	/**
	 * Offers every jobsite name with the visible ones pre-checked. A null result, meaning the
	 * dialog was canceled, leaves the selection as it was.
	 */
	private void selectJobsites() {
	
		ListSelectionDialog dialog = new ListSelectionDialog();
		String[] choices = allJobsites.values().stream().map(j -> j.name).toArray(String[]::new);
		String[] selections = dialog.getSelection("Select jobsites to view", "Done", choices,
											visibleJobsites.values().stream().map(j -> j.name).collect(Collectors.toSet()));

		if (selections != null) {
			filterJobsites(Stream.of(selections).collect(Collectors.toList()));
		}
	}

	
	/**
	 * Names are matched to jobsites by title, taking the first match, and unknown names are
	 * dropped. If nothing valid remains, all jobsites are shown and the stored selection is
	 * deleted; otherwise the valid names are stored as a JSON array for the organization. Example:
	 * ["A", "Z"] with no jobsite Z stores ["A"].
	 */
	private void filterJobsites(List<String> selections) {

		visibleJobsites.clear();
		Set<String> validSelections = new HashSet<>();
		for (String s : selections) {
			JobsiteNode js = findJobsiteByTitle(s);
			if (js != null) {
				validSelections.add(js.name);
				visibleJobsites.put(js.id, js);
			}
		}

		// if the user hasn't actually chosen any sites, then default
		// to showing _all_ of them.
		if (validSelections.isEmpty()) {
			visibleJobsites.putAll(allJobsites);
			CommandCenter.preferences.remove("SmartZone Map Selected Jobsites " + CommandCenter.currentSolarNetOrganizationID);
		}
		else {
			String jobsiteSelectionsPreferenceValue = new Gson().toJson(validSelections.toArray(new String[validSelections.size()]));
			CommandCenter.preferences.put("SmartZone Map Selected Jobsites " + CommandCenter.currentSolarNetOrganizationID, jobsiteSelectionsPreferenceValue);
		}
	}

	
	/**
	 * No stored selection gives an empty array, which filterJobsites turns into "show all".
	 */
	private void initializeVisibleJobsites() {

		visibleJobsites.clear();

		String preferenceString = CommandCenter.preferences.get("SmartZone Map Selected Jobsites " + CommandCenter.currentSolarNetOrganizationID, "");
		
		String[] selectionsFromPreferences = new String[0];
		
		if (!"".equals(preferenceString)) {
			selectionsFromPreferences = new Gson().fromJson(preferenceString, String[].class);
		}

		// if no selections are found, then default to showing all of them.
		filterJobsites(Arrays.asList(selectionsFromPreferences));
	}

	private JobsiteNode findJobsiteByTitle(String title) {

		for (JobsiteNode js : allJobsites.values()) {
			if (js.name.equals(title)) { return js; }
		}

		return null;
	}


	/**
	 * One stored arrow offset. Type "U" marks a unit hint keyed by solarnet id, and "S" a sensor
	 * or provider hint.
	 */
	public class PositionHintJson {
		public String type;
		public String name;
		public int arrowX;
		public int arrowY;
		
		public PositionHintJson(String type, String name, int arrowX, int arrowY) {
			this.type = type;
			this.name = name;
			this.arrowX = arrowX;
			this.arrowY = arrowY;
		}
	}
	
	/**
	 * Loads the hints for the current organization. Types are compared ignoring case, and entries
	 * of any other type are skipped.
	 */
	private void readLocationHints() {
                powerUnitHints.clear();
                sensorViewHints.clear();
                String preferenceString = CommandCenter.preferences.get(POSITION_HINT_PREFERENCE_KEY + ":" + currentOrganizationId, "");
                if ( !"".equals(preferenceString)) {
                        PositionHintJson[] jsonObject = new Gson().fromJson(preferenceString, PositionHintJson[].class);
                        if (jsonObject != null) {
                            for (PositionHintJson ph : jsonObject) {
                                if ("U".equalsIgnoreCase(ph.type)) {
                                    powerUnitHints.put(ph.name, new Point(ph.arrowX, ph.arrowY));
                                } else if ("S".equalsIgnoreCase(ph.type)) {
                                    sensorViewHints.put(ph.name, new Point(ph.arrowX, ph.arrowY));
                                }
                            }
                        }
                }
        }
        
        /**
         * Writes both maps back as one JSON array, replacing the organization's stored hints.
         */
        private void saveLocationHints() {
                List<PositionHintJson> hints = new ArrayList<>();
                for (Map.Entry<String,Point> e : powerUnitHints.entrySet()) {
                        hints.add(new PositionHintJson("U", e.getKey(), e.getValue().x, e.getValue().y));
                }
                for (Map.Entry<String,Point> e : sensorViewHints.entrySet()) {
                        hints.add(new PositionHintJson("S", e.getKey(), e.getValue().x, e.getValue().y));
                }
                CommandCenter.preferences.put(POSITION_HINT_PREFERENCE_KEY + ":" + currentOrganizationId, new Gson().toJson(hints.toArray()));
        }

        /**
         * The hint is stored and saved at once, and applied through a full reposition.
         */
        public void addSensorLocationHint(String name, Point arrowPosition) {
                sensorViewHints.put(name, arrowPosition);
                saveLocationHints();
                repositionComponents();
        }
        
        public void addPowerUnitLocationHint(String name, Point arrowPosition) {
                powerUnitHints.put(name, arrowPosition);
                saveLocationHints();
                repositionComponents();
        }
        
        /**
         * Recomputes every label's arrow offset on the event thread. Each call starts again from
         * the initial positions, and nudging runs only after street matching is complete. Hints
         * come after nudging so user-set offsets win, and the free-space step comes last.
         */
        private void repositionComponents() {
                if ( !SwingUtilities.isEventDispatchThread() ) {
                        SwingUtilities.invokeLater( SmartZoneMapPage.this::repositionComponents );
                        return;
                }
                setInitialPositions();
                if ( streetMatchingComplete ) {
                        while ( performOnePositionAdjustment() ) {};
                }
                applyLocationHints();
        	if ( streetMatchingComplete ) {
        		placeUnitsWithNoStreetMatch();
        	}
        }
	
        /**
         * One label in the placement pass. Exactly one of unit, sensor, tsp or pfp is set,
         * contentComponent is the visible part whose bounds count for overlap, and unmatchedUnit
         * marks labels added by placeRemainingUnits.
         */
        private class RenderedLabel {
        	public PowerUnit unit;
        	public SmartZoneSensorMapComponent sensor;
        	public AbstractMapComponent mapComponent;
        	public TrafficServiceProvider tsp;
        	public PartnerFeedProvider pfp;
        	public Component contentComponent;
        	public int moveDir;
        	public String description;
        	public boolean unmatchedUnit;
        	
        	public RenderedLabel(PowerUnit unit) {
                	this.unit = unit;
                	this.mapComponent = unit.getSmartZoneMapComponent();
                	this.contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapComponent);
                	this.description = unit.getUnitName();
        	}

        	public RenderedLabel (SmartZoneSensorMapComponent sensor) {
                	this.sensor = sensor;
                	this.mapComponent = sensor.getSmartZoneMapComponent();
                	this.contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapComponent);
                	this.description = sensor.getName();
        	}
        	
        	public RenderedLabel(TrafficServiceProvider tsp) {
                	this.tsp = tsp;
                	this.mapComponent = tsp.getSmartZoneMapComponent();
                	this.contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapComponent);
                	this.description = tsp.getSmartZoneMapComponent().getName();
        	}
        	
        	public RenderedLabel(PartnerFeedProvider pfp) {
                	this.pfp = pfp;
                	this.mapComponent = pfp.getSmartZoneMapComponent();
                	this.contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapComponent);
                	this.description = pfp.getSmartZoneMapComponent().getName();
        	}

        	/**
        	 * Checks the wrapped objects in the order unit, sensor, traffic provider, partner
        	 * feed, and throws if none is set.
        	 */
        	public GeoPosition getGeoPosition() {
        		if (unit != null) {
        			return unit.geoPosition;
        		}
        		
        		if (sensor != null) {
        			return sensor.getGeoPosition();
        		}

        		if (tsp != null) {
        			return tsp.getNominalPosition();
        		}

        		if (pfp != null) {
        			return pfp.getNominalPosition();
        		}

        		throw new IllegalStateException("RenderedLabel " + description + " has no underlying unit");
        	}
        	
        	/**
        	 * The visible part's bounds shifted by the map component's origin, in viewport pixels.
        	 * Example: a map component at (100, 50) with content at (0, 0, 80, 30) gives (100, 50,
        	 * 80, 30).
        	 */
        	public Rectangle getBounds() {
        		Rectangle mcb = mapComponent.getBounds();
        		Rectangle ccb = contentComponent.getBounds();
        		
        		return new Rectangle((int) (mcb.getX() + ccb.getX()), (int) (mcb.getY() + ccb.getY()),
        				(int) ccb.getWidth(), (int) ccb.getHeight());
        	}
        	
			/**
			 * The anchor point in viewport pixels at the current zoom.
			 */
			public Point2D getViewportPoint() {
                final Rectangle viewport = mapKit.getMainMap().getViewportBounds();
                final Point2D pixelPoint = mapKit.getMainMap().getTileFactory().geoToPixel(getGeoPosition(), mapKit.getMainMap().getZoom());
                return new Point2D.Double(
                        pixelPoint.getX() - viewport.getX(),
                        pixelPoint.getY() - viewport.getY());
			}
        }

    /**
     * A set of labels found to overlap each other, with one move direction. spanningRectangle is
     * the union of the members' bounds at the time they were added, and later moves do not update
     * it.
     */
    private class LabelGroup
    {
        private Set<RenderedLabel> labelSet = new HashSet<>();
        private Rectangle spanningRectangle = null;  // this holds all boxes; the boxes don't have to be directly connected.
        private int moveDir;
        
        public LabelGroup(RenderedLabel initialLabel)
        {
            labelSet.add(initialLabel);
            spanningRectangle = new Rectangle(initialLabel.getBounds());
            moveDir = initialLabel.moveDir;
        }

        /**
         * With direction matching on, only labels moving the same way can join. A label that
         * misses the spanning rectangle is rejected before any member is checked.
         */
        public boolean hasOverlap(RenderedLabel rl, boolean onlyMatchSameMovementDir)
        {
            if (onlyMatchSameMovementDir == true)
            {
                if (rl.moveDir != moveDir)
                {
                    return false;
                }
            }

            // no intersection with the spanning rectangle means we can skip checking all the rectangles in the group
            if (rl.getBounds().intersects(spanningRectangle) == false)
            {
                return false;
            }

            for (RenderedLabel rl2 : labelSet)
            {
                if (rl2.getBounds().intersects(rl.getBounds()))
                {
                    return true;
                }
            }
            return false;
        } // end of hasOverlap(rl)


        public void add(RenderedLabel rl)
        {
            labelSet.add(rl);
            spanningRectangle = spanningRectangle.union(rl.getBounds());
        }


        @Override
        public String toString()
        {
            StringBuffer result = new StringBuffer();
            result.append("(" + labelSet.size() + ")");
            labelSet.forEach(rl -> result.append(" " + rl.description));

            result.append("   " + super.toString());
            return result.toString();
        }
    }
    private List<LabelGroup> labelGroups = new ArrayList<>();
    
    /**
     * A class to contain a collection of units & sensors that are near each
     * other.
     */
    public class GeoClusters
    {
        /**
         * Degrees (close enough) for two points to be considered the same
         * cluster. 0.0001 degrees latitude is about 10 meters, so it would only
         * be useful if you are talking about very close-by objects. 0.0003
         * degrees is 33 meters | 0.0002 degrees Lat or Lon is about 22 meters.
         */
        private double CLOSE_DISTANCE = 0.00003;
        /**
         * A clustering run with more than this many clusters skips street lookups altogether.
         */
        private int MAX_LOOKUPS = 50;

        /**
         * Labels whose positions lie within CLOSE_DISTANCE of the running mean of the cluster.
         * foundRoad is filled in when the cluster's street lookup finishes.
         */
        public class GeoCluster
        {
            public String id;
            public GeoPosition nominalGeoPosition; // a representative position for this cluster
            public List<RenderedLabel> labelList = new ArrayList<>();
            public OpenStreetMapHelper.OsmRoad foundRoad;
            public boolean streetMapLookupStarted;
            public boolean streetMapLookupComplete;
            private double totalLatitude;
            private double totalLongitude;

            /**
             * A random id serves as the key in the cluster map.
             */
            public GeoCluster()
            {
                id = UUID.randomUUID().toString();
            }


            @Override
            public String toString()
            {
                String result = "";
                for (RenderedLabel rl : labelList)
                {
                    if (rl.unit != null)
                    {
                        result += " " + rl.unit.getUnitName();
                    }
                    if (rl.sensor != null)
                    {
                        result += " " + rl.sensor.getName();
                    }
                }
                return result;
            }


            /**
             * Keeps running sums so the nominal position is the mean of all members. Example:
             * members at latitude 40.0 and 40.00002 on the same longitude give 40.00001.
             */
            public void addToCluster(RenderedLabel rl)
            {
                labelList.add(rl);
                totalLatitude += rl.getGeoPosition().getLatitude();
                totalLongitude += rl.getGeoPosition().getLongitude();
                nominalGeoPosition = new GeoPosition(totalLatitude / labelList.size(), totalLongitude / labelList.size());
            }


            public void applyResult()
            {
               
            }
        }


        private Map<String, GeoCluster> geoClusters = new HashMap<>();
        /**
         * clear() and reset() leave these lookup maps untouched; add overwrites the entry when the
         * same unit or sensor is added again.
         */
        private Map<String, GeoCluster> geoClusterBySolarnetId = new HashMap<>();        // used as a cache
        private Map<String, GeoCluster> geoClusterBySensorName = new HashMap<>();        // used as a cache


        public void clear()
        {
            geoClusters.clear();
        }


        public GeoCluster getClusterForUnit(String solarnetId)
        {
            return geoClusterBySolarnetId.get(solarnetId);
        }


        public GeoCluster getClusterForSensor(String sensorName)
        {
            return geoClusterBySensorName.get(sensorName);
        }


        public Set<Map.Entry<String, GeoCluster>> entrySet()
        {
            return geoClusters.entrySet();
        }


        public Collection<GeoCluster> values()
        {
            return geoClusters.values();
        }


        /**
         * Joins the first cluster whose mean lies within CLOSE_DISTANCE, measured in plain
         * degrees, or starts a new one. Example: a label 0.00002 degrees north of a cluster's mean
         * joins it, while one 0.00004 away does not.
         */
        public void add(RenderedLabel rl)
        {
            GeoCluster found = null;
            for (GeoCluster gc : geoClusters.values())
            {
                if (Math.hypot(rl.getGeoPosition().getLatitude() - gc.nominalGeoPosition.getLatitude(), rl.getGeoPosition().getLongitude() - gc.nominalGeoPosition.getLongitude()) <= CLOSE_DISTANCE)
                {
                    found = gc;
                    break;
                }
            }

            if (found != null)
            {
                // a cluster is found
                found.addToCluster(rl);
            }
            else
            {
                // a cluster was not found
                found = new GeoCluster();
                geoClusters.put(found.id, found);
                found.addToCluster(rl);
            }

            if (rl.unit != null)
            {
                // cache the solarnet ID for this geoCluster
                geoClusterBySolarnetId.put(rl.unit.solarnetID, found);
            }

            if (rl.sensor != null)
            {
                // cache the sensor name for this geoCluster
                geoClusterBySensorName.put(rl.sensor.getName(), found);
            }
        }


        /**
         * Starts the thread to calculate the positions and orientations of the
         * labels/arrows, unless there are too many clusters to look up.
         */
        public void startStreetMapLookup()
        {
            // More than MAX_LOOKUPS clusters marks street matching complete at once, so nudging
            // and free-space placement run with no roads. Otherwise only clusters not yet started
            // are flagged and handed to StreetMapMatcher together with this page.
            synchronized (geoClusters)
            {
                if (geoClusters.values().size() > MAX_LOOKUPS)
                {
                    streetMatchingComplete = true;
                    return;
                }
                List<GeoCluster> lookups = new ArrayList<>();
                // move any lookups that are needed to a different list that we can send to the StreetMapMatcher 
                geoClusters.values().forEach(gc -> {
                    if (gc.streetMapLookupStarted == true)
                    {
                        // this has already been matched
                        return;
                    }
                    gc.streetMapLookupStarted = true;
                    lookups.add(gc);
                });
                // start processing the lookups
                new StreetMapMatcher(lookups, SmartZoneMapPage.this);
            }
        }


        /**
         * Clears the labelLists and position totals without throwing away the
         * GeoClusters themselves.
         */
        public void reset()
        {
            // Empties the member lists and sums but keeps the clusters, their nominal positions,
            // road results and started flags. A label can therefore rejoin an old cluster, whose
            // mean is recomputed from its first new member.
            for (GeoCluster gc : geoClusters.values())
            {
                gc.labelList.clear();
                gc.totalLatitude = 0.0;
                gc.totalLongitude = 0.0;
            }
        }
    }


    /**
     * Clusters the labels of active visible units and visible sensors at displayable positions by
     * geography, after setting their bounds for the current view, and starts street lookups for
     * new clusters. Labels without a visible child are logged and skipped.
     */
    private void streetMapQueries()
    {
        streetMapQueryStarted = true;
        JXMapViewer mapViewer = mapKit.getMainMap();
        int mapZoom = mapViewer.getZoom();

        Rectangle viewport = mapViewer.getViewportBounds();

        renderedLabels.clear();
        geoClusters.reset();

        if (debug)
            Log.info("SmartZoneMapPage", "zoom=" + mapZoom + "   viewport=" + viewport);

        String mes = "visible units";

        Iterator<PowerUnit> iter = visibleUnits.iterator();
        while (iter.hasNext())
        {
            PowerUnit unit = iter.next();
            if (unit.isActive() && SmartZoneMapDrawUtil.positionIsDisplayable(unit.geoPosition))
            {
                mes += "\nsnid=" + unit.solarnetID + "   name=" + unit.getUnitName() + "   class=" + unit.getClass().getName();

                Point2D viewportPoint = SmartZoneMapDrawUtil.geoToViewport(unit.geoPosition, mapKit.getMainMap());

                Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(unit.getSmartZoneMapComponent());
                if (contentComponent == null)
                {
                    Log.error("SmartZoneMapPage", "no content component on unit " + unit.solarnetID + "  name=" + unit.getUnitName() + "  host=" + unit.getHost() + "   active=" + unit.isActive());
                    continue;
                }

                SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, unit.getSmartZoneMapComponent(), contentComponent);

                // now get the content component's bounds again.
                Rectangle renderedLabelBounds = contentComponent.getBounds();
                Rectangle overallBounds = unit.getSmartZoneMapComponent().getBounds();
                renderedLabelBounds.x = overallBounds.x + renderedLabelBounds.x;
                renderedLabelBounds.y = overallBounds.y + renderedLabelBounds.y;
                RenderedLabel rl = new RenderedLabel(unit);
                geoClusters.add(rl);
            }
        } // end of loop on visibleUnits

        mes += "\n\nvisible sensors";
        for (Map.Entry<String, SmartZoneSensorMapComponent> e : this.visibleSensors.entrySet())
        {
            mes += "\nname=" + e.getKey() + "  " + e.getValue();
            if (SmartZoneMapDrawUtil.positionIsDisplayable(e.getValue().getGeoPosition()) == false)
            {
                // this sensor is off screen === this sensor won't be visible
                continue;
            }
            // this sensor is on screen === this sensor may be visible
            Point2D viewportPoint = SmartZoneMapDrawUtil.geoToViewport(e.getValue().getGeoPosition(), mapKit.getMainMap());

            Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(e.getValue().getSmartZoneMapComponent());
            if (contentComponent == null)
            {
                Log.error("SmartZoneMapPage", "no content component on unit " + e.getKey());
                continue;
            }

            SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, e.getValue().getSmartZoneMapComponent(), contentComponent);

            Rectangle renderedLabelBounds = contentComponent.getBounds();
            Rectangle overallBounds = e.getValue().getSmartZoneMapComponent().getBounds();
            renderedLabelBounds.x = overallBounds.x + renderedLabelBounds.x;
            renderedLabelBounds.y = overallBounds.y + renderedLabelBounds.y;
            RenderedLabel rl = new RenderedLabel(e.getValue());
            geoClusters.add(rl);
        } // end of loop on visibleSensors
        if (debug) Log.info("SmartZoneMapPage", "\n\n" + mes + "\n");

        geoClusters.startStreetMapLookup();
    }


    /**
     * Sets the arrow offset of every visible label before any nudging. Units and sensors get the
     * default below-center arrow, and traffic and partner feed labels are placed along their
     * escape vector. Labels in clusters with a matched road are then turned to face away from that
     * road.
     */
    private void setInitialPositions()
    {
        // Sets the arrow positions of all visible labels; labels in clusters for which a road
        // was found are oriented away from that road.

        // ####################################################################
        // ####################################################################
        // PowerUnits
        // ####################################################################
        // ####################################################################
        for (PowerUnit unit : visibleUnits)
        {
            AbstractMapComponent mapcomp = unit.getSmartZoneMapComponent();
            if (mapcomp == null)
                continue;
            if (SmartZoneMapDrawUtil.positionIsDisplayable(unit.geoPosition) == false)
                continue; // == label is off screen

            Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapcomp);
            if (contentComponent == null)
            {
                Log.error("SmartZoneMapPage", "no visible component for " + mapcomp);
                continue;
            }

            Dimension dim = contentComponent.getPreferredSize();

            // place the arrow horizontally centered, below the label
            mapcomp.setArrowPosition(dim.width / 2, dim.height + 20);
        } // end of loop on PowerUnits

        // ####################################################################
        // ####################################################################
        // Extra SmartSensors which are not associated with PowerUnits
        // ####################################################################
        // ####################################################################
        for (SmartZoneSensorMapComponent sensor : this.visibleSensors.values())
        {
            AbstractMapComponent mapcomp = sensor.getSmartZoneMapComponent();
            if (mapcomp == null)
                continue;
            if (SmartZoneMapDrawUtil.positionIsDisplayable(sensor.getGeoPosition()) == false)
                continue; // == label is off screen

            Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapcomp);
            if (contentComponent == null)
            {
                Log.error("SmartZoneMapPage", "no visible component for " + mapcomp);
                continue;
            }

            Dimension dim = contentComponent.getPreferredSize();

            // place the arrow horizontally centered, below the label
            mapcomp.setArrowPosition(dim.width / 2, dim.height + 20);
        } // end of loop on SZSensors

        // ####################################################################
        // ####################################################################
        // TrafficSensors
        // ####################################################################
        // ####################################################################
        for (TrafficServiceProvider tsp : trafficSensorComponentsById.values())
        {
            AbstractMapComponent mapcomp = tsp.getSmartZoneMapComponent();

            Component contentComponent = null;
            if (mapcomp != null)
            {
                contentComponent = SmartZoneMapDrawUtil.findVisibleChild(tsp.getSmartZoneMapComponent());
            }
            
            if (contentComponent == null) continue;

            if (SmartZoneMapDrawUtil.positionIsDisplayable(tsp.getNominalPosition()) == false) continue; // == label is off screen

            // Labels without an escape vector keep their current offset.
            if (tsp.getEscapeVector() == null) continue;

            // get the arrow tip position, based on the escape vector and the
            // tsp nominal position

            Rectangle viewport = mapKit.getMainMap().getViewportBounds();

            Point2D gp_pt = mapKit.getMainMap().getTileFactory().geoToPixel(tsp.getNominalPosition(), mapKit.getMainMap().getZoom());
            double x = gp_pt.getX() - viewport.x;
            double y = gp_pt.getY() - viewport.y;
            Point2D viewportPoint = new Point2D.Double(x, y);

            Dimension size = contentComponent.getPreferredSize();
            GeoPosition preferredEscapeGeo = new GeoPosition(tsp.getNominalPosition().getLatitude() + tsp.getEscapeVector().getLatitude(), tsp.getNominalPosition().getLongitude() + tsp.getEscapeVector().getLongitude());
            Point2D preferredEscapePoint = mapKit.getMainMap().getTileFactory().geoToPixel(preferredEscapeGeo, mapKit.getMainMap().getZoom());

            preferredEscapePoint.setLocation(preferredEscapePoint.getX() - viewport.x, preferredEscapePoint.getY() - viewport.y);

            double dxEscape = preferredEscapePoint.getX() - x;
            double dyEscape = preferredEscapePoint.getY() - y;

            double lengthEscape = Math.hypot(dxEscape, dyEscape);

            // The distance along the escape ray that clears half the label box on each axis,
            // taking the smaller, plus 20 px. Example: a 100x40 label escaping straight right: 50
            // on the x axis, infinite on the y axis, so 70. The arrow lands at (-20, 20), and the
            // label sits to the right of its point.
            double standoffLength = (lengthEscape / Math.abs(dxEscape)) * size.width / 2.0;
            double standoffLength2 = (lengthEscape / Math.abs(dyEscape)) * size.height / 2.0;
            if (standoffLength2 < standoffLength)
                standoffLength = standoffLength2;

            standoffLength += 20;

            double xcomp = dxEscape / lengthEscape * standoffLength;
            double ycomp = dyEscape / lengthEscape * standoffLength;

            double xArrow = (-xcomp) + (size.width / 2);
            double yArrow = (-ycomp) + (size.height / 2);
            mapcomp.setArrowPosition((int) xArrow, (int) yArrow);
        } // end of adjusting trafficSensors' positions

        // introduce a combined list so we can process the PFPs and the dynamicTrackingPFPs in the same way.
        List<PartnerFeedProvider> allPfpList = new ArrayList<>();
        allPfpList.addAll(partnerFeedComponentsById.values());
        allPfpList.addAll(dynamicTrackingComponentsById.values());

        for (PartnerFeedProvider pfp : allPfpList)
        {
            AbstractMapComponent mapcomp = pfp.getSmartZoneMapComponent();

            Component contentComponent = null;
            if (mapcomp != null)
            {
                contentComponent = SmartZoneMapDrawUtil.findVisibleChild(pfp.getSmartZoneMapComponent());
            }
            
            if (contentComponent == null) continue;

            if (SmartZoneMapDrawUtil.positionIsDisplayable(pfp.getNominalPosition()) == false) continue; // == label is off screen

            if (pfp.getEscapeVector() == null) continue;

            // get the arrow tip position, based on the escape vector and the
            // pfp nominal position

            Rectangle viewport = mapKit.getMainMap().getViewportBounds();

            Point2D gp_pt = mapKit.getMainMap().getTileFactory().geoToPixel(pfp.getNominalPosition(), mapKit.getMainMap().getZoom());
            double x = gp_pt.getX() - viewport.x;
            double y = gp_pt.getY() - viewport.y;
            Point2D viewportPoint = new Point2D.Double(x, y);

            Dimension size = contentComponent.getPreferredSize();

            GeoPosition preferredEscapeGeo = new GeoPosition(pfp.getNominalPosition().getLatitude() + pfp.getEscapeVector().getLatitude(), pfp.getNominalPosition().getLongitude() + pfp.getEscapeVector().getLongitude());
            Point2D preferredEscapePoint = mapKit.getMainMap().getTileFactory().geoToPixel(preferredEscapeGeo, mapKit.getMainMap().getZoom());

            preferredEscapePoint.setLocation(preferredEscapePoint.getX() - viewport.x, preferredEscapePoint.getY() - viewport.y);

            double dxEscape = preferredEscapePoint.getX() - x;
            double dyEscape = preferredEscapePoint.getY() - y;

            double lengthEscape = Math.hypot(dxEscape, dyEscape);

            double standoffLength = (lengthEscape / Math.abs(dxEscape)) * size.width / 2.0;
            double standoffLength2 = (lengthEscape / Math.abs(dyEscape)) * size.height / 2.0;
            if (standoffLength2 < standoffLength)
                standoffLength = standoffLength2;

            standoffLength += 20;

            double xcomp = dxEscape / lengthEscape * standoffLength;
            double ycomp = dyEscape / lengthEscape * standoffLength;

            double xArrow = (-xcomp) + (size.width / 2);
            double yArrow = (-ycomp) + (size.height / 2);
            mapcomp.setArrowPosition((int) xArrow, (int) yArrow);
        } // end of adjusting partnerFeeds' positions

        // Only clusters with a matched road get road-facing orientation; the others keep the
        // offsets set above.
        for (GeoClusters.GeoCluster gc : geoClusters.values())
        {
            OpenStreetMapHelper.OsmRoad road = gc.foundRoad;

            if (debug)
            {
                System.out.println("gc " + gc.id + "  sz=" + gc.labelList.size() + "  road=" + road);
                gc.labelList.forEach(rl -> {
                    System.out.println("   rl=" + rl.description);
                });
                System.out.flush();
            }
            if (road == null) continue;

            for (RenderedLabel rl : gc.labelList)
            {
                AbstractMapComponent mapcomp = null;
                String name = null;

                if (rl.unit != null)
                {
                    mapcomp = rl.unit.getSmartZoneMapComponent();
                    name = rl.unit.getUnitName();
                }
                if (rl.sensor != null)
                {
                    mapcomp = rl.sensor.getSmartZoneMapComponent();
                    name = rl.sensor.getName();
                }

                if (mapcomp == null) continue;

                // The orientation points from the nearest point on the road to the label's
                // position, in degrees of longitude and latitude. When no normal point is found,
                // it points straight north.
                GeoPosition normalPoint = SmartZoneMapDrawUtil.toGeoPosition(OpenStreetMapHelper.normalPointOnPolyline(SmartZoneMapDrawUtil.toDtoGeoPosition(rl.getGeoPosition()), road.geoPoints));

                double orientationDx = 0, orientationDy = 500.0e-6;  // if all else fails, set the orientation point vertically upward

                if (normalPoint != null)
                {
                    orientationDx = rl.getGeoPosition().getLongitude() - normalPoint.getLongitude();
                    orientationDy = rl.getGeoPosition().getLatitude() - normalPoint.getLatitude();
                }

                double orientationLength = Math.hypot(orientationDx, orientationDy);

                orientationDx /= orientationLength;
                orientationDy /= orientationLength;


                Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapcomp);
                if (contentComponent == null)
                {
                    Log.error("SmartZoneMapPage", "no content component on " + name);
                    return;
                }

                Dimension size = contentComponent.getPreferredSize();

                // The label center is pushed out along the orientation until it clears the half
                // box plus 20 px. Example: orientation straight north on a 100x40 label: limits 70
                // and 40, radius about 80.6 clipped to y 40, so the arrow sits at (50, 60), 20 px
                // below the label.
                double limitx = size.width / 2 + 20;
                double limity = size.height / 2 + 20;
                double largestRadius = Math.hypot(limitx, limity);

                double xCenter = largestRadius * orientationDx;
                double yCenter = largestRadius * orientationDy;

                // limit the box to not go beyond a straight line from the centroid of the contentComponent
                if (Math.abs(xCenter) > limitx)
                {
                    // ray goes beyond the horizontal bounds
                    double chopFactor = limitx / Math.abs(xCenter);
                    xCenter *= chopFactor;
                    yCenter *= chopFactor;
                }
                else if (Math.abs(yCenter) > limity)
                {
                    // ray goes beyond the vertical bounds
                    double chopFactor = limity / Math.abs(yCenter);
                    xCenter *= chopFactor;
                    yCenter *= chopFactor;
                }

                double xArrow;
                double yArrow;

                xArrow = (-xCenter) + (size.width / 2);
                // The y component is added rather than subtracted because latitude grows northward
                // while screen y grows downward.
                yArrow = yCenter + (size.height / 2);

                Point2D gp_pt = mapKit.getMainMap().getTileFactory().geoToPixel(rl.getGeoPosition(), mapKit.getMainMap().getZoom());
                Rectangle viewport = mapKit.getMainMap().getViewportBounds();

                double x = gp_pt.getX() - viewport.x;
                double y = gp_pt.getY() - viewport.y;
                Point2D viewportPoint = new Point2D.Double(x, y);

                mapcomp.setArrowPosition((int) xArrow, (int) yArrow);
                SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, mapcomp, contentComponent);

                contentComponent.repaint();
                mapcomp.repaint();
            } // end of looping thru each label in the cluster
        } // end of loop thru Gcs

        mapKit.getMainMap().repaint();
        // A fresh AdjustmentInfo makes the next performOnePositionAdjustment call rebuild the
        // label groups from these new positions.
        adjustmentInfo = new AdjustmentInfo();
    } // setInitialPositions()


    /**
     * Represents a min-->max extent along 1D.
     */
    private class Extent implements Comparable<Extent>
    {
        /**
         * A closed interval along one axis, ordered by min and then by max.
         */
        double min, max;

        public Extent(double min, double max)
        {
            this.min = min;
            this.max = max;
        }
        
        public double getMin()
        {
            return min;
        }

        public double getMax()
        {
            return max;
        }

        @Override
        public int compareTo(Extent o)
        {
            if (min < o.min) return -1;
            else if (min == o.min)
            {
                if (max < o.max) return -1;
                else if (max > o.max) return 1;
                else return 0;
            }
            else return 1;
        }
        
    }


    /**
     * A sorted set of intervals; add merges an interval into any interval it overlaps.
     */
    private class Extents
    {
        NavigableSet<Extent> extents = new TreeSet<>();


        public NavigableSet<Extent> getNavigableSet()
        {
            return extents;
        }

        public void add(double min, double max)
        {
            add(new Extent(min, max));
        }


        /**
         * A new interval widens the first interval it overlaps, and a sweep then folds neighbours
         * that now overlap into it. Example: {[0,10], [20,30]} plus [8,22] becomes [0,22], and the
         * sweep merges it with [20,30] into [0,30]. An interval with min above max is rejected.
         */
        public void add(Extent extent)
        {
            if (extent.getMin() > extent.getMax()) throw new IllegalArgumentException("extent min > max " + extent.getMin() + " --> " + extent.getMax());

            // combine min and max with any overlapping extents

            boolean foundOverlappingExtent = false;
            Iterator<Extent> iter = extents.iterator();
            while (iter.hasNext())
            {
                Extent e = iter.next();
                if (extent.min <= e.max
                    && extent.max >= e.min)
                {
                    // overlapping extents

                    if (extent.min < e.min)
                    {
                        e.min = extent.min;
                    }
                    if (extent.max > e.max)
                    {
                        e.max = extent.max;
                    }
                    foundOverlappingExtent = true;
                    break;
                }
            }

            if (foundOverlappingExtent)
            {
                Iterator<Extent> iter1 = extents.iterator();
                Extent e1 = iter1.next();
                while (iter1.hasNext())
                {
                    Extent e2 = iter1.next();
                    if (e1.max >= e2.min)
                    {
                        // overlapping extents
                        if (e2.max > e1.max)
                        {
                            e1.max = e2.max;
                        }
                        iter1.remove();
                    }
                    else
                    {
                        e1 = e2;
                    }
                }
            }
            else
            {
                // no overlapping found extent
                extents.add(extent);
            }
        }
    }


    /**
     * State of the step-by-step nudging pass, kept between calls: groups still to do, the current
     * group ordered as a polyline, the index range still unprocessed, the walking direction, and
     * the move and slide directions.
     */
    private class AdjustmentInfo
    {
        List<LabelGroup> remainingLabelGroups;
        LabelGroup currentLabelGroup;
        List<RenderedLabel> labelsAsSpanningPolyline;
        boolean meetInTheMiddle = false;
        int polylineLowIndex, polylineHighIndex;
        int polylineDirection;
        int polylineIndex;
        int slideDir;
        int moveDir;
    }

    /**
     * Converts radians to degrees; for example π gives 180.
     */
    public double degrees(double radians)
    {
        return radians * 360.0 / 2.0 / Math.PI;
    }

    private AdjustmentInfo adjustmentInfo = new AdjustmentInfo();

    /**
     * Gaps in pixels: MOVE_GAP between a moved label and the obstruction it clears, SLIDE_GAP
     * between a slid label and the middle of its neighbour.
     */
    static int SLIDE_GAP = 15;
    static int MOVE_GAP = 10;
    public static int MOVE_X_POS = 0;
    public static int MOVE_X_NEG = 1;
    public static int MOVE_Y_POS = 2;
    public static int MOVE_Y_NEG = 3;


	/**
	 * Finds visible units that have no label in the placement pass, builds the free-space quad
	 * tree around every placed label and every unplaced anchor point, then tries to move those
	 * units into free space.
	 */
	private void placeUnitsWithNoStreetMatch() {
		if (debug) Log.info("SmartZoneMapPage","placing units without street match");
		
		
		List<PowerUnit> unplacedUnits = new ArrayList<PowerUnit>();
		
		for ( PowerUnit unit: visibleUnits ) {
			boolean found = false;
			for ( RenderedLabel rl: renderedLabels ) {
				if ( rl.unit == unit ) {
					found = true;
					break;
				}
			}
			if ( !found ) {
				
				if (debug) Log.info("SmartZoneMapPage","checking unplaced unit "+unit.getUnitName());
				unplacedUnits.add(unit);
			}
		}
		
		qtCheckList.clear();
		qtCleanList.clear();
		List<RenderedLabel> unplacedUnitRl = new ArrayList<RenderedLabel>();
		unplacedUnits.forEach((unit) -> unplacedUnitRl.add(new RenderedLabel(unit)));
		
		quadTreeBreakdown(unplacedUnitRl);
		
		placeRemainingUnits(unplacedUnits);
	}

	// return false if we're done
	private boolean performOnePositionAdjustment() {
		
		// Handles one label per call and returns false when every group is done, so
		// repositionComponents loops on it. The first call after setInitialPositions builds the
		// groups.
		if (debug) Log.info("SmartZoneMapPage","Adjust positions");
		
		// first call init the process 
		if ( adjustmentInfo.remainingLabelGroups == null) {
			adjustmentInfo.remainingLabelGroups = new ArrayList<LabelGroup>();
			makeLabelGroupsForClustersAndDetermineMoveDirection();
			adjustmentInfo.remainingLabelGroups.addAll(labelGroups);
			adjustmentInfo.currentLabelGroup = null;
		}

		// if we're done finish the outer loop
        if (adjustmentInfo.currentLabelGroup == null ) {
        		if ( adjustmentInfo.remainingLabelGroups.size() < 1 ) {
        			if (debug) Log.info("SmartZoneMapPage","done placing street map matches");
        			mapKit.getMainMap().repaint();
        			return false;
        		}

        		// set up for the next label group
        		adjustmentInfo.currentLabelGroup = adjustmentInfo.remainingLabelGroups.get(0);
        		adjustmentInfo.labelsAsSpanningPolyline = orderLabelsAsPolyline(adjustmentInfo.currentLabelGroup);
        		if ( adjustmentInfo.labelsAsSpanningPolyline.size() <= 0 ) {
        			// no labels to order, just drop the group
        			adjustmentInfo.remainingLabelGroups.remove(adjustmentInfo.currentLabelGroup);
        			adjustmentInfo.currentLabelGroup = null;
        			return true;
        		}
        		
        		adjustmentInfo.moveDir =  adjustmentInfo.labelsAsSpanningPolyline.get(0).moveDir;
        
        		// determine slide direction based on relative positions of terminal labels
        		// if the move is vertical, determine this along the x axis
        		// if the move is horizontal, determine this along the y axis
        		if ( adjustmentInfo.moveDir == MOVE_Y_NEG|| adjustmentInfo.moveDir == MOVE_Y_POS ) {
        			// The slide direction is +1 or -1, depending on how the last label lies
        			// relative to the first across the move axis.
        			adjustmentInfo.slideDir =
        					adjustmentInfo.labelsAsSpanningPolyline.get(adjustmentInfo.labelsAsSpanningPolyline.size() - 1).getViewportPoint().getX()
        					< adjustmentInfo.labelsAsSpanningPolyline.get(0).getViewportPoint().getX() ? 1 : -1;
        		} else {
        			adjustmentInfo.slideDir = 
        					adjustmentInfo.labelsAsSpanningPolyline.get(adjustmentInfo.labelsAsSpanningPolyline.size() - 1).getViewportPoint().getY()
        					< adjustmentInfo.labelsAsSpanningPolyline.get(0).getViewportPoint().getY() ? 1 : -1;
        		}
        		
        		// just go in order
        		adjustmentInfo.polylineIndex = 0;
        		adjustmentInfo.polylineDirection = 0;
        		
        		adjustmentInfo.polylineLowIndex = 0;
        		adjustmentInfo.polylineHighIndex = adjustmentInfo.labelsAsSpanningPolyline.size()-1;
        		
        		// if the polyline runs back against the move direction, process it from the other end
        		if ( adjustmentInfo.polylineDirection == 0 ) {
        			RenderedLabel first = adjustmentInfo.labelsAsSpanningPolyline.get(0);
        			RenderedLabel last = adjustmentInfo.labelsAsSpanningPolyline.get(adjustmentInfo.labelsAsSpanningPolyline.size() - 1);
        			double dx = last.getViewportPoint().getX()- first.getViewportPoint().getX();
        			double dy = last.getViewportPoint().getY() - first.getViewportPoint().getY();
        			if ( adjustmentInfo.moveDir == MOVE_X_POS) {
        				if ( dy != 0 && Math.abs(dx)/Math.abs(dy) > .35 && dx < 0 ) {
        					adjustmentInfo.polylineDirection = -1;
        				}
        			} else {
	        			if ( adjustmentInfo.moveDir == MOVE_X_NEG) {
	        				if ( dy != 0 && Math.abs(dx)/Math.abs(dy) > .35 && dx > 0 ) {
	        					adjustmentInfo.polylineDirection = -1;
	        				}
	        			} else {
		        			if ( adjustmentInfo.moveDir == MOVE_Y_POS) {
		        				if ( dx != 0 && Math.abs(dy)/Math.abs(dx) > .35 && dy < 0 ) {
		        					adjustmentInfo.polylineDirection = -1;
		        				}
		        			} else {
			        			if ( adjustmentInfo.moveDir == MOVE_Y_NEG) {
			        				if ( dx != 0 && Math.abs(dy)/Math.abs(dx) > .35 && dy > 0 ) {
			        					adjustmentInfo.polylineDirection = -1;
			        				}
			        			} 
	        			 	}
	        			 }
        			}
        		}
        		
        		// start from the side with the nearest obstruction perpendicular to the move direction
        		if ( adjustmentInfo.moveDir == MOVE_Y_POS || adjustmentInfo.moveDir == MOVE_Y_NEG ) {
            		int closeLeft = closestLeftObstruction(adjustmentInfo.currentLabelGroup, labelGroups);
            		int closeRight = closestRightObstruction(adjustmentInfo.currentLabelGroup, labelGroups);
            		if ( closeLeft >= 600 ) closeLeft = 32767;
            		if ( closeRight >= 600 ) closeRight = 32767;
            		RenderedLabel first = adjustmentInfo.labelsAsSpanningPolyline.get(0);
            		RenderedLabel last = adjustmentInfo.labelsAsSpanningPolyline.get(adjustmentInfo.labelsAsSpanningPolyline.size() - 1);
            		double dx = last.getViewportPoint().getX()- first.getViewportPoint().getX();
            		int wantDir = 0;
            		if ( closeLeft < closeRight ) wantDir = -1;
            		if ( closeRight < closeLeft ) wantDir = 1;
            		if ( wantDir == 0 && adjustmentInfo.labelsAsSpanningPolyline.size() > 2 && adjustmentInfo.polylineDirection == 0 ) {
            			adjustmentInfo.meetInTheMiddle = true;
            			adjustmentInfo.polylineDirection = 1;
            		}
            		if ( wantDir != 0 ) {
            			adjustmentInfo.polylineDirection = wantDir == Math.signum(dx)?1:-1;
            		}
        		} else {
            		int closeTop = closestTopObstruction(adjustmentInfo.currentLabelGroup, labelGroups);
            		int closeBottom = closestBottomObstruction(adjustmentInfo.currentLabelGroup, labelGroups);
            		if ( closeTop >= 600 ) closeTop = 32767;
            		if ( closeBottom >= 600 ) closeBottom = 32767;
            		RenderedLabel first = adjustmentInfo.labelsAsSpanningPolyline.get(0);
            		RenderedLabel last = adjustmentInfo.labelsAsSpanningPolyline.get(adjustmentInfo.labelsAsSpanningPolyline.size() - 1);
            		double dy = last.getViewportPoint().getY()- first.getViewportPoint().getY();
            		
            		int wantDir = 0;
            		if ( closeTop < closeBottom ) wantDir = -1;
            		if ( closeBottom < closeTop ) wantDir = 1;
            		if ( wantDir == 0 && adjustmentInfo.labelsAsSpanningPolyline.size() > 2 && adjustmentInfo.polylineDirection == 0 ) {
            			adjustmentInfo.meetInTheMiddle = true;
            			adjustmentInfo.polylineDirection = 1;
            		}
            		if ( wantDir != 0 ) {
            			adjustmentInfo.polylineDirection = wantDir == Math.signum(dy)?1:-1;
            		}
            	}
        		if ( adjustmentInfo.polylineDirection == 0 ) adjustmentInfo.polylineDirection = 1;
        }
        
        // Going forward, the label after the low end is processed, otherwise the one before the
        // high end, so the end label the walk starts from is never moved and acts as the anchor.
        // Example: five labels walked forward handle labels 1 to 4, then index 5 passes the high
        // index 4 and the group is dropped.
        if ( adjustmentInfo.polylineDirection  > 0  ) adjustmentInfo.polylineIndex = adjustmentInfo.polylineLowIndex + 1; else adjustmentInfo.polylineIndex = adjustmentInfo.polylineHighIndex - 1;
        
        if ( (adjustmentInfo.polylineDirection > 0   && adjustmentInfo.polylineIndex > adjustmentInfo.polylineHighIndex ) ||
        		( adjustmentInfo.polylineDirection < 0   && adjustmentInfo.polylineIndex < adjustmentInfo.polylineLowIndex )) {
        		adjustmentInfo.remainingLabelGroups.remove(adjustmentInfo.currentLabelGroup);
	        adjustmentInfo.currentLabelGroup = null;
        		return true;
        }
        
        RenderedLabel myLabel = adjustmentInfo.labelsAsSpanningPolyline.get(adjustmentInfo.polylineIndex);
        
        NavigableSet<Extent> obstructions;
        
        // find the obstructing extents along the move axis
        if ( adjustmentInfo.moveDir == MOVE_Y_NEG|| adjustmentInfo.moveDir == MOVE_Y_POS ) {
        	obstructions = findVerticalObstructions(adjustmentInfo.polylineIndex, adjustmentInfo.polylineDirection, adjustmentInfo.labelsAsSpanningPolyline);
        } else {
        	obstructions = findHorizontalObstructions(adjustmentInfo.polylineIndex, adjustmentInfo.polylineDirection, adjustmentInfo.labelsAsSpanningPolyline);
        }
          
        if (debug) System.out.println("obstructing extents="+obstructions.size());

	    // With no obstruction among the labels already passed, the label keeps its position and
	    // only the index range narrows.
	    if ( obstructions.size() > 0 ) {
	    		double arrowx,arrowy;
	        if ( adjustmentInfo.moveDir == MOVE_Y_NEG|| adjustmentInfo.moveDir == MOVE_Y_POS ) {
	        	arrowx = myLabel.mapComponent.getArrowPosition().getX();
	        	arrowy = myLabel.mapComponent.getArrowPosition().getY();
	        	double move_y;
	        	if ( adjustmentInfo.moveDir == MOVE_Y_POS) {
	        		// A downward move takes the last extent in the set's order and puts the
	        		// label's top MOVE_GAP below its end. Example: an extent ending at 200 and a
	        		// label top at 190 give move_y 20; the arrow's y offset drops by 20, which
	        		// moves the label down to a top of 210.
	        		Extent e = obstructions.descendingIterator().next();
	        		move_y = e.getMax() + MOVE_GAP - myLabel.getBounds().getY();
	        	}
	        	else {
	            Extent e = obstructions.iterator().next();
	            move_y = e.getMin() - MOVE_GAP - myLabel.getBounds().getHeight() - myLabel.getBounds().getY();
	        	}
	        	myLabel.mapComponent.setArrowPosition((int)arrowx, (int)(arrowy - move_y));
	            SmartZoneMapDrawUtil.recalculateBounds(myLabel.getViewportPoint(), myLabel.mapComponent, myLabel.contentComponent);
	        	Rectangle bounds = myLabel.getBounds();
	        	bounds.y += move_y;
	        	
	        	// slide the already processed labels toward the moved one
	        	int start,end,increment;
	        	
	        	// Labels already passed are pulled after the moved one, closing the gap it left.
	        	// Each slid label becomes the reference for the next, forming a chain.
	        	if ( adjustmentInfo.polylineDirection > 0 ) {
	        		start = adjustmentInfo.polylineIndex-1; end = -1; increment = -1;
	        	} else {
	        		start = adjustmentInfo.polylineIndex+1; end = adjustmentInfo.labelsAsSpanningPolyline.size(); increment = 1;
	        	}
	        	int slideDir = adjustmentInfo.polylineDirection>0?adjustmentInfo.slideDir:-adjustmentInfo.slideDir;
	        	
	        	for ( int i=start;i!=end;i+=increment) {
	        		RenderedLabel rl = adjustmentInfo.labelsAsSpanningPolyline.get(i);
	    		
	        		// move up, close gap it left
	        		if ( slideDir < 0 && rl.getBounds().getY()+rl.getBounds().getHeight() + SLIDE_GAP >= myLabel.getBounds().getY()+myLabel.getBounds().getHeight()/2) {
	        			// Example: the moved label spans 210 to 240, so its middle is 225. An
	        			// earlier label spanning 190 to 220 has bottom plus SLIDE_GAP 235 ≥ 225,
	        			// so move_y is -10 and it rises to 180 to 210, ending SLIDE_GAP above the
	        			// middle.
	        			move_y = myLabel.getBounds().getY()+myLabel.getBounds().getHeight()/2 - SLIDE_GAP - rl.getBounds().getHeight() - rl.getBounds().getY();
	        			arrowx = rl.mapComponent.getArrowPosition().getX();
	        			arrowy = rl.mapComponent.getArrowPosition().getY();
	                rl.mapComponent.setArrowPosition((int)arrowx, (int)(arrowy - move_y));
	                SmartZoneMapDrawUtil.recalculateBounds(rl.getViewportPoint(), rl.mapComponent, rl.contentComponent);
	                Rectangle bounds2= rl.getBounds();
	                bounds2.y += move_y;
	                myLabel = rl;
	            	}	
		
	        		// move down, close gap it left
	        		if ( slideDir > 0 && rl.getBounds().getY() - SLIDE_GAP <=  myLabel.getBounds().getY()+myLabel.getBounds().getHeight()/2) {
	        			move_y = -(rl.getBounds().getY() - SLIDE_GAP - (myLabel.getBounds().getY()+myLabel.getBounds().getHeight()/2));
	                arrowx = rl.mapComponent.getArrowPosition().getX();
	                arrowy = rl.mapComponent.getArrowPosition().getY();
                rl.mapComponent.setArrowPosition((int)arrowx, (int)(arrowy - move_y));
                SmartZoneMapDrawUtil.recalculateBounds(rl.getViewportPoint(), rl.mapComponent, rl.contentComponent);
	                Rectangle bounds2= rl.getBounds();
	                bounds2.y -= move_y;
	                myLabel = rl;
	        		}
	            }
	        }
	        else {
		    	 arrowx = myLabel.mapComponent.getArrowPosition().getX();
		    	 arrowy = myLabel.mapComponent.getArrowPosition().getY();
	        	 double move_x;
	        	// The horizontal case follows the same pattern: a rightward move clears the last
	        	// extent's end, a leftward move ends MOVE_GAP before the first extent's start.
	        	if ( adjustmentInfo.moveDir == MOVE_X_POS){
	        		Extent e = obstructions.descendingIterator().next();
	        		move_x = e.getMax() + MOVE_GAP - myLabel.getBounds().getX();
	        	}
	        	else 
	        	{
	            Extent e = obstructions.iterator().next();
	            move_x = e.getMin() - MOVE_GAP - myLabel.getBounds().getWidth() - myLabel.getBounds().getX();
	        	} 
	            myLabel.mapComponent.setArrowPosition((int)(arrowx - move_x), (int)arrowy);
	            SmartZoneMapDrawUtil.recalculateBounds(myLabel.getViewportPoint(), myLabel.mapComponent, myLabel.contentComponent);
	        	Rectangle bounds = myLabel.getBounds();
	        	bounds.x += move_x;
	        	
	        	// slide the already processed labels toward the moved one
	        	int start,end,increment;
	        	if ( adjustmentInfo.polylineDirection > 0 ) {
	        		start = adjustmentInfo.polylineIndex-1; end = -1; increment = -1;
	        	} else {
	        		start = adjustmentInfo.polylineIndex+1; end = adjustmentInfo.labelsAsSpanningPolyline.size(); increment = 1;
	        	}
	        	int slideDir = adjustmentInfo.polylineDirection>0?adjustmentInfo.slideDir:-adjustmentInfo.slideDir;
	        	for ( int i=start;i!=end;i+=increment) {
	        		RenderedLabel rl = adjustmentInfo.labelsAsSpanningPolyline.get(i);
	        		
	        		if ( slideDir < 0 && rl.getBounds().getX()+rl.getBounds().getWidth() + SLIDE_GAP >= myLabel.getBounds().getX()+myLabel.getBounds().getWidth()/2) {
	        			move_x = myLabel.getBounds().getX() + myLabel.getBounds().getWidth()/2 - SLIDE_GAP - rl.getBounds().getWidth() - rl.getBounds().getX();
	        			arrowx = rl.mapComponent.getArrowPosition().getX();
	        			arrowy = rl.mapComponent.getArrowPosition().getY();
	                rl.mapComponent.setArrowPosition((int)(arrowx - move_x), (int)arrowy);
	                SmartZoneMapDrawUtil.recalculateBounds(rl.getViewportPoint(), rl.mapComponent, rl.contentComponent);
	                Rectangle bounds2= rl.getBounds();
	                bounds2.x += move_x;
	                myLabel = rl;
	            	}
	        		if ( slideDir > 0 && rl.getBounds().getX() - SLIDE_GAP <=  myLabel.getBounds().getX()+myLabel.getBounds().getWidth()/2) {
	        			move_x = rl.getBounds().getX() - SLIDE_GAP - (myLabel.getBounds().getX()+myLabel.getBounds().getWidth()/2);
	            arrowx = rl.mapComponent.getArrowPosition().getX();
	            arrowy = rl.mapComponent.getArrowPosition().getY();
	            rl.mapComponent.setArrowPosition((int)(arrowx + move_x), (int)arrowy);
                SmartZoneMapDrawUtil.recalculateBounds(rl.getViewportPoint(), rl.mapComponent, rl.contentComponent);
	            Rectangle bounds2= rl.getBounds();
	            bounds2.x -= move_x;
	                myLabel = rl;
	        		}
	            }
	        }
	    }
	    
        // The processed end of the range moves inward. When working from both ends, the direction
        // flips after each label.
        if(adjustmentInfo.polylineDirection>0)
        		adjustmentInfo.polylineLowIndex++;
        else
        		adjustmentInfo.polylineHighIndex--;

    	// when working from both ends, alternate the end processed next
        if ( adjustmentInfo.meetInTheMiddle) {
        		adjustmentInfo.polylineDirection = -adjustmentInfo.polylineDirection;
        }
        
        return true;
	    
	}

		// closest obstruction on the right side
		Integer closestRightObstruction(LabelGroup lg, List<LabelGroup> allGroups ) {
			
			// Gap to the nearest group that overlaps this one vertically and starts at or right of
			// its left edge. 32767 means none was found. Overlapping groups can give a negative
			// gap.
			int result = 32767;
			int min_y = lg.spanningRectangle.y;
			int max_y = lg.spanningRectangle.y + lg.spanningRectangle.height;
			int min_x = lg.spanningRectangle.x;
			int max_x = lg.spanningRectangle.x + lg.spanningRectangle.width;

			for(LabelGroup compGroup : allGroups) {
				// skip groups that don't overlap vertically, aren't to the right or aren't closer
				if ( compGroup == lg  || compGroup.spanningRectangle.y > max_y 
				|| compGroup.spanningRectangle.y + compGroup.spanningRectangle.height < min_y 
				|| compGroup.spanningRectangle.x < min_x
				|| compGroup.spanningRectangle.x - max_x >= result ) continue;
				result = compGroup.spanningRectangle.x - max_x;
			}

			return result;
		}

		
		// closest obstruction on the left side
		Integer closestLeftObstruction(LabelGroup lg, List<LabelGroup> allGroups ) {
			
			// Gap to the nearest vertically overlapping group that starts at or left of this
			// group's left edge, measured from that group's right edge to this group's left edge;
			// 32767 means none was found.
			int result = 32767;
			int min_y = lg.spanningRectangle.y;
			int max_y = lg.spanningRectangle.y + lg.spanningRectangle.height;
			int min_x = lg.spanningRectangle.x;
			

			for(LabelGroup compGroup : allGroups) {
				// skip groups that don't overlap vertically, aren't to the left or aren't closer
				if ( compGroup == lg  || compGroup.spanningRectangle.y > max_y 
				|| compGroup.spanningRectangle.y + compGroup.spanningRectangle.height < min_y 
				|| compGroup.spanningRectangle.x > min_x
				|| min_x - compGroup.spanningRectangle.x - compGroup.spanningRectangle.width >= result ) continue;
				result = min_x - compGroup.spanningRectangle.x - compGroup.spanningRectangle.width;
			}

			return result;
		}			
		
		// closest obstruction on the bottom 
		Integer closestBottomObstruction(LabelGroup lg, List<LabelGroup> allGroups ) {
			
			// Looks at groups that overlap horizontally and whose top is at or below this group's
			// top; 32767 means none was found.
			int result = 32767;
			int min_y = lg.spanningRectangle.y;
			int max_y = lg.spanningRectangle.y + lg.spanningRectangle.height;
			int min_x = lg.spanningRectangle.x;
			int max_x = lg.spanningRectangle.x + lg.spanningRectangle.width;

			for(LabelGroup compGroup : allGroups) {
				// skip groups that don't overlap horizontally, aren't below or aren't closer
				if ( compGroup == lg  || compGroup.spanningRectangle.x > max_x 
				|| compGroup.spanningRectangle.x + compGroup.spanningRectangle.width < min_x 
				|| compGroup.spanningRectangle.y < min_y
				|| min_y - compGroup.spanningRectangle.y - compGroup.spanningRectangle.height >= result ) continue;
				result = max_y - compGroup.spanningRectangle.y - compGroup.spanningRectangle.height;
			}

			return result;
		}	
		
		// closest obstruction on the top 
		Integer closestTopObstruction(LabelGroup lg, List<LabelGroup> allGroups) {
			// Gap to the nearest horizontally overlapping group whose top is at or above this
			// group's top, measured from that group's bottom to this group's top; 32767 means none
			// was found.
			int result = 32767;
			int min_y = lg.spanningRectangle.y;
			int min_x = lg.spanningRectangle.x;
			int max_x = lg.spanningRectangle.x + lg.spanningRectangle.width;

			for(LabelGroup compGroup : allGroups) {
				// skip groups that don't overlap horizontally, aren't above or aren't closer
				if ( compGroup == lg  || compGroup.spanningRectangle.x > max_x
				|| compGroup.spanningRectangle.x + compGroup.spanningRectangle.width < min_x 
				|| compGroup.spanningRectangle.y > min_y 
				|| min_y - compGroup.spanningRectangle.y - compGroup.spanningRectangle.height >= result ) continue;
				result = min_y - compGroup.spanningRectangle.y - compGroup.spanningRectangle.height;
			}

			return result;
		}	
	
	// free rectangles still available for placing labels
	List<Rectangle> qtCleanList = new ArrayList<Rectangle>();
		/**
		 * qtCheckList holds quad-tree cells still to be tested; qtCleanList holds free rectangles
		 * that labels can be moved into, and moveToFreeSpace shrinks it as it fills space.
		 */
		List<Rectangle> qtCheckList = new ArrayList<Rectangle>();
    /**
     * The default view's two corner points, added once when the class loads.
     */
    static
    {
        northAmericaDefaultZoom.addLocations(
                new GeoPosition(21.8200,  -127.4700),
                new GeoPosition(49.8700,  -61.5100));
    }

    /**
     * Collects the vertical spans of the labels from the walk's start up to the reference label
     * that overlap it horizontally. A span widens the first extent it overlaps, or else becomes a
     * new extent. Example: spans 100 to 130 and 120 to 150 become one extent from 100 to 150.
     */
    NavigableSet<Extent> findVerticalObstructions(int referenceIndex, int dir, List<RenderedLabel> labels)
    {
        TreeSet<Extent> extents = new TreeSet<>();
        Rectangle referenceBounds = labels.get(referenceIndex).getBounds();
        int start = dir > 0 ? 0 : labels.size() - 1;
        for (int i = start; i != referenceIndex; i += dir)
        {
        	boolean foundOverlappingExtent = false;
            Rectangle candidateBounds = labels.get(i).getBounds();
            if (candidateBounds.getX() >= referenceBounds.getX() + referenceBounds.getWidth()
                    || candidateBounds.getX() + candidateBounds.getWidth() <= referenceBounds.getX()) continue;
            double min = candidateBounds.getY();
            double max = min + candidateBounds.getHeight();
            Iterator<Extent> iter = extents.iterator();
            while (iter.hasNext())
            {
                Extent e = iter.next();
                if (min <= e.max && max >= e.min)
                {
                    if (min < e.min)
                    {
                        e.min = min;
                    }
                    if (max > e.max)
                    {
                        e.max = max;
                    }
                    foundOverlappingExtent = true;
                    break;
                }
            }
            if (!foundOverlappingExtent)
            {
                extents.add(new Extent(min, max));
            }
            
        }
        return extents;
    }

    /**
     * The horizontal counterpart, using Extents so that merged intervals are also folded together.
     */
    NavigableSet<Extent> findHorizontalObstructions(int referenceIndex, int dir, List<RenderedLabel> labels)
    {
        Extents extents = new Extents();
        Rectangle referenceBounds = labels.get(referenceIndex).getBounds();
        int start = dir > 0 ? 0 : labels.size() - 1;
        for (int i = start; i != referenceIndex; i += dir)
        {
            Rectangle candidateBounds = labels.get(i).getBounds();
            if (candidateBounds.getY() >= referenceBounds.getY() + referenceBounds.getHeight()
                    || candidateBounds.getY() + candidateBounds.getHeight() <= referenceBounds.getY()) continue;
            double min = candidateBounds.getX();
            double max = min + candidateBounds.getWidth();
            extents.add(min, max);
        }
        return extents.getNavigableSet();
    }

    /**
     * Collects the labels of the clustered units and sensors together with the
     * traffic sensor and partner feed labels, picks for each label the direction
     * pointing away from its anchor point and then groups overlapping labels.
     */
    private void makeLabelGroupsForClustersAndDetermineMoveDirection()
    {
    	// Each label's move direction is the dominant axis of the vector from its anchor to its
    	// box center. Example: anchor (100, 100) and center (100, 60) give MOVE_Y_NEG. When both
    	// axes are equal the x axis wins. Traffic service and partner feed labels join as
    	// obstacles, while dynamic tracking labels do not.
    	if (debug) Log.info("SmartZoneMapPage", "Make Label Groups");
    	
    	renderedLabels = new ArrayList<RenderedLabel>();
    	labelGroups = new ArrayList<LabelGroup>();
    	
        for (GeoClusters.GeoCluster gc :  geoClusters.values())
        {
        	OpenStreetMapHelper.OsmRoad road = gc.foundRoad;
        	if (road == null) continue;

			//pick  a move direction to separate them.
	    	for (RenderedLabel rl : gc.labelList)
			{
				AbstractMapComponent mapcomp = null;
				
				if (rl.unit != null)
				{
					if (!rl.unit.isActive() || !SmartZoneMapDrawUtil.positionIsDisplayable(rl.unit.geoPosition))
					{
						continue;
					}
					mapcomp = rl.unit.getSmartZoneMapComponent();
				}
		
				if (rl.sensor != null)
				{
					if (!SmartZoneMapDrawUtil.positionIsDisplayable(rl.sensor.getGeoPosition()))
					{
						continue;
					}
					mapcomp = rl.sensor.getSmartZoneMapComponent();
				}
				
				Point2D viewportPoint = rl.getViewportPoint();
				Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapcomp);
	
				SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, mapcomp, contentComponent);
				
				// could in theory move this to the recalculateBounds
				Rectangle pr = rl.getBounds();
				double xc = pr.getX() + pr.getWidth()/2;
				double yc = pr.getY() + pr.getHeight()/2;
				double xvec = xc - viewportPoint.getX();
				double yvec = yc - viewportPoint.getY();
				int moveDir;
				if(Math.abs(yvec) > Math.abs(xvec))
				{
					if(yvec > 0)
					{
						moveDir = MOVE_Y_POS;
					}
					else
					{
						moveDir = MOVE_Y_NEG;
					}
				}
				else
				{
					if(xvec > 0)
					{
						moveDir = MOVE_X_POS;

					} 
					else
					{
						moveDir = MOVE_X_NEG;
					}
				}
				rl.moveDir = moveDir;
				renderedLabels.add(rl);
	    	}
    	}

    	// add in non-negotiating renderedLabels to label group matching
        for (TrafficServiceProvider tsp : trafficSensorComponentsById.values())
        {
        	AbstractMapComponent mapcomp = tsp.getSmartZoneMapComponent();
			Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapcomp);
        	if(contentComponent != null && tsp.shouldShowUnit())
        	{
        		RenderedLabel rl = new RenderedLabel(tsp);
				Point2D viewportPoint = rl.getViewportPoint();
				SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, mapcomp, contentComponent);
				
				// could in theory move this to the recalculateBounds
				Rectangle pr = rl.getBounds();
				double xc = pr.getX() + pr.getWidth()/2;
				double yc = pr.getY() + pr.getHeight()/2;
				double xvec = xc - viewportPoint.getX();
				double yvec = yc - viewportPoint.getY();
				int moveDir;
				if(Math.abs(yvec) > Math.abs(xvec))
				{
					if(yvec > 0)
					{
						moveDir = MOVE_Y_POS;
					}
					else
					{
						moveDir = MOVE_Y_NEG;
					}
				}
				else
				{
					if(xvec > 0)
					{
						moveDir = MOVE_X_POS;

					} 
					else
					{
						moveDir = MOVE_X_NEG;
					}
				}
				rl.moveDir = moveDir;

				renderedLabels.add(rl);
        		
        	}
        	
        }
        for (PartnerFeedProvider tsp : partnerFeedComponentsById.values())
        {
        	AbstractMapComponent mapcomp = tsp.getSmartZoneMapComponent();
			Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapcomp);
        	if( contentComponent != null && tsp.shouldShowUnit())
        	{
        		RenderedLabel rl = new RenderedLabel(tsp);
				Point2D viewportPoint = rl.getViewportPoint();
				SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, mapcomp, contentComponent);
				
				// could in theory move this to the recalculateBounds
				Rectangle pr = rl.getBounds();
				double xc = pr.getX() + pr.getWidth()/2;
				double yc = pr.getY() + pr.getHeight()/2;
				double xvec = xc - viewportPoint.getX();
				double yvec = yc - viewportPoint.getY();
				int moveDir;
				if(Math.abs(yvec) > Math.abs(xvec))
				{
					if(yvec > 0)
					{
						moveDir = MOVE_Y_POS;
					}
					else
					{
						moveDir = MOVE_Y_NEG;
					}
				}
				else
				{
					if(xvec > 0)
					{
						moveDir = MOVE_X_POS;

					} 
					else
					{
						moveDir = MOVE_X_NEG;
					}
				}
				rl.moveDir = moveDir;

				renderedLabels.add(rl);
        	}
        }

        makeLabelGroups(true);
        
    }

	/**
	 * A label that overlaps one group joins it. One that overlaps several starts a new group that
	 * absorbs them all. Example: groups {a} and {b} and a label c overlapping both give one group
	 * {c, a, b} with c's move direction. A label overlapping none starts its own group.
	 */
	private void makeLabelGroups(boolean onlyMatchSameMovementDir)
	{
		labelGroups.clear();
		 for(RenderedLabel rl : renderedLabels)
        {
        	ArrayList<LabelGroup> matchingGroups  = new ArrayList<LabelGroup>();
        	
        	for(LabelGroup g : labelGroups)
        	{
        		if(g.hasOverlap(rl, onlyMatchSameMovementDir))
        		{
        			matchingGroups.add(g);
        		}
        	}
        	
        	if(matchingGroups.size() == 1)
        	{
        		matchingGroups.get(0).add(rl);
        	}
        	else if(matchingGroups.size() > 1)
        	{
        		// several groups match: merge all of them into a new group.
        		LabelGroup lg = new LabelGroup(rl);

        		matchingGroups.forEach(g -> 
        		{
        			g.labelSet.forEach(i -> lg.add(i));
        			labelGroups.remove(g);
        		});
        		
        		// add back to list
        		labelGroups.add(lg);
        	}
        	else
        	{
        		labelGroups.add(new LabelGroup(rl));
        	}
        }
		
		if(debug)
		{
			showLabelGroups();
		}
		
	}

	private void showLabelGroups()
	{
		StringBuffer mes = new StringBuffer("Label Groups:");
		
		for(LabelGroup lg : labelGroups)
		{
			mes.append("\n" + lg);
		}
		Log.info("SmartZoneMapPage", "\n\n\n" + mes + "\n");
	}
	
    /**
     * The anchor points of a group in polyline order, in viewport pixels.
     */
    private List<Point2D> makeSpanningPolyline(LabelGroup lg)
    {
        List<Point2D> points = new ArrayList<>();
        
        List<RenderedLabel> labels = orderLabelsAsPolyline(lg);
        
        labels.forEach(l -> 
        {
            points.add(l.getViewportPoint());
        });
        
        return points;
    }

	/**
	 * Orders a group as a chain: it starts from the closest pair, in either order, and then
	 * repeatedly attaches the remaining label nearest to either end. Example: points at x = 0, 1,
	 * 5 and 10 on a line give the order 0, 1, 5, 10. Groups of fewer than two labels give an empty
	 * list.
	 */
	private List<RenderedLabel> orderLabelsAsPolyline(LabelGroup lg)
	{
        List<RenderedLabel> labels = new ArrayList<RenderedLabel>();

        if(lg.labelSet.size() < 2)
        {
            return labels;
        }

		// make a spanning set of lines for the outer most items.
		final class Temp{
			public RenderedLabel rl1;
			public RenderedLabel rl2;
			public RenderedLabel rl3;
			public RenderedLabel rl4;
			public double mindist = 100000000;
			public List<RenderedLabel> remainingItems = new ArrayList<RenderedLabel>();
		};
		Temp temp = new Temp();
		
		// find the first two labels
		lg.labelSet.forEach( startCandidate -> 
	        lg.labelSet.forEach( endCandidate -> 
	        {
	        	if(endCandidate == startCandidate) return;
				double d = Math.hypot(endCandidate.getViewportPoint().getX() - startCandidate.getViewportPoint().getX(),
						endCandidate.getViewportPoint().getY() - startCandidate.getViewportPoint().getY());
						if(d < temp.mindist)
						{
							temp.mindist = d;
							temp.rl1 = startCandidate;
							temp.rl2 = endCandidate;
						}
				}));

		labels.add(temp.rl1);
		labels.add(temp.rl2);
		lg.labelSet.forEach(rl -> { if(rl != temp.rl1 && rl != temp.rl2) temp.remainingItems.add(rl); });
		
		while (temp.remainingItems.size() > 0)
		{
			temp.mindist = 100000000;

			// find closest point to one of the ends
			temp.remainingItems.forEach(rl -> 
			{
				double dist = Math.hypot(temp.rl1.getViewportPoint().getX() - rl.getViewportPoint().getX(),
						temp.rl1.getViewportPoint().getY() - rl.getViewportPoint().getY());
				if (dist < temp.mindist)
				{
					temp.mindist = dist;
					temp.rl3 = temp.rl1;
					temp.rl4 = rl;
				}
				dist = Math.hypot(temp.rl2.getViewportPoint().getX() - rl.getViewportPoint().getX(),
						temp.rl2.getViewportPoint().getY() - rl.getViewportPoint().getY());
				if (dist < temp.mindist)
				{
					temp.mindist = dist;
					temp.rl3 = temp.rl2;
					temp.rl4 = rl;
				}
			});

			// add it to the front or the back        		
			if (temp.rl3 == temp.rl1)
			{
				labels.add(0, temp.rl4);
				temp.rl1 = temp.rl4;
			}
			else if (temp.rl3 == temp.rl2)
			{
				labels.add(temp.rl4);
				temp.rl2 = temp.rl4;
			}

			temp.remainingItems.remove(temp.rl4);
		}
		
		return labels;
	}
	/**
	 * Quad-tree cells whose half-width would be below this are not split further, and a
	 * conflicting cell of that size is dropped.
	 */
	private static final int SMALLEST_WIDTH_TO_SPLIT = 120;
	
	/**
	 * Builds the free-space list for the whole viewport, moved to the origin so it is in viewport
	 * pixels.
	 */
	private void quadTreeBreakdown(List<RenderedLabel> otherLabels)
	{
		Rectangle viewport = mapKit.getMainMap().getViewportBounds();
		viewport.x = 0;
		viewport.y = 0;

		splitRectangle(viewport);
        while (checkRectangle(otherLabels))
            ;
	}

	/**
	 * Example: a 1000x800 view splits into four 500x400 cells, then 250x200, then 125x100. A
	 * 125x100 cell would halve to 62.5, below 120, so it gets no children.
	 */
	private void splitRectangle(Rectangle rect)
	{
		double w = (rect.getWidth() / 2);
		double h = (rect.getHeight() / 2);
		if (w < SMALLEST_WIDTH_TO_SPLIT ) return;
		qtCheckList.add(new Rectangle((int) rect.getX(), (int) rect.getY(), (int) w, (int) h));
		qtCheckList.add(new Rectangle((int) (rect.getX() + w), (int) rect.getY(), (int) w, (int) h));
		qtCheckList.add(new Rectangle((int) rect.getX(), (int) (rect.getY() + h), (int) w, (int) h));
		qtCheckList.add(new Rectangle((int) (rect.getX() + w), (int) (rect.getY() + h), (int) w, (int) h));
	}

	/**
	 * Each cell is tested once and removed. A cell touching a placed label's box or anchor, or
	 * holding an unplaced unit's anchor, is split, and the scan restarts so the new quarters are
	 * seen. A clear cell becomes free space. The call after a full pass returns false because the
	 * list is empty.
	 */
	private boolean checkRectangle(List<RenderedLabel> otherLabels)
	{
		if (qtCheckList.size() < 1) return false;
		
		Iterator<Rectangle> iter = qtCheckList.iterator();
		while (iter.hasNext())
		{
			Rectangle r = iter.next();
			iter.remove();
			
			boolean foundConflict = false;
			for (RenderedLabel rl : renderedLabels)
			{
				if (rl.getBounds().intersects(r) || r.contains(rl.getViewportPoint()))
				{
					foundConflict = true;
					splitRectangle(r);
					iter = qtCheckList.iterator();
					break;
				}
			}
			if (!foundConflict) // check the passed in labels, they might be part of our cycle.
			{
				for (RenderedLabel rl : otherLabels)
				{
					if (r.contains(rl.getViewportPoint()))
					{
						foundConflict = true;
						splitRectangle(r);
						iter = qtCheckList.iterator();
						break;
					}
				}
			}
			if (!foundConflict)
			{
				qtCleanList.add(r);
			}
		}
		return true;
	}
	
	/**
	 * Leftover free pieces smaller than this in width or height are discarded.
	 */
	public static final int MIN_FREE_SIZE_TO_ADD = 30;

	
	/**
	 * Gives each unplaced unit a label with bounds for the current view, then regroups all labels
	 * ignoring direction. Only unplaced units that share a group with at least one other label and
	 * whose point is in view are moved; the others stay at their initial offset.
	 */
	private void placeRemainingUnits(List<PowerUnit> unplacedUnits)
	{
		// for all remaining power units
        for ( PowerUnit unit : unplacedUnits)
        {
        	RenderedLabel rl = new RenderedLabel(unit);
        	rl.unmatchedUnit  = true;
        	
 			Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(unit.getSmartZoneMapComponent());
			if (contentComponent == null)
			{
				Log.error("SmartZoneMapPage", "no content component on unit " + unit.solarnetID + "  name=" + unit.getUnitName() + "  host=" + unit.getHost() + "   active=" + unit.isActive());
				continue;
			}
 			
			SmartZoneMapDrawUtil.recalculateBounds(rl.getViewportPoint(), unit.getSmartZoneMapComponent(), contentComponent);

        	renderedLabels.add(rl);
        }
        
        if (debug) { System.out.println("groups with unplaced labels"); System.out.flush(); }
        // now match labels and labelgroups maps as well and place then in their own group.
		makeLabelGroups(false);

		Rectangle viewport = mapKit.getMainMap().getViewportBounds();
		viewport.x = 0;
		viewport.y = 0;
		
        for(LabelGroup lg : labelGroups)
        {
        	if(lg.labelSet.size() < 2) continue;
        	
        	for (RenderedLabel rl : lg.labelSet)
	        {
        		if (!rl.unmatchedUnit) continue; // only handle the units we added above, leave other groups if they exist untouched.
        		
        		Point2D vp = SmartZoneMapDrawUtil.geoToViewport(rl.getGeoPosition(), mapKit.getMainMap());
        		if (viewport.contains(vp)) 
        		{
					Rectangle r = findClosestFreeSpace(rl.getViewportPoint(), rl.getBounds());
					if (r != null) // don't actually move if no matching free space rect
					{
						moveToFreeSpace(rl.getViewportPoint(), rl, r);
					}
	        	}
        	 }
        }
	}

	private void addToCleanList(double x, double y, double w, double h)
	{
		if (w < MIN_FREE_SIZE_TO_ADD || h < MIN_FREE_SIZE_TO_ADD) return;
		qtCleanList.add(new Rectangle((int) x, (int) y, (int) w, (int) h));
	}
	
	/**
	 * Puts the label in a corner or along an edge of the free rectangle, depending on which side
	 * of it the point lies, and returns the unused strips to the free list. Example for case 0
	 * with destination (300, 200, 200, 150) and a 80x30 label: the label goes to (300, 200),
	 * leaving (380, 200, 120, 30) and (300, 230, 200, 120).
	 */
	private void moveToFreeSpace(Point2D p, RenderedLabel rl, Rectangle dest) {
		int region = SmartZoneMapDrawUtil.findRegionAroundRectangle(p.getX(), p.getY(), dest);
		double xnew = rl.getViewportPoint().getX(), ynew = rl.getViewportPoint().getY();
		switch(region)
		{
			case 0:
				xnew = dest.getX();
				ynew = dest.getY();
				
				qtCleanList.remove(dest);
				addToCleanList(dest.getX() + rl.getBounds().getWidth(), dest.getY(), dest.getWidth() - rl.getBounds().getWidth(), rl.getBounds().getHeight());
				addToCleanList(dest.getX(), dest.getY()+rl.getBounds().getHeight(), dest.getWidth(), dest.getHeight() - rl.getBounds().getHeight());
			break;
			// Along an edge, the label is centered on the point when it fits and pushed against
			// the nearer end otherwise, which leaves up to two strips beside it.
			case 1:
				// try to split it in half if possible

				ynew = dest.getY();
				
				qtCleanList.remove(dest);
				if(p.getX() - rl.getBounds().getWidth()/2d < dest.getX()) {//Left bound
					xnew = dest.getX();
					addToCleanList(dest.getX() + rl.getBounds().getWidth(), dest.getY(), dest.getWidth() - rl.getBounds().getWidth(), rl.getBounds().getHeight());
				} else if(p.getX() + rl.getBounds().getWidth()/2d > dest.getX() + dest.getWidth()) {//Right bound
					xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
					addToCleanList(dest.getX(), dest.getY(), dest.getWidth() - rl.getBounds().getWidth(), rl.getBounds().getHeight());
				} else {//perfect split
					xnew= p.getX() - rl.getBounds().getWidth()/2d;
					addToCleanList(dest.getX(), dest.getY(), xnew - dest.getX(), rl.getBounds().getHeight());
					addToCleanList(xnew + rl.getBounds().getWidth(), dest.getY(), dest.getX() + dest.getWidth() - (xnew + rl.getBounds().getWidth()), rl.getBounds().getHeight());
				}
				
				addToCleanList(dest.getX(), dest.getY()+rl.getBounds().getHeight(), dest.getWidth(), dest.getHeight() - rl.getBounds().getHeight());
			break;
			case 2:
				xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
				ynew = dest.getY();
				
				qtCleanList.remove(dest);
				addToCleanList(dest.getX(), dest.getY(), dest.getWidth() - rl.getBounds().getWidth(), rl.getBounds().getHeight());
				addToCleanList(dest.getX(), dest.getY()+rl.getBounds().getHeight(), dest.getWidth(), dest.getHeight() - rl.getBounds().getHeight());
			break;
			case 3:
				xnew = dest.getX();
				// try to split it in half if possible

				qtCleanList.remove(dest);
				if(p.getY() - rl.getBounds().getHeight()/2d < dest.getY()) {//Top bound
					ynew = dest.getY();
					addToCleanList(dest.getX(), dest.getY()+rl.getBounds().getHeight(), rl.getBounds().getWidth(), dest.getHeight() - rl.getBounds().getHeight());
				} else if(p.getY() + rl.getBounds().getHeight()/2d > dest.getY() +  dest.getHeight()) {//Bottom bound
					ynew = dest.getY() +  dest.getHeight() - rl.getBounds().getHeight();
					addToCleanList(dest.getX(), dest.getY(), rl.getBounds().getWidth(), dest.getHeight() - rl.getBounds().getHeight());
				} else {//perfect split
					ynew = p.getY() - rl.getBounds().getHeight()/2d;
					addToCleanList(dest.getX(), dest.getY(), rl.getBounds().getWidth(), ynew - dest.getY());
					addToCleanList(dest.getX(), ynew + rl.getBounds().getHeight(), rl.getBounds().getWidth(), dest.getY() +dest.getHeight() - ynew - rl.getBounds().getHeight());
				}
				
				addToCleanList(dest.getX() + rl.getBounds().getWidth(), dest.getY(), dest.getWidth() - rl.getBounds().getWidth(), dest.getHeight());
			break;
			case 5:
				xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
				// try to split it in half if possible

				qtCleanList.remove(dest);
				if(p.getY() - rl.getBounds().getHeight()/2d < dest.getY()) {//Top bound
					ynew = dest.getY();
					addToCleanList(dest.getX() + dest.getWidth() - rl.getBounds().getWidth(), dest.getY()+rl.getBounds().getHeight(), rl.getBounds().getWidth(), dest.getHeight() - rl.getBounds().getHeight());
				} else if(p.getY() + rl.getBounds().getHeight()/2d > dest.getY() +  dest.getHeight()) {//Bottom bound
					ynew = dest.getY() +  dest.getHeight() - rl.getBounds().getHeight();
					addToCleanList(dest.getX() + dest.getWidth() - rl.getBounds().getWidth(), dest.getY(), rl.getBounds().getWidth(), dest.getHeight() - rl.getBounds().getHeight());
				} else {//perfect split
					ynew = p.getY() - rl.getBounds().getHeight()/2d;
					addToCleanList(dest.getX() + dest.getWidth() - rl.getBounds().getWidth(), dest.getY(), rl.getBounds().getWidth(), ynew - dest.getY());
					addToCleanList(dest.getX() + dest.getWidth() - rl.getBounds().getWidth(), ynew + rl.getBounds().getHeight(), rl.getBounds().getWidth(), dest.getY() +dest.getHeight() - ynew - rl.getBounds().getHeight());
				}
				
				addToCleanList(dest.getX(), dest.getY(), dest.getWidth() - rl.getBounds().getWidth(), dest.getHeight());
			break;
			case 6:
				xnew = dest.getX();
				ynew = dest.getY() + dest.getHeight() - rl.getBounds().getHeight();
				
				qtCleanList.remove(dest);
				addToCleanList(dest.getX() + rl.getBounds().getWidth(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getWidth() - rl.getBounds().getWidth(), rl.getBounds().getHeight());
				addToCleanList(dest.getX(), dest.getY(), dest.getWidth(), dest.getHeight() - rl.getBounds().getHeight());

			break;
			case 7:
				ynew = dest.getY() + dest.getHeight() - rl.getBounds().getHeight();
				// try to split it in half if possible

				qtCleanList.remove(dest);
				if(p.getX() - rl.getBounds().getWidth()/2d < dest.getX()) {//Left bound
					xnew = dest.getX();
					addToCleanList(dest.getX() + rl.getBounds().getWidth(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getWidth() - rl.getBounds().getWidth(), rl.getBounds().getHeight());
				} else if(p.getX() + rl.getBounds().getWidth()/2d > dest.getX() + dest.getWidth()) {//Right bound
					xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
					addToCleanList(dest.getX(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getWidth() - rl.getBounds().getWidth(), rl.getBounds().getHeight());
				} else {//perfect split
					xnew= p.getX() - rl.getBounds().getWidth()/2d;
					addToCleanList(dest.getX(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), xnew - dest.getX(), rl.getBounds().getHeight());
					addToCleanList(xnew + rl.getBounds().getWidth(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getX() + dest.getWidth() - (xnew + rl.getBounds().getWidth()), rl.getBounds().getHeight());
				}
				
				addToCleanList(dest.getX(), dest.getY(), dest.getWidth(), dest.getHeight() - rl.getBounds().getHeight());
			break;
			case 8:
				xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
				ynew = dest.getY() + dest.getHeight() - rl.getBounds().getHeight();
				
				qtCleanList.remove(dest);
				addToCleanList(dest.getX(), dest.getY(), dest.getWidth(), dest.getHeight() - rl.getBounds().getHeight());
				addToCleanList(dest.getX(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getWidth() - rl.getBounds().getWidth(), rl.getBounds().getHeight());
				break;
			default:
				Log.error("SmartZoneMapPage","unexpected region "+region);
				throw new RuntimeException("unexpected region "+region);
		} 
		
		// arrow offset from the new label position to the point
		rl.mapComponent.setArrowPosition((int)(p.getX()-xnew), (int)(p.getY()-ynew));
		SmartZoneMapDrawUtil.recalculateBounds(rl.getViewportPoint(), rl.mapComponent, rl.contentComponent);
	}
	
	// nearest free rectangle that can hold r and lies at least 20 away from p
	private Rectangle findClosestFreeSpace(Point2D p, Rectangle r) {
		// Picks the nearest free rectangle large enough for the label, skipping any closer than 20
		// px so the label does not land on its point. A region not listed keeps distance 1e9,
		// above the starting bound, so it is never chosen. With no candidate, null is returned and
		// the label stays put.
		double dist = 100000000;
		Rectangle result = null;
		for(Rectangle r2 : qtCleanList) {
			if(!(r2.getWidth() < r.getWidth()) && !(r2.getHeight() < r.getHeight())) {
				int region = SmartZoneMapDrawUtil.findRegionAroundRectangle(p.getX(), p.getY(), r2);
				double d2 = 1000000000;
				switch(region)
				{
					case 0:
						d2 = Math.hypot(r2.getX() - p.getX(), r2.getY() - p.getY());
					break;
					case 1:
						d2 = r2.getY() - p.getY();
					break;
					case 2:
						d2 = Math.hypot(p.getX() - (r2.getX() + r2.getWidth()), p.getY() - r2.getY());
					break;
					case 3:
						d2 = r2.getX() - p.getX();
					break;
					case 5:
						d2 = p.getX() - (r2.getX() + r2.getWidth());
					break;
					case 6:
						d2 = Math.hypot(r2.getX() - p.getX(), r2.getY() + r2.getHeight() - p.getY());
					break;
					case 7:
						d2 = p.getY() - (r2.getY() + r2.getHeight());
					break;
					case 8:
						d2 = Math.hypot(p.getX() - (r2.getX() + r2.getWidth()), p.getY() - (r2.getY() + r2.getHeight()));
					break;
				}
				
				if(d2 < dist && d2 >= 20) {
					dist = d2;
					result = r2;
				}
			}
		}

		return result;
	}
	/**
	 * True if any other label in the current pass overlaps this one.
	 */
	private boolean hasOverlap(RenderedLabel rl) {
		for(RenderedLabel rl2 : renderedLabels) {
			if(rl2 != rl && rl2.getBounds().intersects(rl.getBounds())) return true;
		}
		return false;
	}
	
	/**
	 * Applies saved offsets over the automatic ones. Unit hints are keyed by solarnet id. A sensor
	 * hint is tried against visible sensor views by name, then traffic service providers by id,
	 * then partner feed providers by id.
	 */
	private void applyLocationHints() {
		for (Map.Entry<String, Point> e : powerUnitHints.entrySet()) {
			PowerUnit unit = allUnitsBySolarnetId.get(e.getKey());
			if (debug) Log.info("SmartZoneMapPage","unit hint "+e.getKey()+" "+(unit!= null?unit.getUnitName():"null")+e.getValue());
			if (unit != null) {
				unit.getSmartZoneMapComponent().setArrowPosition((int) e.getValue().getX(), (int) e.getValue().getY());
			}
		}

		for (Map.Entry<String, Point> e : sensorViewHints.entrySet()) {
			SmartZoneSensorMapComponent sensor = visibleSensors.get(e.getKey());
			if (debug) Log.info("SmartZoneMapPage","sensor hint "+e.getKey()+" "+(sensor != null?sensor.getName():"null")+e.getValue());
			boolean found = false;
			if (sensor != null) {
				found  = true;
				sensor.getSmartZoneMapComponent().setArrowPosition((int) e.getValue().getX(), (int) e.getValue().getY());
			}
			if (!found) {
				// For a traffic or partner provider, the bounds are recomputed only if the
				// provider has a label in the current pass.
				TrafficServiceProvider tsp = trafficSensorComponentsById.get(e.getKey());
				if(tsp != null) {
					found  = true;
					tsp.getSmartZoneMapComponent().setArrowPosition((int) e.getValue().getX(), (int) e.getValue().getY());
	
					RenderedLabel foundrl = null;
					for(RenderedLabel rl : renderedLabels) {
						if( rl.tsp == tsp) {
							foundrl = rl;
							break;
						}
					}
					if(foundrl != null) {
						System.out.println("\n\nfoundrl="+foundrl+"\n\n");
						SmartZoneMapDrawUtil.recalculateBounds(foundrl.getViewportPoint(), tsp.getSmartZoneMapComponent(), foundrl.contentComponent);
					}
				}
			}
			if (!found) {
				PartnerFeedProvider pfp = partnerFeedComponentsById.get(e.getKey());
				if(pfp != null) {
					found   = true;
					pfp.getSmartZoneMapComponent().setArrowPosition((int) e.getValue().getX(), (int) e.getValue().getY());
	
					RenderedLabel foundrl = null;
					for(RenderedLabel rl : renderedLabels) {
						if( rl.pfp == pfp) {
							foundrl = rl;
							break;
						}
					}
					if(foundrl != null) {
						System.out.println("\n\nfoundrl="+foundrl+"\n\n");
						SmartZoneMapDrawUtil.recalculateBounds(foundrl.getViewportPoint(), pfp.getSmartZoneMapComponent(), foundrl.contentComponent);
					}
				}
			}
		}
	}

	/**
	 * Always false, so this tab never reports unsaved work; the save buttons track unsaved changes
	 * separately.
	 */
	@Override
	public boolean hasUncommittedChanges() {
		
		return false;
	}

}
