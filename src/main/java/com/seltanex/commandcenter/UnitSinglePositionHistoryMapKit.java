/*
 * Shows one unit's recorded position on the map at the point picked by a time slider, optionally
 * limited to a start and end date window. The constructor installs an overlay painter and input
 * listeners on the main map. unitHistory adds a single HistoryWaypoint component to the map.
 * setStartDate and setEndDate rebuild positionSet through filterPositions. On every repaint the
 * overlay parses the selected entry and sizes and centres the waypoint over it, and the waypoint
 * draws a translucent uncertainty disc plus a labelled arrow pointing at its centre.
 */
package com.seltanex.commandcenter;

import com.seltanex.util.GpsPosition;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JComponent;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.WaypointPainter;

public class UnitSinglePositionHistoryMapKit extends UnitPositionHistoryMapKit {

	/**
	 * Index into positionSet chosen by the slider; the painter clamps it to the last entry, so a
	 * value past the filtered length shows the last remaining position.
	 */
	private int timeSliderValue;

	protected static final int ARROW_HEIGHT = 20;
	protected static final int ARROW_WIDTH = 16;

	private HistoryWaypoint historyWaypoint;

	/**
	 * Raw history strings currently shown; null until a date is set or until the first paint,
	 * which falls back to the unit's full history.
	 */
	private String[] positionSet;
	private Date startDate, endDate;
	/**
	 * True only while both dates are non-null; otherwise filterPositions returns its input array
	 * unchanged.
	 */
	private boolean filterDates = false;
	/**
	 * Entry count of the current set, rewritten both by filterPositions and on each paint.
	 */
	public int filteredLength = 0;

	/**
	 * Creates the map kit and installs the overlay painter and the map's input listeners.
	 */
	public UnitSinglePositionHistoryMapKit() {
		super();

		timeSliderValue=0;

		JXMapViewer map = mapKit.getMainMap();
		map.setLayout(null); // use absolute layout
		// The overlay painter runs on every map repaint and is what keeps the waypoint component
		// placed over the selected position.
		map.setOverlayPainter(new MapOverlayPainter() );

		MapMouseListener mouse_listener = new MapMouseListener();
		map.addMouseListener(mouse_listener);
		map.addMouseMotionListener(mouse_listener);
		map.addMouseWheelListener(mouse_listener);
		map.addKeyListener(new MapKeyListener());
	}

	protected void setTimeSliderValue(int sliderValue) {
		timeSliderValue = sliderValue;
	}

	/**
	 * Adds the waypoint only once; until this is called the overlay painter draws nothing.
	 */
	public void unitHistory(){
		if(historyWaypoint == null) {
			historyWaypoint = new HistoryWaypoint();
			mapKit.getMainMap().add(historyWaypoint);
		}

	}

	public boolean setStartDate(Date sDate) {
		startDate = sDate;
		// Filtering applies only once both ends are set, so setting just one date keeps the full
		// history.
		filterDates = startDate != null && endDate != null;

		// Needs currentUnit set; returns false when five or fewer positions remain, e.g. a window
		// holding 5 entries gives false and 6 gives true, and positionSet is replaced either way.
		positionSet = filterPositions(currentUnit.history.positions);
		if(this.positionSet.length <=5) {
			return false;
		}else {
			return true;
		}

	}

	public boolean setEndDate(Date eDate) {
		endDate = eDate;
		filterDates = startDate != null && endDate != null;

		positionSet = filterPositions(currentUnit.history.positions);
		if(this.positionSet.length <=5) {
			return false;
		}else {
			return true;
		}
	}

