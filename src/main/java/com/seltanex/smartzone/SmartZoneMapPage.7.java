package com.seltanex.smartzone;

import com.google.gson.Gson;
import com.seltanex.commandcenter.AbstractMapComponent;
import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.JobsiteNode;
import com.seltanex.commandcenter.PartnerFeedProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.TrafficServiceProvider;
import com.seltanex.gui.ListSelectionDialog;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;

public class SmartZoneMapPage
	extends JPanel
	implements ActionListener, ControlCenterTab
{
	private String currentOrganizationId;

	private HashMap<String,PowerUnit> allUnitsBySolarnetId = new HashMap<>();

	private Map<String, SmartZoneSensorMapComponent> visibleSensors = new HashMap<>();
	
	private Map<String, Point> powerUnitHints = new HashMap<>();
	private Map<String, Point> sensorViewHints = new HashMap<>();

	/**
	* The list of selected map entries.
	*/
	ArrayList<Object> selectedEntries = new ArrayList<Object>(64);
	
	/**
	 * Insertion order is kept so the jobsite dialog lists choices in a stable order.
	 */
	private final Map<String, JobsiteNode> allJobsites = new LinkedHashMap<>();
	private final Map<String, JobsiteNode> visibleJobsites = new HashMap<>();
	
	/**
	 * The map kit holding the main map viewer
	 */
	public JXMapKit      mapKit;
	private JButton      mapInBrowserButton;

  
	private MapMouseListener mouse_listener = new MapMouseListener();
	private Point currentMousePosition = null;
	private Point newPointForPolyline = null;
        
	private boolean streetMatchingComplete = false;

	private Rectangle selectionRectangle;
	private Rectangle zoomRectangle;
	
	public boolean selectionInProgress;

	private static String POSITION_HINT_PREFERENCE_KEY;
	
	private ArrayList<PowerUnit> getUnitsInRectangle(Rectangle r) {

		JXMapViewer map = mapKit.getMainMap();
		Rectangle map_bounds = map.getViewportBounds();

		ArrayList<PowerUnit> entries = new ArrayList<PowerUnit>();

		// Tests every known unit, not just those currently shown.
		for (PowerUnit unit : allUnitsBySolarnetId.values())	{

			// Converts to world pixels at the current zoom, then subtracts the viewport origin so
			// the point is in the same component coordinates as the mouse rectangle.
			Point2D gp_pt = map.getTileFactory().geoToPixel(unit.geoPosition, map.getZoom());
			Point pt = new Point((int)gp_pt.getX() - map_bounds.x, (int)gp_pt.getY() - map_bounds.y);
			if (r.contains(pt))	{
				entries.add(unit);
			}
		}

		return entries;
	}

	private ArrayList<SmartZoneSensorMapComponent> getSensorsInRectangle(Rectangle r) {

		JXMapViewer map = mapKit.getMainMap();
		Rectangle map_bounds = map.getViewportBounds();

		ArrayList<SmartZoneSensorMapComponent> entries = new ArrayList<SmartZoneSensorMapComponent>();

		// Only the sensors currently shown on the map are tested.
		for (SmartZoneSensorMapComponent sensor : visibleSensors.values())	{

			Point2D gp_pt = map.getTileFactory().geoToPixel(sensor.getGeoPosition(), map.getZoom());
			Point pt = new Point((int)gp_pt.getX() - map_bounds.x, (int)gp_pt.getY() - map_bounds.y);
			if (r.contains(pt))	{
				entries.add(sensor);
			}
		}

		return entries;
	}

	private final class MapKeyListener implements KeyListener {

		public void keyPressed(KeyEvent ev)
		{
		}


		public void keyReleased(KeyEvent ev)
		{
			char   c = ev.getKeyChar();
			JXMapViewer map  = mapKit.getMainMap();

			// With this map's zoom numbering a lower number shows more detail, so '+' or '='
			// decrements and '-' increments, always kept within 1..18.
			if ( ('+' == c || '=' == c) && map.getZoom() > 1 )
			{
				map.setZoom(map.getZoom() - 1);
			}
			if ( '-' == c && map.getZoom() < 18 )
			{
				map.setZoom(map.getZoom() + 1);
			}    
		}
		
		public void keyTyped(KeyEvent ev)
		{
		}	
	}
	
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

		public void capturePolyline(int numPoints, PolylineListener callback) {
			// Only one capture is active at a time; any earlier listener is told it was canceled
			// before being replaced.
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
		 * Resets the capture state without notifying the listener.
		 */
		public void cancelCapturePolyline() {
			polylineListener = null;
			captureMode = 0;
			captureSize = 0;
			capturePoints.clear();
		}

		public void cancelCapturePolyline(PolylineListener listenerToCancel) {
			// Ignores stale or null listeners, so a caller can only cancel the capture it started.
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


		public void addToPolyline(GeoPosition gp) {
			capturePoints.add(gp);
			if (capturePoints.size() >= captureSize) {
				// The finished list is swapped out before the callback, so the listener keeps its
				// own list and later captures never change it. A capture size of 0 or 1 completes
				// on the first point.
				List<GeoPosition> p2 = capturePoints;
				capturePoints = new ArrayList<>();
				captureSize = 0;
				captureMode = 0;
				polylineListener.setPolyline(p2);
				polylineListener = null;
			}
		}


		Point startingPoint;
		

		public void mousePressed(MouseEvent ev)		{

			if (ev.getButton() == MouseEvent.BUTTON1)
			{
				if ( ev.isShiftDown() ) {
					startingPoint = ev.getPoint();
					// Panning is turned off so the drag draws a rectangle (Shift selects, Control
					// zooms) instead of moving the map; mouseReleased turns it back on.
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
				// Any other button abandons an unfinished rectangle.
				startingPoint = null;
				selectionRectangle = null;
				zoomRectangle = null;
			}
		}


		public void mouseReleased(MouseEvent ev) {

			if ( startingPoint == null ) {
				return;
			}

			int button = ev.getButton();
			if ( button == MouseEvent.BUTTON1 ) {

				Point end_point = ev.getPoint();
				// Starting from a zero-size rectangle at the press point and adding the release
				// point gives a normalized box for a drag in any direction, e.g. press (100,50)
				// and release (40,80) give x=40, y=50, width 60, height 30.
				Rectangle final_selection = new Rectangle(startingPoint);
				final_selection.add(end_point);

				if ( ev.isShiftDown() ) {

					// selection is the bounding box that this rectangle transforms into

					selectionInProgress = true;
					// The flag is set only while components are being selected.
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
					// Decreasing the zoom number zooms in one level around the clicked point.
					map.setZoom(map.getZoom() - 1);
                                }
			}
	    }


		public void mouseEntered(MouseEvent ev) {
		}
		
		public void mouseExited(MouseEvent ev) {
		}


		public void mouseMoved(MouseEvent ev) {
			// The pointer is tracked only after the first polyline point exists, to draw the
			// segment that follows it.
			if ( mouse_listener.getCaptureMode() == MapMouseListener.CAPTURE_MODE_POLYLINE && mouse_listener.getCurrentPolyline().size() > 0 ) {
				currentMousePosition = ev.getPoint();
				repaint();
			}
		}

		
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
					// Moves the center halfway between the view center and the pointer before
					// zooming in, e.g. bounds x=0, width=800 and pointer x=600 give (600+0+400)/2
					// = 500.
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

	private void setPinModeAllComponents(boolean isPinMode) {

		for (PowerUnit unit : allUnitsBySolarnetId.values()) {
			// Only unit components are checked for null; every shown sensor is expected to have a
			// component.
			if ( unit.getSmartZoneMapComponent() != null) {
				unit.getSmartZoneMapComponent().setPinMode(isPinMode);
			}
		}

		for (SmartZoneSensorMapComponent sensor : visibleSensors.values()) {
			sensor.getSmartZoneMapComponent().setPinMode(isPinMode);
		}

	}

	private GeoPosition pointToPosition(Point point) {

		JXMapViewer map = mapKit.getMainMap();
		Rectangle bounds = map.getViewportBounds();

		// Translates the given Point in place, so callers must pass a Point they do not reuse.
		point.translate(bounds.x,bounds.y);
		return map.getTileFactory().pixelToGeo(point, map.getZoom());

	}

	private void centerOnRectangle(Rectangle rectangle) {

		// All three positions are computed at the current zoom, so this has to happen before the
		// zoom is changed below.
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
        
	
	private void setStateOfButtonsWhichRequireUnitsSelected() {

		// Enables the button from selectedEntries, not from the components' own selected flags.
		boolean unitsAreSelected = selectedEntries.size() > 0;
		mapInBrowserButton.setEnabled(unitsAreSelected);

	}

	
	private void selectJobsites() {
	
		ListSelectionDialog dialog = new ListSelectionDialog();
		String[] choices = allJobsites.values().stream().map(j -> j.name).toArray(String[]::new);
		String[] selections = dialog.getSelection("Select jobsites to view", "Done", choices,
											visibleJobsites.values().stream().map(j -> j.name).collect(Collectors.toSet()));

		// A null result leaves the current filter unchanged.
		if (selections != null) {
			filterJobsites(Stream.of(selections).collect(Collectors.toList()));
		}
	}

	
	private void filterJobsites(List<String> selections) {

		// Names that match no jobsite are dropped. If none remain, every jobsite is shown and the
		// saved choice for this organization is removed.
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
			// Names, not ids, are stored, so the saved choice is matched again by name when it is
			// read back.
			String jobsiteSelectionsPreferenceValue = new Gson().toJson(validSelections.toArray(new String[validSelections.size()]));
			CommandCenter.preferences.put("SmartZone Map Selected Jobsites " + CommandCenter.currentSolarNetOrganizationID, jobsiteSelectionsPreferenceValue);
		}
	}

	
	private void initializeVisibleJobsites() {

		visibleJobsites.clear();

		String preferenceString = CommandCenter.preferences.get("SmartZone Map Selected Jobsites " + CommandCenter.currentSolarNetOrganizationID, "");
		
		String[] selectionsFromPreferences = new String[0];
		
		// An absent preference leaves the array empty, which filterJobsites treats as showing all
		// jobsites.
		if (!"".equals(preferenceString)) {
			selectionsFromPreferences = new Gson().fromJson(preferenceString, String[].class);
		}

		// if no selections are found, then default to showing all of them.
		filterJobsites(Arrays.asList(selectionsFromPreferences));
	}

	private JobsiteNode findJobsiteByTitle(String title) {

		// Returns the first jobsite with that name in insertion order, or null if none matches.
		for (JobsiteNode js : allJobsites.values()) {
			if (js.name.equals(title)) { return js; }
		}

		return null;
	}


	/**
	 * Gson turns these field names into the keys of the stored JSON.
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
	
	private void readLocationHints() {
                // Clears the old hints first so that hints from a previous organization do not
                // remain. Entries whose type is neither "U" nor "S" (case ignored) are skipped.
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
        
        private void saveLocationHints() {
                List<PositionHintJson> hints = new ArrayList<>();
                for (Map.Entry<String,Point> e : powerUnitHints.entrySet()) {
                        hints.add(new PositionHintJson("U", e.getKey(), e.getValue().x, e.getValue().y));
                }
                for (Map.Entry<String,Point> e : sensorViewHints.entrySet()) {
                        hints.add(new PositionHintJson("S", e.getKey(), e.getValue().x, e.getValue().y));
                }
                // Rewrites the whole hint list for this organization on every change.
                CommandCenter.preferences.put(POSITION_HINT_PREFERENCE_KEY + ":" + currentOrganizationId, new Gson().toJson(hints.toArray()));
        }

        public void addSensorLocationHint(String name, Point arrowPosition) {
                // A new hint for the same name replaces the old one.
                sensorViewHints.put(name, arrowPosition);
                saveLocationHints();
                repositionComponents();
        }
        
        public void addPowerUnitLocationHint(String name, Point arrowPosition) {
                powerUnitHints.put(name, arrowPosition);
                saveLocationHints();
                repositionComponents();
        }
        
        private void repositionComponents() {
                // Positions Swing components, so a call from any other thread is re-posted to the
                // event dispatch thread.
                if ( !SwingUtilities.isEventDispatchThread() ) {
                        SwingUtilities.invokeLater( SmartZoneMapPage.this::repositionComponents );
                        return;
                }
                // The order matters: initial positions, then repeated adjustment until it returns
                // false, then location hints so they override the automatic layout, then units
                // without a street match are placed last. Both layout passes run only after street
                // matching completes.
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
         * Wraps exactly one of a unit, sensor, traffic provider or partner feed, together with its
         * map component and the visible child that is measured.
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

        	public GeoPosition getGeoPosition() {
        		// Checked in constructor order. A label with no source throws instead of returning
        		// null.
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
        	
        	public Rectangle getBounds() {
        		Rectangle mcb = mapComponent.getBounds();
        		Rectangle ccb = contentComponent.getBounds();
        		
        		// The child's bounds are relative to the map component, so the two origins are
        		// added, e.g. component at (200,100) and child at (5,10,80,20) give
        		// (205,110,80,20).
        		return new Rectangle((int) (mcb.getX() + ccb.getX()), (int) (mcb.getY() + ccb.getY()),
        				(int) ccb.getWidth(), (int) ccb.getHeight());
        	}
        	
			public Point2D getViewportPoint() {
                final Rectangle viewport = mapKit.getMainMap().getViewportBounds();
                final Point2D pixelPoint = mapKit.getMainMap().getTileFactory().geoToPixel(getGeoPosition(), mapKit.getMainMap().getZoom());
                // Same world-pixel-minus-viewport conversion as the rectangle hit tests.
                return new Point2D.Double(
                        pixelPoint.getX() - viewport.getX(),
                        pixelPoint.getY() - viewport.getY());
			}
        }

}
