package com.seltanex.smartzone;

import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.JobsiteNode;
import com.seltanex.commandcenter.PartnerFeedDynamicTrackingProvider;
import com.seltanex.commandcenter.PartnerFeedProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.PowerUnitCamera;
import com.seltanex.commandcenter.TrafficServiceProvider;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeedResponse;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.util.AugmentedRunnable;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.Waypoint;
import org.jxmapviewer.viewer.WaypointPainter;

public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab
    {
    /**
     * Index of units by solarnet id; a source's sensor id is looked up here to find its host unit.
     */
    private HashMap<String, PowerUnit> allUnitsBySolarnetId = new HashMap<>();

    private HashMap<String, PowerUnit> allUnitsByFriendlyId = new HashMap<>();
    
    private Set<PowerUnit> visibleUnits = new HashSet<>();

    private Map<String, TrafficServiceProvider> trafficSensorComponentsById = new HashMap<String, TrafficServiceProvider>();

    private Map<String, PartnerFeedProvider> dynamicTrackingComponentsById = new HashMap<>();

    private Map<String, SourceMapData> sourcesByCompositeId = new HashMap<>();
    private Map<String, List<SourceMapData>> sourcesProvidedBySensorName = new HashMap<>();
    /**
     * Maps a unit's solarnet id to the name of the sensor attached to it.
     */
    private Map<String, String> sensorsBySolarnetId = new HashMap<>();
    
    // A map of the sensors currently visible on the map.
    private Map<String, SmartZoneSensorMapComponent> visibleSensors = new HashMap<>();
    // A map of the sensors that aren't tied to a unit.
    private Map<String, SmartZoneSensorMapComponent> independentSensorViews = new HashMap<>();
        

    /**
     * A value of -1 means no full source reload is scheduled.
     */
    private long fullSourceReloadTime = -1;
    
    
    private final Map<String,Set<GeoPosition>> jobsiteLocations = new HashMap<>();
    
    /**
     * Both polling runners hold this lock while walking the shared collections.
     */
    private final Object collectionProcessingLock = new Object();

    /**
     * Rebuilds what each jobsite shows: its top-level units, its sensors and their readings, and
     * the positions used to frame the jobsite. A final pass attaches any other source whose host
     * unit became visible through any jobsite.
     */
    private void assignUnitsToJobsites(Collection<JobsiteNode> jobsites)
        {
        for(JobsiteNode js : jobsites)
            {
            Set<GeoPosition> locations = new HashSet<>();
            // Replaces any earlier location set for the same jobsite id, so repeated calls do not
            // accumulate stale positions.
            jobsiteLocations.put(js.id, locations);
            
            for(PowerUnit unit : js.powerUnitsBySolarnetId.values())
                {
                // Units that have a host are not drawn separately; the camera poller reaches them
                // through their host's attached units.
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
                
                // Sensor names are matched against unit friendly ids, so a sensor named like a
                // unit pulls in that unit's attached sensor as well.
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
                        PowerUnit hostUnit = allUnitsBySolarnetId.get(smd.getSource().getSensorId());
                        
                        if(hostUnit != null)
                            {
                            smd.setHostUnit(hostUnit);
                                                
                            visibleUnits.add(hostUnit);
                            locations.add(hostUnit.geoPosition);
                            
                            // The reading label is the source name with every occurrence of the
                            // sensor name removed. For example, "RS12 Speed" on sensor "RS12"
                            // becomes " Speed", keeping the leading space.
                            String name = smd.getSource().name.replace(sensorName, "");
                            smd.getMapComponentProvider().setReadingName(name);
                            
                            // A next read time of 0 means no read is scheduled, and the poller
                            // skips it. Setting it to now makes the poller fetch it on the next
                            // one-second tick.
                            if (smd.getNextReadTime() == 0)
                                smd.setNextReadTime(System.currentTimeMillis());
                            
                            // A provider that throws UnsupportedOperationException just gets no
                            // sub-components on the host's map component.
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
                            // The label defaults to the sensor description. A non-empty
                            // description is replaced by the sensor name, and the reading name is
                            // trimmed the same way as for hosted sources.
                            String label = smd.getHostSensor().description;
                            
                            if(label != null && !"".equals(label))
                                {
                                String readingName = smd.getSource().name.replace(smd.getHostSensor().name, "");
                                label = smd.getHostSensor().name;
                                

                                    smd.getMapComponentProvider().setReadingName(readingName);
                                }
                            
                            // One component per sensor name. The first reading creates it and
                            // records its position, and later readings are only appended to it.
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
            if(hostUnit != null && visibleUnits.contains(hostUnit))
                {
                smd.setHostUnit(hostUnit);
                
                String name = "";
                
                // If the name cannot be derived, for example when there is no host sensor, the
                // error is logged and the reading name stays empty.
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

            
    private ScheduledFuture<?> cameraRefreshTimer = null;
    /**
     * Stopping first keeps at most one camera schedule active. The poll runs at once and then
     * every 60 seconds.
     */
    private synchronized void startCameraPollingTimer()
        {
        stopCameraPollingTimer();
        cameraRefreshTimer = Executors.newScheduledThreadPool(1).scheduleAtFixedRate(cameraPollingRunner, 0, 60, TimeUnit.SECONDS);
        }
    
    /**
     * Under the collection lock, this refreshes unhosted cameras among the visible units and
     * active cameras attached to any visible unit.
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
        
    private synchronized void stopCameraPollingTimer()
        {
        if (cameraRefreshTimer != null)
            {
            // Passing true interrupts a poll that is already running.
            cameraRefreshTimer.cancel(true);
            cameraRefreshTimer = null;
            }
        }

    private ScheduledFuture<?> sensorRefreshTimer = null;
    /**
     * Starts at 0, so partner feeds refresh on the first sensor tick.
     */
    private long nextPartnerFeedRefresh;
    private synchronized void startSensorPollingTimer()
        {
        stopSensorPollingTimer();
        // A one-second tick. Each source and traffic sensor has its own next read time, so most
        // ticks request nothing.
        sensorRefreshTimer = Executors.newScheduledThreadPool(1).scheduleAtFixedRate(sensorPollingRunner, 0, 1, TimeUnit.SECONDS);
        }
    
    private Runnable sensorPollingRunner = () ->
        {
        synchronized(collectionProcessingLock)
            {
            // First request all the SourceMapData and traffic sensor data we need.
            for(SourceMapData smd : sourcesByCompositeId.values())
                {
                if(smd.getNextReadTime() > 0 && smd.getNextReadTime() <= System.currentTimeMillis())
                    {
                    // The next read is pushed 300000 ms (5 minutes) ahead before the request is
                    // sent, so later ticks do not request it again while the response is pending.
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
                    // Every provider in this map must be a PartnerFeedDynamicTrackingProvider. The
                    // cast runs when the handler is created, before the message is sent.
                    private final PartnerFeedDynamicTrackingProvider dtp = (PartnerFeedDynamicTrackingProvider)pfp;
    
                    @Override
                    public void run(MsgResponse m)
                        {
                        // The response is expected to be a MsgPartnerFeedResponse, and its most
                        // recent history is handed to the provider.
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
    
   
    
    private Rectangle selectionRectangle;
    private Rectangle zoomRectangle;
    public boolean selectionInProgress;
        
              
    
    private synchronized void stopSensorPollingTimer()
        {
        if (sensorRefreshTimer != null)
            {
            sensorRefreshTimer.cancel(true);
            sensorRefreshTimer = null;
            }
        }

    /**
     * x holds latitude and y holds longitude. The bounds stay null until a displayable point is
     * added, so centerX, centerY, width and height need numPoints() > 0, or unboxing throws
     * NullPointerException.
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
         * Points that are not displayable are ignored entirely. Returns true only if some bound
         * moved. For example, (10,20) then (12,18) gives width 2, height 2 and center (11,19).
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
     * Only units with a position, a visible map component and a displayable position count. A null
     * argument yields an empty box.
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
     * Fills use alpha 32 and outlines use alpha 192, so rectangles stay translucent over the map.
     */
    private final class MapOverlayPainter extends WaypointPainter<Waypoint>
        {
        private static final boolean DEBUG_SHOW_MATCHING_STREET = false;
        private static final boolean DEBUG_SHOW_LABEL_GROUP_POLYLINE = false;
        private static final boolean DEBUG_SHOW_QUADTREE = false;
        private static final boolean DEBUG_SHOW_NORMAL_FROM_HIGHLIGHT_TO_UNIT = false;
        
        private final Color ZOOM_BACKGROUND = new Color(0,128,0,32);
        private final Color ZOOM_COLOR = new Color(0,128,0,192);
        
        private final Color SELECTION_BACKGROUND = new Color(0,0,255,32);
        private final Color SELECTION_COLOR = new Color(0,0,255,192);
        }

    private static String POSITION_HINT_PREFERENCE_KEY;
    }
