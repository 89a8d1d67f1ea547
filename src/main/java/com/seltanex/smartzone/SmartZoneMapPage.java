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

public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab
{
  	private static final long serialVersionUID = 1L;

	private static final String LOG_ID = "SmartZoneMapPage";

	private static boolean debug = false;

	private boolean streetMatchingComplete = false;

	private JComponent partnerFeedInstanceContainer;

	private GeoClusters geoClusters = new GeoClusters();

	// This is the period of time we adhere to before doing a full reload of data sources from the ITS data provider.
	private static final long FULL_SOURCE_RELOAD_TIME = 15*60*1000; // 15 minutes in milliseconds

	private static final String JOBSITE_SELECTIONS_PREFERENCE_KEY = "SmartZone Map Selected Jobsites";
	private static final String HIGHLIGHT_JOBSITES_PREFERENCE_KEY = "SmartZone Map Highlight Jobsites";
	private static final String HIGHLIGHT_SPEEDS_PREFERENCE_KEY = "SmartZone Map Highlight Speeds";
	private static final String TRAFFIC_SERVICE_MANAGER_TOGGLE_PREFERENCE_KEY = "SmartZone Map Traffic Service Manager Toggle Button";
	private static final String PARTNER_FEED_MANAGER_TOGGLE_PREFERENCE_KEY = "SmartZone Map Partner Feed Manager Toggle Button";
	public static final String HIGHLIGHT_SPEEDS_DATA_MSG_KEY = "SmartZone Map Highlight Speeds Data Message";

	private static final String SHOW_ALL_UNITS_PREFERENCE_KEY = "SmartZone Map Show All Units";

	CommandCenter controlCenter;
	private String currentOrganizationId;

	private HashMap<String, PowerUnit> allUnitsBySolarnetId = new HashMap<>(); // communication IDs (non-human readable short string)
	private HashMap<String, PowerUnit> allUnitsByFriendlyId = new HashMap<>(); // names that people use
	private Set<PowerUnit> visibleUnits = new HashSet<>();

	private HashMap<String, PowerUnitMessageBoard> messageBoards = new HashMap<>();
	private HashMap<String, PowerUnitArrowBoard> arrowBoards = new HashMap<>();
	private HashMap<String, PowerUnitRadarSpeedTrailer> rsts = new HashMap<>();
	private HashMap<String, PowerUnitCamera> cameras = new HashMap<>();
	private HashMap<String, PowerUnitCamera> attachedCameras = new HashMap<>();
	private HashMap<String, PowerUnitSolarCommSensor> solarCommSensors = new HashMap<>();

	private Map<String, TrafficServiceProvider> trafficSensorComponentsById = new HashMap<>();
	private Map<String, PartnerFeedProvider> partnerFeedComponentsById = new HashMap<>();

	private Map<String, PartnerFeedProvider> dynamicTrackingComponentsById = new HashMap<>();

	private Map<String, SourceMapData> sourcesByCompositeId = new HashMap<>();

	private Map<String, List<SourceMapData>> sourcesProvidedBySensorName = new HashMap<>();  // Key to this map is the sensor name

	private Map<String, String> sensorsBySolarnetId = new HashMap<>();

	private List<SourceMapData> visibleSources = new ArrayList<>(); // This contains the sources which are visible.

	private Map<String, SmartZoneSensorMapComponent> visibleSensors = new HashMap<>();
	private Map<String, SmartZoneSensorMapComponent> independentSensorViews = new HashMap<>();

	private boolean haveUnits;
	private boolean haveSensors;
	private boolean haveJobsites;
	private boolean streetMapQueryStarted;

	private Map<String, Point> powerUnitHints = new HashMap<>();
	private Map<String, Point> sensorViewHints = new HashMap<>();

	// This timestamp is used to determine when all data sources should be re-sent to us
	private long fullSourceReloadTime = -1;

  	ArrayList<Object> selectedEntries = new ArrayList<>(64);

  	// these are all processed jobsites
  	private final Map<String, JobsiteNode> allJobsites = new LinkedHashMap<>();
  	// these are only those enabled for display
  	private final Map<String, JobsiteNode> visibleJobsites = new HashMap<>();
  	private final Map<String, Set<GeoPosition>> jobsiteLocations = new HashMap<>();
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

	private static BoundingBox northAmericaDefaultZoom = new BoundingBox();

	private MapMouseListener mouse_listener = new MapMouseListener();

	private Point currentMousePosition = null;
	private Point newPointForPolyline = null;

	public SmartZoneMapPage(CommandCenter cs, LibrarianProtocol organizationLibrarian, LocalDisplayFontManager fontManager)
	{
		this.controlCenter = cs;

		setLayout(new BorderLayout());

		createMap();

		JPanel sidebar = new JPanel();
		sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.LINE_AXIS));

		// The management panes are kept in fields as they are added, so their order here sets
		// their left-to-right order in the sidebar.
		sidebar.add(trafficServiceManagementPane = createTrafficServicePanel());

		sidebar.add(partnerFeedManagementPane = createPartnerFeedPanel());

		sidebar.add(speedHighlightManagementPanel = new SpeedHighlightManagementPanel(this));

		sidebar.add(createSideBar());

		add(sidebar, BorderLayout.LINE_END);

		readLocationHints();

		revalidate();
		repaint();

		setStateOfButtonsWhichRequireUnitsSelected();

		// Runs last, after the map, sidebar and location hints are in place.
		processJobsites();
	}

	public Map<String, PowerUnit> getAllUnitsByFriendlyId()
	{
		// Returns a snapshot sorted by friendly name; later changes to the page's map do not show
		// in it.
		Map<String, PowerUnit> result = new TreeMap<String, PowerUnit>();
		synchronized(allUnitsByFriendlyId) {
			result.putAll(allUnitsByFriendlyId);
		}
		return result;
	}

	public Map<String, PowerUnit> getAllUnitsBySolarnetId()
	{
		// A copy taken under the map's lock, so callers may iterate it without holding that lock.
		Map<String, PowerUnit> result = new HashMap<String, PowerUnit>();
		synchronized(allUnitsBySolarnetId) {
			result.putAll(allUnitsBySolarnetId);
		}
		return result;
	}

	public void addTrafficServiceMapComponent(String sensorId, TrafficServiceProvider comp)
	{
		synchronized(trafficSensorComponentsById)
		{
			trafficSensorComponentsById.put(sensorId, comp);
		}

		// The map refresh is posted to the event thread, while the pending runners are checked on
		// the calling thread.
		refreshTrafficServiceMapComponents();

		checkPendingTrafficServiceRunners(sensorId);
	}

	public void refreshTrafficServiceMapComponents() {
		// Posted with invokeLater so providers can register from any thread; the map is touched
		// only on the event thread.
		SwingUtilities.invokeLater(() -> {
			processJobsites();
			repositionComponents();
			mapKit.getMainMap().revalidate();
			mapKit.getMainMap().repaint();
		});
	}

	public void removeTrafficServiceMapComponent(String sensorId)
	{
		synchronized(trafficSensorComponentsById)
		{
			trafficSensorComponentsById.remove(sensorId);
		}
		// Runners still waiting for this sensor are dropped and never run, even if a provider with
		// the same id is added later.
		synchronized(pendingTrafficServiceRunners)
		{
			pendingTrafficServiceRunners.remove(sensorId);
		}
		SwingUtilities.invokeLater(this::processJobsites);
	}

	/**
	 * Returns the live map, not a copy; callers see and cause later changes.
	 */
	public Map<String, SourceMapData> getSourcesByCompositeId() {
		return sourcesByCompositeId;
	}

	private Map<String, List<RunnableWithParameter<TrafficServiceProvider>>> pendingTrafficServiceRunners = new HashMap<>();

	/**
	 * The runner is always queued first and then checked at once. If the provider is already
	 * registered, the runner is submitted right away rather than waiting.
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

	private List<RenderedLabel> renderedLabels = new ArrayList<>();

	public void refreshPartnerFeedMapComponents() {
		SwingUtilities.invokeLater(() -> {
			processJobsites();
			repositionComponents();
			mapKit.getMainMap().revalidate();
			mapKit.getMainMap().repaint();
		});
	}

	public void setSelectedPartnerFeedComponent(PartnerFeedComponent pfc) {
		for (int i = 0; i < partnerFeedInstanceContainer.getComponentCount(); i++) {
			Component c = partnerFeedInstanceContainer.getComponent(i);
			if (c instanceof PartnerFeedComponent) {
				PartnerFeedComponent pfci = (PartnerFeedComponent)c;
				// Acts as a toggle. Clicking the selected component deselects it, clicking another
				// one selects only that one, and all others are always deselected.
				pfci.setSelected((pfci == pfc) && !pfc.isSelected());
			}
		}
		partnerFeedInstanceContainer.revalidate();
		repaint();
	}

	public void removePartnerFeedComponent(PartnerFeedComponent pfc) {
		// The map component is removed first. The delete message is sent only when the component
		// has a provider. If sending fails, the error is logged and the panel entry is still
		// removed.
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

	public void removePartnerFeedMapComponent(String sensorId)
	{
		SwingUtilities.invokeLater(this::processJobsites);
	}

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


	public Collection<PartnerFeedProvider> getPartnerFeedInstances()
	{
		// A live view of the values, not guarded by the lock used in addPartnerFeedMapComponent.
		return partnerFeedComponentsById.values();
	}

	public Set<PowerUnit> getVisibleUnits() {
		// Returns the live set, not a copy.
		return visibleUnits;
	}

	public void scheduleMapUpdate(boolean forceRecenter) {
		scheduleMapUpdate(forceRecenter,false);
	}

	Timer updateTimer = null;

	boolean forceRecenterForTimer;
	boolean forceRepositionForTimer;

	/**
	 * Coalesces map refreshes into one pass, fired on the Swing event thread 500 ms after the
	 * first request. Requests made while the timer is pending only add their flags and do not push
	 * the deadline back. A recenter request wins over a reposition request.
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
							// Both flags are cleared under the same lock they are set under. A
							// request that waits on the lock during this pass sets its flags
							// afterwards and restarts the stopped timer, so it is not lost.
							forceRecenterForTimer = false;
							forceRepositionForTimer = false;
						}
					}
				});
				updateTimer.setRepeats(false);
			}
			// The timer is non-repeating, so it is idle again once it has fired, and the next
			// request starts a new 500 ms window.
			if (!updateTimer.isRunning()) updateTimer.start();
		}
	}

	/**
	 * Only active units with no host are counted, and a latitude and longitude of exactly 0.0 are
	 * taken as "no position yet". With no such units and no visible sensors this returns true.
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

	public void clearMapData() {
		Log.info(LOG_ID,"clearMapData");
	  	// Runs under the same lock as the update timer, so a scheduled refresh never sees
	  	// half-cleared collections. The have* flags and streetMapQueryStarted are reset so that
	  	// the next organization's data is loaded and matched from scratch.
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
		  	// speedHighlightManagementPanel is assigned in the constructor, so this must not be
		  	// called before construction finishes.
		  	speedHighlightManagementPanel.clear();
		  	clearTrafficServiceInstances();
		  	clearPartnerFeedInstances();
		  	clearDynamicTrackingInstances();
		}
	}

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

}
