package com.seltanex.smartzone;
import com.seltanex.commandcenter.AbstractMapComponent;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.JobsiteNode;
import com.seltanex.commandcenter.PartnerFeedComponent;
import com.seltanex.commandcenter.PartnerFeedDynamicTrackingProvider;
import com.seltanex.commandcenter.PartnerFeedIncidentProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.TrafficServiceComponent;
import com.seltanex.graphutil.GrahamScan;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightComponent;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightManagementPanel;
import com.seltanex.streetmatch.OpenStreetMapHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.Waypoint;
import org.jxmapviewer.viewer.WaypointPainter;

public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab
{
    private Set<PowerUnit> visibleUnits = new HashSet<PowerUnit>();
    private Map<String, SmartZoneSensorMapComponent> visibleSensors = new HashMap<String, SmartZoneSensorMapComponent>();
    private final Map<String, JobsiteNode> visibleJobsites = new HashMap<String, JobsiteNode>();
    /**
     * Keyed by jobsite id; holds the positions whose hull forms the jobsite's highlighted area.
     */
    private final Map<String, Set<GeoPosition>> jobsiteLocations = new HashMap<String, Set<GeoPosition>>();
    /**
     * Guards visibleJobsites and jobsiteLocations while the jobsite areas are painted.
     */
    private final Object collectionProcessingLock = new Object();

    
    public  JXMapKit   mapKit;

    private JToggleButton  highlightJobsitesToggleButton;
    
    private SpeedHighlightManagementPanel speedHighlightManagementPanel;
    
    private MapMouseListener mouse_listener = new MapMouseListener();

    /**
     * Screen position used as the end of the polyline preview while capturing.
     */
    private Point currentMousePosition = null;

    /**
     * A clicked screen point waiting to be converted and added to the polyline on the next paint.
     */
    private Point newPointForPolyline = null;

    private JComponent trafficServiceInstanceContainer;
    private JComponent    partnerFeedInstanceContainer;

    private Rectangle selectionRectangle;
    private Rectangle zoomRectangle;
    
    /**
     * Lays out the Swing components of units, sensors, traffic services and partner feeds over the
     * map, then draws routes, highlights and the rectangles on the map graphics.
     */
    private final class MapOverlayPainter extends WaypointPainter<Waypoint>
    {
        /**
         * Fills use alpha 32 and outlines alpha 192, so the rectangle interior stays see-through
         * while its border is clearly visible.
         */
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
                // Units that report a host are not positioned here; only units with a map
                // component and no host are.
                if ( component != null && unit.getHost() == null )
                {
                    Point2D   gp_pt = map.getTileFactory().geoToPixel( unit.geoPosition, current_zoom );
                    Dimension size  = component.getPreferredSize();
                    int       component_width = size.width;
                    int       component_height = size.height;
                    // geoToPixel returns world pixel coordinates at this zoom; subtracting the
                    // viewport origin gives coordinates inside the visible map.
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
                        // Without an explicit offset, the component is anchored at its bottom
                        // centre. For example, a 40x30 component at screen point (100, 200) gets
                        // bounds (80, 170).
                        x -= component_width / 2;
                        y -= component_height;
                    }
                    
                    Rectangle r = component.getBounds();
                    component.setBounds( x, y, component_width, component_height );
                    // Only a size change triggers repaint here; a pure move relies on the map's
                    // own repaint of its children.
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
                    // The route is traced only when the provider exists and asks for its polyline;
                    // the component below is placed independently of that.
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
                        
                        // dx/dy point from the end point back along the route, so the arrow wings
                        // below are laid out behind the tip.
                        double dx = lastPoint.getX() - thisPoint.getX();
                        double dy = lastPoint.getY() - thisPoint.getY();
                        double l  = Math.hypot( dx, dy );

                        double arrowLength = 12.0;

                        // When the last segment is shorter than the 12 px arrow, walk back from
                        // the second-to-last point until some earlier point is at least 12 px from
                        // the end or index 0 is reached. This gives the arrowhead a direction that
                        // does not jitter on tiny final segments. It assumes the route has at
                        // least two points, because lastPoint is only set from the second point
                        // on.
                        for ( int i = tsc.getRoutePolyLine().size() - 3; i >= 0 && l < arrowLength; i-- )
                        {
                            Point2D p = map.getTileFactory().geoToPixel( tsc.getRoutePolyLine().get( i ), current_zoom );
                            p.setLocation( p.getX() - viewport.x, p.getY() - viewport.y );
                            dx = p.getX() - thisPoint.getX();
                            dy = p.getY() - thisPoint.getY();
                            l  = Math.hypot( dx, dy );
                        }

                        // On a route shorter than 12 px in total, the arrow shrinks to that
                        // length, truncated to whole pixels; for example, l = 7.6 gives
                        // arrowLength 7.
                        if ( arrowLength > l )
                            arrowLength = (int)l;
                        
                        // Each wing ends arrowLength back along the route and arrowWidth to either
                        // side; (dy, -dx)/l is the unit perpendicular. With length 12 the
                        // half-width is 8.4.
                        double arrowWidth = arrowLength * 0.7;
                        // Add lines for arrow at destination.
                        path.moveTo( thisPoint.getX() + arrowLength * dx / l + arrowWidth * dy / l, thisPoint.getY() + arrowLength * dy / l - arrowWidth * dx / l );
                        path.lineTo( thisPoint.getX(), thisPoint.getY() );
                        path.lineTo( thisPoint.getX() + arrowLength * dx / l - arrowWidth * dy / l, thisPoint.getY() + arrowLength * dy / l + arrowWidth * dx / l );
                        
                        g.setColor( tsc.getHighlightColor() );
                        BasicStroke stroke = new BasicStroke( 4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );

                        // Drawing and filling the stroked outline as an Area gives a solid 4 px
                        // band with round caps and joins, including at the arrow tip.
                        Area a = new Area( stroke.createStrokedShape( path ) );
                        g.draw( a );
                        g.fill( a );
                    }
                    
                    
                    // And the component if there is one
                    if ( tsc.getNominalPosition() != null )
                    {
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
                        // This continue is the last step of the loop, so it only skips the
                        // repaint.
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
                    	// The component is placed only when the provider is selected or asks to
                    	// show its unit and a nominal position exists. Roads are traced under the
                    	// same selection rule even without a position.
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
	                    
                    	if ( pfc.getPartnerFeedProvider().isSelected() || pfc.getPartnerFeedProvider().shouldShowUnit() )
                        {
                            Collection<OpenStreetMapHelper.PolylineMatchingResult> matchingRoads = null;
                            
                            if ( pfc.getPartnerFeedProvider() instanceof PartnerFeedIncidentProvider )
                                matchingRoads = ((PartnerFeedIncidentProvider.SmartZoneMapComponent) pfc.getSmartZoneMapComponent()).getMatchingRoads();
                            else if ( pfc.getPartnerFeedProvider() instanceof PartnerFeedDynamicTrackingProvider )
                                matchingRoads = ((PartnerFeedDynamicTrackingProvider.SmartZoneMapComponent) pfc.getSmartZoneMapComponent()).getMatchingRoads();
                            
	                        // The roads come from whichever of the two provider types is in use;
	                        // each matched polyline gets its own blue trace and end arrow.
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
            
            // Jobsite areas are painted before speed highlights, so highlights draw over them.
            if ( highlightJobsitesToggleButton.isSelected() )
            {
            	paintJobsitesHighlighted( g, map );
            }
            
            if ( speedHighlightManagementPanel.isMasterEnable() )
            {
            	Map<String, SpeedHighlightComponent> rotc =  speedHighlightManagementPanel.getHighlightsByUnitId();	            	
	                
            	for (  Map.Entry<String, SpeedHighlightComponent> e : rotc.entrySet() ) 
	            {
	                SpeedHighlightComponent comp = e.getValue();
	                if ( comp.isEnableHighlight() )
	                {
	                    // Routes are skipped when empty or when no colour is set, so the path
	                    // always has a starting point.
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
	                        
	                        // Speed highlight arrows are drawn only for the selected highlight,
	                        // which also uses a thinner 5 px stroke instead of 8 px.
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
	                        // The wider stroke for unselected highlights makes them read as a
	                        // background band.
	                        BasicStroke stroke = new BasicStroke( comp.isSelected() ? 5 : 8, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
	
	                        Area a = new Area( stroke.createStrokedShape( path ) );
	                        g.draw( a );
	                        g.fill( a );
	                    }
	                }
	            }
            }

            // Selection and zoom rectangles are painted after every route and highlight so they
            // stay on top; both are already in screen coordinates.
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
                if ( newPointForPolyline != null )
                {
                    // newPointForPolyline holds screen coordinates. Adding the viewport origin
                    // turns it into world pixels, which pixelToGeo expects at the current zoom.
                    // The point is changed in place and then cleared, so each click is added to
                    // the polyline exactly once.
                    newPointForPolyline.setLocation( newPointForPolyline.getX() + viewport.x, newPointForPolyline.getY() + viewport.y );
                    GeoPosition p = mapKit.getMainMap().getTileFactory().pixelToGeo( newPointForPolyline, current_zoom );
                    mouse_listener.addToPolyline( p );
                    newPointForPolyline = null;
                }

                // The preview is drawn only once at least one point is captured and the mouse
                // position is known.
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

                    // The preview arrow uses a fixed 12 px length and 8 px half-width, pointing at
                    // the mouse from the last captured point.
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
     * Fills the convex hull of each sub-organisation jobsite's positions and labels it at their
     * average screen point.
     */
    private void paintJobsitesHighlighted( Graphics2D g, JXMapViewer map )
    {
        int current_zoom = map.getZoom();
        Rectangle viewport = map.getViewportBounds();
    	// The same lock covers both visibleJobsites and jobsiteLocations, so a jobsite and its
    	// positions are read as a consistent pair.
    	synchronized (collectionProcessingLock) {
            for (JobsiteNode j : visibleJobsites.values())
            {
                // Only sub-organisation jobsites get a highlighted area.
                if ( !j.isSubOrg )
                    continue;
                
                List<Point2D> unitPoints = new ArrayList<Point2D>();
                int xCenter = 0;
                int yCenter = 0;
                

                // Every visible sub-organisation jobsite is expected to have an entry in
                // jobsiteLocations under its id.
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
                
                // The label centre is the integer average of the screen points, truncated; for
                // example, x values 10 and 21 give 15.
                xCenter = xCenter / unitPoints.size();
                yCenter = yCenter / unitPoints.size();
                
            	Point2D[] unitPointsArray = unitPoints.toArray(new Point2D[0]);	
    		        		
            	GrahamScan gs = new GrahamScan(unitPointsArray);

                // The hull never has more vertices than input points, so arrays sized to the point
                // count are large enough; i ends as the hull's vertex count.
                int[] xpoints = new int[unitPoints.size()];
                int[] ypoints = new int[unitPoints.size()];
                
                int i = 0;
                for (Point2D p : gs.hull()) {
                    xpoints[i] = (int)p.getX();
                    ypoints[i] = (int)p.getY();
                    i++;
                }

                Polygon p = new Polygon(xpoints, ypoints, i);
                // Half-transparent red keeps units and roads under the area visible.
                g.setColor(new Color(1f, 0f, 0f, 0.5f));
                g.fillPolygon(p);
                
                Rectangle2D labelRect = g.getFontMetrics().getStringBounds( j.name, g );
                
                // The label box is 4 px wider than the text on each side and is centred on the
                // average point.
                double width = labelRect.getWidth() + 8;
                double height = labelRect.getHeight() + 8;
                
                g.setColor( Color.BLACK );
                g.fillRect( xCenter - (int)width / 2, yCenter - (int)height / 2, (int)width, (int)height );
                                
                g.setColor( Color.WHITE );
                // Bring down by verticalposition because drawing chars start at bottom left of string
                g.drawString( j.name, xCenter - (int)labelRect .getWidth() / 2, yCenter + (int)labelRect .getHeight() / 2);
            }
    	}
    }
}
