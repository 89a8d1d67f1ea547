/*
 * Draws a selected unit's position history on a JXMapViewer. Each position string gets one
 * HistoryWaypoint child component, filtered by an optional start and end date and shaded by age.
 * selectUnit rebuilds the waypoint list when the unit changes. On each repaint the overlay painter
 * parses every position, hides points outside the date range, and sets bounds, colour and z-order
 * for the rest. The shared state is historyWaypoints, currentUnit and the two dates. The painter
 * acts only when the waypoint count equals the position count, because waypoints and position
 * strings are matched by index.
 */
package com.seltanex.commandcenter;

import com.seltanex.util.GpsPosition;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JComponent;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.WaypointPainter;

public class UnitFullPositionHistoryMapKit
extends UnitPositionHistoryMapKit
{

	// Two specified dates for controlling which points are displayed
	private Date startDate;
	/**
	 * The end date covers its whole day: a point still counts while its lockTime is at most
	 * endDate plus DAY_IN_MS minus 1 ms.
	 */
	private Date endDate;

	/**
	 * 86,400,000 ms; this fits in int arithmetic before it is widened to long.
	 */
	private static final long DAY_IN_MS = 1000 * 60 * 60 * 24;

	// The dimensions of the waypoint image
	protected static final int ELLIPSE_HEIGHT = 16;
	/**
	 * Size of the circular marker that HistoryWaypoint.paintComponent draws above its centre.
	 */
	protected static final int ELLIPSE_WIDTH = 16;
	
	/**
	 * Shared with HistoryWaypoint: every point is blue at alpha 200, and only the green channel
	 * changes.
	 */
	private static final int RED = 0;
	private static final int BLUE = 255;
	private static final int OPACITY = 200;
	
	/**
	 * Index i holds the waypoint for currentUnit.history.positions[i].
	 */
	ArrayList<HistoryWaypoint> historyWaypoints = new ArrayList<>();

	public UnitFullPositionHistoryMapKit()
	{
		super();
		
		JXMapViewer map = mapKit.getMainMap();
		
		// A null layout lets the setBounds calls in doPaint place each waypoint directly in map
		// pixel coordinates.
		map.setLayout(null);
		map.setOverlayPainter(new MapOverlayPainter());
		
		MapMouseListener mouse_listener = new MapMouseListener();
		map.addMouseListener(mouse_listener);
		map.addMouseMotionListener(mouse_listener);
		map.addMouseWheelListener(mouse_listener);
		map.addKeyListener(new MapKeyListener());
	}
	
	@Override
	protected void selectUnit(UnitPositionHistoryDialogUnit selectedItem)
	{
		currentUnit = selectedItem;

		// Old waypoints are hidden and dropped from the list, but they stay children of the map
		// component.
		if (!historyWaypoints.isEmpty())
		{
			for (HistoryWaypoint hPoint : historyWaypoints)
			{

				hPoint.setVisible(false);
			}

			historyWaypoints.clear();
		}

		if (currentUnit != null
		&&  currentUnit.history != null
		&&  currentUnit.history.positions != null
		&&  currentUnit.history.positions.length > 0) {
			// Only the number of positions is used here. Each new waypoint gets its position,
			// colour and bounds later, in doPaint.
			for (String pos : currentUnit.history.positions)
			{

				if (historyWaypoints != null)
				{
					HistoryWaypoint historyWaypoint = new HistoryWaypoint();
					historyWaypoints.add(historyWaypoint);
				}
			}

			for (int i = 0; i < historyWaypoints.size(); i++)
			{

				mapKit.getMainMap().add(historyWaypoints.get(i));
			}
		}


	}

	/**
	 * Adds one more waypoint to the list and the map. doPaint lays waypoints out only while the
	 * list size equals the number of history positions.
	 */
	public void unitHistory()
	{
		if (historyWaypoints != null)
		{
			HistoryWaypoint historyWaypoint = new HistoryWaypoint();
			historyWaypoints.add(historyWaypoint);

			mapKit.getMainMap().add(historyWaypoint);
		}
	}

	public void setStartDate(Date sDate)
	{
		startDate = sDate;
	}

	public void setEndDate(Date eDate)
	{
		endDate = eDate;
	}

	private final class MapOverlayPainter extends WaypointPainter
	{

		private final int GREEN = 255;
		/**
		 * Green units per millisecond of visible time span. It is recomputed each paint and keeps
		 * its old value when the span is zero.
		 */
		private double greenPercentage = 0;

		protected void doPaint(Graphics2D g, JXMapViewer map, int width,int height)
		{

			if (historyWaypoints != null)
			{

				final int current_zoom = map.getZoom();
				final Rectangle viewport = map.getViewportBounds();

				if (currentUnit != null
				&& currentUnit.history != null
				&& currentUnit.history.positions != null
				&& currentUnit.history.positions.length > 0
				&& historyWaypoints.size() == currentUnit.history.positions.length)
				{
					String[] positions = currentUnit.history.positions;
					// This call also sets greenPercentage as a side effect, so it must run before
					// the loop that uses it.
					long gradientDividen = getGreedPercentPerVisiblePoints(positions);
					
					// Time elapsed since the first visible point; used to grade the green component
					long counter = -1; 
					// A counter of -1 means no visible point has been met yet. The first visible
					// point sets it to 0.
					for (int i = 0; i < historyWaypoints.size(); i++)
					{
						GpsPosition position = GpsPosition.parseInfoDaemonVariable(positions[i]);
						GpsPosition prevPosition = new GpsPosition();
						if(  i > 0 )
						{
							prevPosition = GpsPosition.parseInfoDaemonVariable(positions[i - 1]);
						}
						// A point is hidden if it comes before startDate or after the last
						// millisecond of endDate's day. With endDate at 0 ms, lockTimes up to
						// 86,399,999 stay visible.
						if (startDate != null && position.lockTime < startDate.getTime() ||
						    endDate != null && position.lockTime > endDate.getTime() + DAY_IN_MS - 1)
						{

							if (historyWaypoints.size() > i)
							{
								HistoryWaypoint hWp = historyWaypoints.get(i);
								hWp.setVisible(false);

							}
						}
						else
						{
							if (counter == -1)
							{
								counter = 0;
							} 
							else
							{
								// Adds the time gap to the previous position string, whether or
								// not that string was itself visible.
								counter = counter + (position.lockTime - prevPosition.lockTime);
							}
							
							final GeoPosition pos = new GeoPosition(position.lat, position.lon);
							final Point2D gp_pt = map.getTileFactory().geoToPixel(pos, current_zoom);
							
							if (historyWaypoints.size() > i
							&&  historyWaypoints.size() > 0
							&&  historyWaypoints.size() == positions.length)
							{
								HistoryWaypoint hWp = historyWaypoints.get(i);
								JComponent component = hWp; 

								// Converts uncertainty in metres to degrees at about 111,000 m per
								// degree. The value is at least 1 m and capped at 5 degrees, so 50
								// m gives about 4.5e-4 degrees.
								final double degrees_longitude_per_meter = 9.009009e-6;
								double uncertainty_factor = degrees_longitude_per_meter * Math.max(position.uncertainty, 1);
								uncertainty_factor = Math.min(uncertainty_factor, 5);
								// Above latitude 10 the offset point is placed south of the
								// position instead of north.
								if (position.lat > 10) uncertainty_factor = -uncertainty_factor;
								final GeoPosition uncertainty_pos = new GeoPosition(position.lat + uncertainty_factor, position.lon);
								final Point2D uncertainty_point = map.getTileFactory().geoToPixel(uncertainty_pos, current_zoom);
								// This pixel distance is the diameter of the translucent
								// uncertainty disc that the waypoint paints.
								final int uncertainty_distance = Math.abs((int)uncertainty_point.getY() - (int)gp_pt.getY());

								// The component is square, at least 256 px wide, and grows when
								// the disc is larger.
								int comp_width = Math.max(256, uncertainty_distance);
								final int component_width = comp_width;
								final int component_height = comp_width;

								// Convert from coordinates to screen pixels
								final int x = (int) gp_pt.getX() - viewport.x - component_width / 2;
								// Subtracting the viewport origin and half the side centres the
								// component on the point in viewport coordinates.
								final int y = (int) gp_pt.getY() - viewport.y - component_height / 2;
								
								// Set the color for each point
								// we have 255 greenPercentage between min and max
								// divide that into 255 parts and grade the greenPercentage depending
								// on how old the point in the series is.
								int green = (int) ((greenPercentage * (gradientDividen - counter)));
								// green = greenPercentage × (span − counter), so the first visible
								// point gets 255 and the last gets 0. With a 1000 ms span the rate
								// is 0.255 per ms, and a point 400 ms in gets 153.
								if( historyWaypoints.size() > i 
								&&	historyWaypoints.size() != 0)
								{
									hWp.setPosition(position);
									hWp.setUncertainty(uncertainty_distance);
									// A green value outside 0–255 leaves the waypoint's previous
									// colour unchanged.
									if( green >= 0 && green <= 255)
									{
										hWp.setColor(new Color(RED, green, BLUE, OPACITY));
									}

									if( historyWaypoints.size() > i 
									&& 	historyWaypoints.size() > 0
									&&	historyWaypoints.size() == positions.length)
									{
										if( hWp != null && hWp.position != null)
										{
											// Later points (larger i) get a smaller z-order index,
											// and Swing paints those above the older ones.
											map.setComponentZOrder(hWp, historyWaypoints.size() - i);
										}
									}
						            hWp.setVisible(true);
								}
							
								// The hWp is actually a JComponent
								final Rectangle r = component.getBounds();
								component.setBounds(x, y, component_width, component_height);
								if(r.width != component_width || r.height != component_height)
								{
									component.revalidate();
								}
							}
						}
					}
				}
			}
		}
		
		/**
		 * Scans forward for the first string whose lockTime is at or after startDate, and backward
		 * for the last string within endDate's day. It returns the span between them in ms, or 0
		 * when either lockTime is not positive or the order is reversed. A positive span also sets
		 * greenPercentage to 255 divided by the span.
		 */
		private long getGreedPercentPerVisiblePoints(String[] positions)
		{
			long gradientDividen = 0;
			int firstPointInRangeIndex = -1;
			int lastPointInRangeIndex = -1;
			long firstTimeInRange = 0;
			long lastTimeInRange = 0;
			// First find the position of the first point that is in 
			// our selected range.
			for (int i = 0; i < positions.length; i++)
			{
				GpsPosition position = GpsPosition.parseInfoDaemonVariable(positions[i]);

				if (startDate == null || position.lockTime >= startDate.getTime()) 
				{
					firstPointInRangeIndex = i;
					firstTimeInRange = position.lockTime;
					break;
				}
			}
			
			// Now find the position of the last point that is in 
			// our selected range.
			for(int j = positions.length - 1; j >= 0; j--)
			{
				GpsPosition position = GpsPosition.parseInfoDaemonVariable(positions[j]);

				if (endDate == null || position.lockTime <= endDate.getTime() + DAY_IN_MS - 1) 
				{
					lastPointInRangeIndex = j;
					lastTimeInRange = position.lockTime;
					break;
				}
			}
			
			// Check that we have some valid range.
			if (firstPointInRangeIndex != -1 && 
				lastPointInRangeIndex != -1 &&
				firstPointInRangeIndex <= lastPointInRangeIndex &&
				firstTimeInRange > 0 && 
				lastTimeInRange > 0 && 
				firstTimeInRange <= lastTimeInRange)
			{
				gradientDividen = lastTimeInRange - firstTimeInRange;
			}

			if (gradientDividen > 0)
			{
				greenPercentage = (double) GREEN / gradientDividen;
			}
			return gradientDividen;
		}
	}
	
	public static class HistoryWaypoint
	extends JComponent
	{
		private static final long serialVersionUID = 1L;
		
		// Color for points
		private static final int GREEN = 36;

		private Color pointColor;

		/**
		 * Diameter in pixels of the translucent disc centred in the component.
		 */
		int uncertainty;

		GpsPosition position;
		
		public HistoryWaypoint()
		{
			super();

			setMinimumSize(new Dimension(64, 64));
			setPreferredSize(new Dimension(64, 64));
			setMaximumSize(new Dimension(64, 64));

			// Default colour until doPaint sets a graded one. This GREEN of 36 is separate from
			// the painter's GREEN of 255.
			pointColor = new Color(RED, GREEN, BLUE, OPACITY);
		}

		public void setPosition(GpsPosition pos)
		{
			position = pos;
		}

		public void setColor(Color color)
		{
			pointColor = color;
		}

		public void setUncertainty(int uncertainty)
		{
			this.uncertainty = uncertainty;
		}

		@Override protected void paintComponent(Graphics gr)
		{
			Graphics2D g = (Graphics2D) gr;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int w = getWidth();
			int h = getHeight();
			
			
			g.setColor(new Color(0, 0, 255, 96));
			g.fillArc((w - uncertainty) / 2, (h - uncertainty) / 2, uncertainty, uncertainty, 0, 360);

			// TODO: Insure that the coordinates for the initial location match
			// the expected exactly
			int width = 8;
			int height = 4;
			int x_offset = (w - width) / 2;
			// For a 256 px component the marker circle spans x 124–140 and y 104–120, above the
			// centre at 128.
			int y_offset = h / 2 - height - ELLIPSE_HEIGHT - 4;

			// Draw the circle at the top of the waypoint
			Ellipse2D.Double circle = new Ellipse2D.Double(x_offset, y_offset, ELLIPSE_WIDTH, ELLIPSE_HEIGHT);

			// Build the final waypoint shape from the circle
			Area area = new Area();
			area.add(new Area(circle));

			g.setColor(pointColor);
			g.fill(area);

			g.setColor(Color.black);
			g.draw(area);

		}
		
		@Override
		public boolean isOptimizedDrawingEnabled()
		{
			// Returning false tells Swing this component's painting may overlap, so it skips the
			// optimized path for non-overlapping children.
			return false;
		}
	}
}