	/**
	 * Provides an overlay painter used to highlight the current GPS unit.
	 */
	private final class MapOverlayPainter extends WaypointPainter {
		protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
			if(historyWaypoint != null) {
				int current_zoom = map.getZoom();
				Rectangle viewport = map.getViewportBounds();

				if(currentUnit == null || currentUnit.history == null || currentUnit.history.positions == null) {
					return;
				}

				// Falls back to the unfiltered history when no date has been set yet.
				if(positionSet == null) {
					positionSet = currentUnit.history.positions;
				}

				String[] positions = positionSet;

				filteredLength = positions.length;
				if(filteredLength<1) {
					return;
				}

				// Clamping means a slider value of 10 over 4 entries shows index 3.
				GpsPosition position = GpsPosition.parseInfoDaemonVariable(positions[Math.min(timeSliderValue, positions.length-1)]);

				GeoPosition pos = new GeoPosition(position.lat, position.lon);
				Point2D gp_pt = map.getTileFactory().geoToPixel(pos, current_zoom);

				JComponent component = historyWaypoint;

				// Compute width of component based on the uncertainty radius in the history.
				// Determine how far we're getting on the map from one meter for this latitude
				double degrees_longitude_per_meter = 9.009009e-06;
				// Draw our map overlay with a fixed size of at least 256x256 pixels.

				double uncertainty_factor = degrees_longitude_per_meter * Math.max(position.uncertainty, 1.0);
				uncertainty_factor = Math.min(uncertainty_factor, 5);
				// For latitudes above 10 the offset point is taken on the other side; only the
				// absolute pixel distance is used later, so this changes direction, not size.
				if(position.lat > 10) uncertainty_factor = -uncertainty_factor;
				GeoPosition uncertainty_pos = new GeoPosition(position.lat + uncertainty_factor, position.lon);
				Point2D uncertainty_point = map.getTileFactory().geoToPixel(uncertainty_pos, current_zoom);
				// Pixel distance covered by the uncertainty around the point
				int uncertainty_distance = Math.abs((int)uncertainty_point.getY() - (int)gp_pt.getY());
				// The box never shrinks below 256 pixels square so the label fits; e.g. a 40-pixel
				// disc still gets a 256x256 component with the disc in its centre.
				int component_width = Math.max(256, uncertainty_distance);
				int component_height = component_width;
				
				// Compute correct position to keep the GPS coordinate centered on the map
				int x = (int)gp_pt.getX()-viewport.x - component_width / 2;
				int y = (int)gp_pt.getY()-viewport.y - component_height / 2;;

				historyWaypoint.setPosition(position);
				historyWaypoint.setUncertainty(uncertainty_distance);

				// Update component location. Request new layout if required
				Rectangle r = component.getBounds();
				// Bounds are set on every paint, but layout is only revalidated when the size
				// changes, not when the unit merely moves.
				component.setBounds(x, y, component_width, component_height);
				if (r.width != component_width || r.height != component_height) 
				{
					component.revalidate();
				}
			}
		}
	}

	/**
	 * Keeps entries whose lockTime lies strictly between the two dates in milliseconds, so a fix
	 * exactly at either date is dropped; relies on filterDates being true only when both dates are
	 * non-null.
	 */
	public String[] filterPositions(String[] fullSet) {
		if(filterDates) {
			ArrayList<String> positionSet = new ArrayList<String>();
			for(int i = 0; i < fullSet.length; i++) {
				GpsPosition position = GpsPosition.parseInfoDaemonVariable(fullSet[i]);
				if(position.lockTime > startDate.getTime() && position.lockTime < endDate.getTime() ) {
					positionSet.add(fullSet[i]);
				}
			}

			filteredLength = positionSet.size();
			String[] arr = new String[positionSet.size()];
			arr = positionSet.toArray(arr);
			return arr;
		}else {
			return fullSet;
		}
	}


	/**
	 * Swing component placed by the overlay painter; it draws relative to its own centre, which
	 * the painter aligns with the GPS point.
	 */
	public static class HistoryWaypoint extends JComponent {

		private static final long serialVersionUID = 1L;

		int uncertainty;
		GpsPosition position;

		public HistoryWaypoint() {
			// With the map's null layout these 64x64 sizes are superseded by the setBounds call in
			// the painter.
			setMinimumSize(new Dimension(64, 64));
			setPreferredSize(new Dimension(64, 64));
			setMaximumSize(new Dimension(64, 64));
		}

		public void setPosition(GpsPosition pos) {
			position = pos;
		}

		public void setUncertainty(int uncertainty) {
			this.uncertainty = uncertainty;
		}

		@Override
		protected void paintComponent(Graphics gr) {
			Graphics2D g = (Graphics2D) gr;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int w = getWidth();
			int h = getHeight();
			// Formats lock time as date, 12-hour time and AM/PM; assumes setPosition was called
			// before the first paint.
			String date = String.format("%tF %tl:%tM %Tp", position.lockTime, position.lockTime, position.lockTime, position.lockTime);
			FontMetrics fm = g.getFontMetrics();
			int sw = fm.stringWidth(date);
			int sh = fm.getHeight();
			g.setColor(new Color(0,0,255,96));
			// Disc whose diameter is the uncertainty in pixels, centred in the component.
			g.fillArc((w - uncertainty)/2, (h - uncertainty)/2, uncertainty, uncertainty, 0, 360);
			int width = sw + 8;
			int height = sh + 4;
			int x_offset = (w - width)/2;
			// Puts the arrow tip at the vertical centre: for h=256 and text height 16, height is
			// 20, y_offset 128-20-20=88, and the tip sits at 88+20+20=128.
			int y_offset = h/2 - height - ARROW_HEIGHT;
			RoundRectangle2D.Double rect = new RoundRectangle2D.Double(x_offset, y_offset, width, height, 10, 10);
			Polygon arrow = new Polygon();
			arrow.addPoint(x_offset + width/2 - ARROW_WIDTH/2, y_offset + height);
			arrow.addPoint(x_offset + width/2 + ARROW_WIDTH/2, y_offset + height);
			arrow.addPoint(x_offset + width/2, y_offset + height + ARROW_HEIGHT);
			// Box and arrow are merged into one area so fill and outline have no seam between
			// them.
			Area area = new Area(rect);
			area.add(new Area(arrow));
			g.setColor(Color.blue);
			g.fill(area);
			g.setColor(Color.black);
			g.draw(area);
			g.setColor(Color.white);
			// Baseline sits 3 pixels below the box top plus the font ascent, inside the 4-pixel
			// vertical padding.
			g.drawString(date, (w - sw + 4)/2, y_offset + 3 + fm.getAscent());
		}
	}

}
