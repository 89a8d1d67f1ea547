package com.seltanex.smartzone;
import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.JobsiteNode;
import com.seltanex.commandcenter.JobsiteStructureBuilder;
import com.seltanex.commandcenter.PartnerFeedComponent;
import com.seltanex.commandcenter.PartnerFeedProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.PowerUnitArrowBoard;
import com.seltanex.commandcenter.PowerUnitCamera;
import com.seltanex.commandcenter.PowerUnitMessageBoard;
import com.seltanex.commandcenter.PowerUnitRadarSpeedTrailer;
import com.seltanex.commandcenter.PowerUnitSolarCommSensor;
import com.seltanex.commandcenter.TrafficServiceComponent;
import com.seltanex.commandcenter.TrafficServiceProvider;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightComponent;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightManagementPanel;
import com.seltanex.solarnet.PartnerFeedInstancePayload;
import com.seltanex.streetmatch.OpenStreetMapHelper;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab {
	
	private static boolean debug = false;
    
    private HashMap<String,PowerUnit> allUnitsBySolarnetId = new HashMap<>();
    private HashMap<String,PowerUnit> allUnitsByFriendlyId = new HashMap<>();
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
    private Map<String,List<SourceMapData>> sourcesProvidedBySensorName = new HashMap<>();
    private Map<String,String> sensorsBySolarnetId = new HashMap<>();

    private boolean haveUnits;
    private boolean haveSensors;
    private boolean haveJobsites;
    
    private long fullSourceReloadTime = -1;
    
    /**
     * 64 is only the starting capacity; the list grows as needed.
     */
    ArrayList<Object> selectedEntries = new ArrayList<Object>(64);

    private final Map<String, JobsiteNode> allJobsites = new LinkedHashMap<String, JobsiteNode>();
    private final Object collectionProcessingLock= new Object();
    private boolean pageIsActiveTab = false;
    private SpeedHighlightManagementPanel speedHighlightManagementPanel;
    private MapMouseListener mouse_listener = new MapMouseListener();

	private JComponent trafficServiceInstanceContainer;

	private JComponent partnerFeedInstanceContainer;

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
    	
    	// A task is registered before any map changes, and its id goes to processJobsites at the
    	// end of this method.
    	long taskId = taskTracker.addTask();
        haveJobsites = true;
        // The insertion order is the root first, then the children sorted by name. For example,
        // children "B" and "A" end up as root, A, B. Children are keyed by name, so a child
        // sharing another's name replaces it.
        allJobsites.put(structure.getRoot().id, structure.getRoot());
        Map<String,JobsiteNode> children = new TreeMap<String,JobsiteNode>();
        for(JobsiteNode node : structure.getRoot().children) {
            children.put(node.name, node);
        }
        allJobsites.putAll(children);

        initializeVisibleJobsites();
        
        checkForOrgChange();
        
        // The unit maps are emptied and refilled under the lock so other holders of the lock never
        // see a half-built set. The selection is dropped because it may refer to units that are no
        // longer present.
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
            
            Stream.concat(Stream.of(structure.getRoot()), structure.getRoot().children.stream()).forEach(jsn-> {
            	 for(PowerUnit entry : jsn.powerUnitsBySolarnetId.values()) {
                     if(entry.hasSmartZoneMapComponent()) {
                     	// Units without a map component are skipped. Hosted cameras go only into
                     	// attachedCameras, and other hosted units appear in no lookup map.
                     	if(entry instanceof PowerUnitCamera && entry.getHost() != null) {
                     		attachedCameras.put(entry.getUnitName(), (PowerUnitCamera)entry);
                     	}
                         if(entry.getHost() == null) {
                             allUnitsBySolarnetId.put(entry.solarnetID, entry);
                             allUnitsByFriendlyId.put(entry.unitData.id, entry);
                             // Each top-level unit lands in at most one type map, keyed by unit
                             // name. If a name repeats across nodes, the last one seen wins.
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
        
        // The highlight panel is used here without a null check, so it must exist before a
        // structure arrives.
        speedHighlightManagementPanel.unitsWereReceived();
        
        // When the tab is hidden, the camera polling timer is started later by activeTab.
        if(pageIsActiveTab) {
        	startCameraPollingTimer();
        }
        
        haveUnits = true;
        
        // Unlike the unit maps, the source and sensor maps are not cleared first, so ids seen
        // again are replaced and entries from an earlier structure stay. Each node's sources are
        // registered before its sensors, so a sensor can only claim a source from its own node, an
        // earlier node, or an earlier load.
        Stream.concat(Stream.of(structure.getRoot()), structure.getRoot().children.stream()).forEach(jsn-> {
        	   for(MsgItsDataSources.ItsSource s : jsn.itsSources.values()) {
                   SourceMapData smd = new SourceMapData(s);
                   sourcesByCompositeId.put(s.getQualifiedSourceId(), smd);
               }
               
               for(MsgItsDataSources.ItsSensor sensor : jsn.itsSensors.values()) {
               	sensorsBySolarnetId.put(sensor.id, sensor.name);
               	// Every sensor gets a list even if it provides nothing, so a lookup by name never
               	// returns null. Sensors with the same name share one list.
               	List<SourceMapData> sourcesProvided = sourcesProvidedBySensorName.get(sensor.name);
               	if(sourcesProvided == null) {
               		sourcesProvided = new ArrayList<>();
               		sourcesProvidedBySensorName.put(sensor.name, sourcesProvided);
               	}
               	
               	if(sensor.sourcesProvided != null) {
               		for(MsgItsDataSources.ItsSource source : sensor.sourcesProvided) {
               			SourceMapData smd = sourcesByCompositeId.get(source.getQualifiedSourceId());
               			if(smd != null) {
               				// A source belongs to the first sensor that claims it. Any later claim
               				// is logged and ignored, and that sensor's list does not get the
               				// source.
               				if(smd.getHostSensor() == null) {
               					sourcesProvided.add(smd);
               					smd.setHostSensor(sensor);
               					// A source with no displayable position takes the host sensor's
               					// position, but only when the sensor's own position is
               					// displayable. The change is made on the source object itself.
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
        
        processJobsites(taskId);
        
        repositionComponents();
    }

    /**
     * Tracks outstanding tasks by id, and all access to the set is under its own lock.
     */
    private class ActiveTaskTracker {

    	HashSet<Long> currentTasks = new HashSet<Long>();
    	
    	public long addTask() {
    		        		
    		long taskId; 
    		
    		synchronized(currentTasks) {
    			// The id is the nanoTime at registration.
    			taskId = System.nanoTime();
    			currentTasks.add(taskId);
    		}
    		
    		return taskId;
    	}
    	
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
    
        

    public void sensorHistory(MsgSensorHistory msg)
    {
     // Only the first value is used, truncated to int, so 42.7 becomes 42. An empty history gives
     // null.
     Integer value = msg.values.length > 0 ? (int) msg.values[0] : null;
     if(MsgItsDataSources.ItsSource.isTrafficServiceReadingType(msg.readingType)) {
    	 TrafficServiceProvider tsp = trafficSensorComponentsById.get(msg.sensorID);
    	 if(tsp != null) {
    		 // The timestamp is taken only when there is a value, so an empty history sends null
    		 // for both.
    		 Long readingTimestamp = (value != null) ? msg.dates[0] : null;
    		 tsp.setNewReadingValue(readingTimestamp, value);
    	 }
     }
     else {
    	 String compositeId = MsgItsDataSources.ItsSource.makeQualifiedSourceId(msg.sensorID, msg.readingType, msg.lane);
         SourceMapData smd = sourcesByCompositeId.get(compositeId);
         if(smd != null && smd.getMapComponentProvider() != null) {
             // The value is captured here, and the component update runs on the Swing event
             // thread.
             SwingUtilities.invokeLater( () -> {
                 smd.getMapComponentProvider().setReadingValue(value);
                 smd.getMapComponentProvider().refresh();
                 // Sources of reading type 0 also make the host unit's speed highlight recompute
                 // its aggregate.
                 if(smd.getSource().readingType == 0 && speedHighlightManagementPanel!=null && speedHighlightManagementPanel.getHighlightsByUnitId().get(smd.getHostUnit().solarnetID) != null){
                     ((SpeedHighlightComponent)speedHighlightManagementPanel.getHighlightsByUnitId().get(smd.getHostUnit().solarnetID)).calculateAggregateValue();
                 }
             });             
         }
     }

    }
  
    /**
     * Only visible units that can serve as a speed limit reference are returned, sorted by
     * friendly id.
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
    
	public void partnerFeedMessage(MsgPartnerFeed msg) {
		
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
				// Refresh data arriving alongside a result status aborts the handler before any
				// instance list is processed.
				throw new RuntimeException("got unexpected refresh data");
			}			
		}		
		// A full instance list replaces the current one. invokeLater runs tasks in order, so
		// processJobsites runs only after every component queued here has been added.
		if(msg.instances != null) {
			clearPartnerFeedInstances();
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

	public void trafficServiceMessage(MsgTrafficServiceSensor msg) {
		
		if(msg.resultStatus != null) {
			if(msg.updates != null && msg.updates.length > 0) {
				for(TrafficServiceSensorPayload tssp : msg.updates) {
					TrafficServiceProvider tsp = trafficSensorComponentsById.get(tssp.id);
					if(tsp != null) {
						tsp.setSavePointData(tssp);
					}
				}
				
				// A message carrying updates returns here, so any instances, service payload or
				// provider map in the same message are ignored. The same applies to deletes.
				requestSourceUpdate();
				
				Map<String, String> sensorNamesById = new HashMap<>();
				for(TrafficServiceSensorPayload tsp : msg.updates) {
					// The label is the sensor name, a space and the reading type's units.
					sensorNamesById.put(tsp.id, tsp.sensorName + " " + MsgItsDataSources.ItsSource.getUnits(tsp.readingType.intValue()));
				}

				CommandCenter.getCommandCenter().scenarioPage.sensorNamesPossiblyChanged(sensorNamesById);
				
				return;
			}
			if(msg.deletes != null && msg.deletes.length > 0) {
				requestSourceUpdate();
				return;
			}
		}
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
						// Once the provider is registered, any runners waiting for this id are
						// checked.
						checkPendingTrafficServiceRunners(tsc.getId());
					}
				});
			}
		}
		// Components queued in this same message are not in the container yet, because they are
		// added later on the event thread.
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
		if(msg.providerMap != null) {
			for(int i = 0; i < trafficServiceInstanceContainer.getComponentCount(); i++) {
				Component c = trafficServiceInstanceContainer.getComponent(i);
				if(c instanceof TrafficServiceComponent) {
					TrafficServiceComponent tsci = (TrafficServiceComponent)c;
					tsci.setProviderList(msg.providerMap);    					
				}
			}
			revalidate();
		}
	}
	
	
	public void scenarios(MsgScenarioList msg) {
		Log.info("SmartZoneMapPage", "Got scenario message");
		// The dynamic tracking instances are cleared even when the message brings no alerts.
		clearDynamicTrackingInstances();
		// Alerts are keyed by name, two spaces and instance id, so they come out sorted by name.
		// An alert repeating both values replaces the earlier one.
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
					// Components are built in one event and inserted in the next. They go in
					// before the first existing PartnerFeedComponent in sorted order, or are
					// appended if there is none. processJobsites runs in a third event after that.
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
        // Leaving the tab stops both timers and ends a polyline capture so it does not continue
        // unseen.
        cancelMouseCapture();
    }
    
    public void selectUnit(SmartZoneSensorMapComponent sensor){
        // Selecting an entry twice adds it only once.
        if(!selectedEntries.contains(sensor)){
            selectedEntries.add(sensor);
        }
        // While a selection is in progress, button updates are skipped until the caller finishes.
        if(!selectionInProgress){
            setStateOfButtonsWhichRequireUnitsSelected(); 
        }
    }
    
    public void selectUnit(PowerUnit unit){
        if(speedHighlightManagementPanel != null && speedHighlightManagementPanel.getHighlightsByUnitId().get(unit.solarnetID) != null){
            ((SpeedHighlightComponent)speedHighlightManagementPanel.getHighlightsByUnitId().get(unit.solarnetID)).setSelected(true);
        }
        if(!selectedEntries.contains(unit)){
            selectedEntries.add(unit);
        }
        
        // CommandCenter.selectedUnits is replaced by a new list that holds only the PowerUnit
        // entries; sensor components are left out.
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
    
   public void foundStreetForCluster(GeoClusters.GeoCluster gc, OpenStreetMapHelper.OsmRoad foundRoad) {
        // Setting the road, the completion flag and applyResult under the cluster's lock lets
        // other threads that lock it see all three together.
        synchronized(gc) {
            gc.foundRoad = foundRoad;
            gc.streetMapLookupComplete = true;
            gc.applyResult();
        }
    }

    private boolean streetMatchingComplete = false;
    
    public void streetMatchingComplete() {
        streetMatchingComplete = true;
        repositionComponents();
    }

    public boolean selectionInProgress;
    
    public boolean isMouseCapturing() {
        return mouse_listener.getCaptureMode() > 0;
    }

    public void cancelMouseCapture() {
        // Only capture mode 1, the polyline, is cancelled. Any other positive mode stays active.
        if (mouse_listener.getCaptureMode() == 1) {
            mouse_listener.cancelCapturePolyline(mouse_listener.polylineListener);
        }
    }
}
