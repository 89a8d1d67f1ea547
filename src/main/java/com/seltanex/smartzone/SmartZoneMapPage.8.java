package com.seltanex.smartzone;
import com.seltanex.commandcenter.AbstractMapComponent;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.PartnerFeedProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.TrafficServiceProvider;
import com.seltanex.info.Log;
import com.seltanex.streetmatch.OpenStreetMapHelper;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import javax.swing.JPanel;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;

@SuppressWarnings("serial")
public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab
{
    private static boolean debug = false;
    private Set<PowerUnit> visibleUnits = new HashSet<>();
    private Map<String, TrafficServiceProvider> trafficSensorComponentsById = new HashMap<>();
    private Map<String, PartnerFeedProvider> partnerFeedComponentsById = new HashMap<>();
    private Map<String, PartnerFeedProvider> dynamicTrackingComponentsById = new HashMap<>();
    private Map<String, SmartZoneSensorMapComponent> visibleSensors = new HashMap<>();
    private boolean streetMapQueryStarted;
    public JXMapKit mapKit;

    private boolean streetMatchingComplete = false;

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

        public boolean hasOverlap(RenderedLabel rl, boolean onlyMatchSameMovementDir)
        {
            if (onlyMatchSameMovementDir == true)
            {
                // With the flag set, a label moving in another direction never counts as
                // overlapping, even if the boxes cross.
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
            // The spanning rectangle only grows; members are never removed.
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


    private List<RenderedLabel> renderedLabels = new ArrayList<>();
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
        private int MAX_LOOKUPS = 50;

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

            public GeoCluster()
            {
                // The random ID is the key under which this cluster is stored in geoClusters.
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


            public void addToCluster(RenderedLabel rl)
            {
                labelList.add(rl);
                totalLatitude += rl.getGeoPosition().getLatitude();
                totalLongitude += rl.getGeoPosition().getLongitude();
                // The nominal position is the running mean of the members. Example: (10.0, 20.0)
                // plus (10.00002, 20.00002) gives (10.00001, 20.00001). Because it moves as
                // members join, later labels are tested against the shifted centre.
                nominalGeoPosition = new GeoPosition(totalLatitude / labelList.size(), totalLongitude / labelList.size());
            }


            public void applyResult()
            {
               
            }
        }


        private Map<String, GeoCluster> geoClusters = new HashMap<>();
        private Map<String, GeoCluster> geoClusterBySolarnetId = new HashMap<>();        // used as a cache
        private Map<String, GeoCluster> geoClusterBySensorName = new HashMap<>();        // used as a cache


        public void clear()
        {
            // Only the cluster map is emptied; the two lookup caches keep their entries.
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


        public void add(RenderedLabel rl)
        {
            GeoCluster found = null;
            for (GeoCluster gc : geoClusters.values())
            {
                // Distance is measured in raw degrees, mixing latitude and longitude. A longitude
                // degree is shorter away from the equator, so the east-west reach in metres is
                // smaller there. The first cluster found within range wins, in HashMap order, not
                // the closest one.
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

            // A later label with the same solarnet ID or sensor name overwrites the cached
            // cluster.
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
            // Holds the cluster map's monitor while the pending clusters are collected.
            synchronized (geoClusters)
            {
                // At most 50 clusters are matched. With more than that, no lookup is started, and
                // matching is marked complete so nothing waits on it.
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
                    // The flag is set before the cluster is handed over, so a later call will not
                    // submit the same cluster again.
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
            // nominalGeoPosition, foundRoad and the lookup flags survive a reset. The next add()
            // still matches against the old centre, and that cluster's first new member restarts
            // the totals from zero.
            for (GeoCluster gc : geoClusters.values())
            {
                gc.labelList.clear();
                gc.totalLatitude = 0.0;
                gc.totalLongitude = 0.0;
            }
        }
    }


    private GeoClusters geoClusters = new GeoClusters();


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
            // Only active units with a displayable position are clustered.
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

                // Bounds must be recalculated for the current viewport before they are read below.
                SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, unit.getSmartZoneMapComponent(), contentComponent);

                // now get the content component's bounds again.
                Rectangle renderedLabelBounds = contentComponent.getBounds();
                Rectangle overallBounds = unit.getSmartZoneMapComponent().getBounds();
                // Child bounds are relative to the map component, so the parent's offset is added
                // to get panel coordinates. getBounds returns a copy, so the component itself is
                // not changed.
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

            // Entries without a visible child, a displayable position or an escape vector keep
            // their current arrow.
            if (SmartZoneMapDrawUtil.positionIsDisplayable(tsp.getNominalPosition()) == false) continue; // == label is off screen

            if (tsp.getEscapeVector() == null) continue;

            // get the arrow tip position, based on the escape vector and the
            // tsp nominal position

            Rectangle viewport = mapKit.getMainMap().getViewportBounds();

            // geoToPixel gives world pixels at this zoom; subtracting the viewport origin turns
            // them into panel coordinates.
            Point2D gp_pt = mapKit.getMainMap().getTileFactory().geoToPixel(tsp.getNominalPosition(), mapKit.getMainMap().getZoom());
            double x = gp_pt.getX() - viewport.x;
            double y = gp_pt.getY() - viewport.y;
            Point2D viewportPoint = new Point2D.Double(x, y);

            Dimension size = contentComponent.getPreferredSize();
            // The escape point is built in geo space and then projected, so the pixel direction
            // follows the map projection at the current zoom.
            GeoPosition preferredEscapeGeo = new GeoPosition(tsp.getNominalPosition().getLatitude() + tsp.getEscapeVector().getLatitude(), tsp.getNominalPosition().getLongitude() + tsp.getEscapeVector().getLongitude());
            Point2D preferredEscapePoint = mapKit.getMainMap().getTileFactory().geoToPixel(preferredEscapeGeo, mapKit.getMainMap().getZoom());

            preferredEscapePoint.setLocation(preferredEscapePoint.getX() - viewport.x, preferredEscapePoint.getY() - viewport.y);

            double dxEscape = preferredEscapePoint.getX() - x;
            double dyEscape = preferredEscapePoint.getY() - y;

            double lengthEscape = Math.hypot(dxEscape, dyEscape);

            // Distance from the box centre to its edge along the escape direction: the shorter of
            // the ray's hits on the vertical and horizontal sides. If dxEscape is 0 the first term
            // is infinite, so the height term wins. Example: a 100x40 box with a direction of
            // (3,4) gives 83.3 against 25, so 25 is used, and 45 once the gap is added.
            double standoffLength = (lengthEscape / Math.abs(dxEscape)) * size.width / 2.0;
            double standoffLength2 = (lengthEscape / Math.abs(dyEscape)) * size.height / 2.0;
            if (standoffLength2 < standoffLength)
                standoffLength = standoffLength2;

            standoffLength += 20;

            double xcomp = dxEscape / lengthEscape * standoffLength;
            double ycomp = dyEscape / lengthEscape * standoffLength;

            // The arrow tip is placed opposite the escape direction from the box centre, so the
            // label sits on the escape side of the target. Continuing the example: xcomp 27 and
            // ycomp 36 give an arrow at (23, -16).
            double xArrow = (-xcomp) + (size.width / 2);
            double yArrow = (-ycomp) + (size.height / 2);
            mapcomp.setArrowPosition((int) xArrow, (int) yArrow);
        } // end of adjusting trafficSensors' positions

        // introduce a combined list so we can process the PFPs and the dynamicTrackingPFPs in the same way.
        List<PartnerFeedProvider> allPfpList = new ArrayList<>();
        // Both maps hold PartnerFeedProvider, so one loop handles them and the order does not
        // matter.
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

            // Same standoff geometry as for traffic sensors above.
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

        // This pass runs after the per-type defaults, so labels in clusters that found a road get
        // their arrows overridden. Clusters without a road keep the defaults.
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
                // If a label has both a unit and a sensor, the sensor's component and name are
                // used.
                if (rl.sensor != null)
                {
                    mapcomp = rl.sensor.getSmartZoneMapComponent();
                    name = rl.sensor.getName();
                }

                if (mapcomp == null) continue;

                GeoPosition normalPoint = SmartZoneMapDrawUtil.toGeoPosition(OpenStreetMapHelper.normalPointOnPolyline(SmartZoneMapDrawUtil.toDtoGeoPosition(rl.getGeoPosition()), road.geoPoints));

                // The vertical fallback is used when no normal point on the road is found.
                double orientationDx = 0, orientationDy = 500.0e-6;  // if all else fails, set the orientation point vertically upward

                if (normalPoint != null)
                {
                    // Unit vector from the road's nearest point toward the label, in degrees
                    // (longitude, latitude).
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

                double limitx = size.width / 2 + 20;
                double limity = size.height / 2 + 20;
                double largestRadius = Math.hypot(limitx, limity);

                // Start from the half-diagonal of the padded box along the road-to-label
                // direction, then scale the point back onto that box's edge. If x is past its
                // limit, the direction is flatter than the diagonal, so after scaling y is inside
                // its limit; that is why a single else-if is enough. Example: a 100x30 label gives
                // limitx 70, limity 35 and radius about 78.3. Due east, (78.3, 0) is scaled to
                // (70, 0), so the arrow lands at (-20, 15).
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

                // x is negated and y is not because orientationDy is a latitude difference, which
                // grows upward, while screen y grows downward. Either way the arrow sits on the
                // road side, so the label is pushed away from the road.
                xArrow = (-xCenter) + (size.width / 2);
                yArrow = yCenter + (size.height / 2);

                Point2D gp_pt = mapKit.getMainMap().getTileFactory().geoToPixel(rl.getGeoPosition(), mapKit.getMainMap().getZoom());
                Rectangle viewport = mapKit.getMainMap().getViewportBounds();

                double x = gp_pt.getX() - viewport.x;
                double y = gp_pt.getY() - viewport.y;
                Point2D viewportPoint = new Point2D.Double(x, y);

                // The arrow must be set before recalculateBounds, so the bounds include the new
                // arrow position.
                mapcomp.setArrowPosition((int) xArrow, (int) yArrow);
                SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, mapcomp, contentComponent);

                contentComponent.repaint();
                mapcomp.repaint();
            } // end of looping thru each label in the cluster
        } // end of loop thru Gcs

        mapKit.getMainMap().repaint();
        // Any adjustment state from earlier is discarded once the labels are back at their
        // starting positions.
        adjustmentInfo = new AdjustmentInfo();
    } // setInitialPositions()


    /**
     * Represents a min-->max extent along 1D.
     */
    private class Extent implements Comparable<Extent>
    {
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
            // Orders by min, then by max. Two extents compare equal only when both ends match, so
            // the TreeSet keeps just one of them.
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


    private class Extents
    {
        /**
         * After each add the extents are sorted by min and none of them overlap.
         */
        NavigableSet<Extent> extents = new TreeSet<>();


        public NavigableSet<Extent> getNavigableSet()
        {
            return extents;
        }

        public void add(double min, double max)
        {
            add(new Extent(min, max));
        }


        public void add(Extent extent)
        {
            // A zero-width extent (min == max) is accepted; only a reversed one throws.
            if (extent.getMin() > extent.getMax()) throw new IllegalArgumentException("extent min > max " + extent.getMin() + " --> " + extent.getMax());

            // combine min and max with any overlapping extents

            boolean foundOverlappingExtent = false;
            // First pass: widen the first stored extent that touches the new one, in place.
            // Touching ends count as overlap because both tests use <= and >=.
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
                // Second pass: widening one extent can make it reach into its sorted neighbours,
                // so sweep the set once and fold each extent that starts at or before the running
                // extent's max into it. Example: with [0,2] and [5,7], adding [1,6] first widens
                // [0,2] to [0,6]; the sweep then meets [5,7], raises max to 7 and removes it,
                // leaving [0,7].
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

    public double degrees(double radians)
    {
        // Example: PI radians gives 180.0.
        return radians * 360.0 / 2.0 / Math.PI;
    }

    private AdjustmentInfo adjustmentInfo = new AdjustmentInfo();

    static int SLIDE_GAP;
    static int MOVE_GAP;
    public static int MOVE_X_POS;     // orient the label to the right of the target
    public static int MOVE_X_NEG;     // orient the label to the left of the target
    public static int MOVE_Y_POS;     // orient the label to below of the target
    public static int MOVE_Y_NEG;     // orient the label to above of the target
}
