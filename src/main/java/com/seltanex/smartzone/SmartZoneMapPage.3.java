package com.seltanex.smartzone;

import com.google.gson.Gson;
import com.seltanex.commandcenter.AbstractMapComponent;
import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.MapTilerFactory;
import com.seltanex.commandcenter.PartnerFeedComponent;
import com.seltanex.commandcenter.PartnerFeedProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.TrafficServiceComponent;
import com.seltanex.commandcenter.TrafficServiceProvider;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.MsgSpeedHighlightData;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightManagementPanel;
import com.seltanex.solarnet.PartnerFeedInstancePayload;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.GsonFactory;
import com.seltanex.util.Utilities;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.GeoPosition;

/**
 * The SmartZone map page: the map with its units, sensors and jobsites, and the
 * panels for managing traffic service sensors, partner feeds and speed highlights.
 */

public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab {

	private static boolean debug = false;
	private String currentOrganizationId;
	private HashMap<String, PowerUnit> allUnitsByFriendlyId = new HashMap<>();
	private Map<String, TrafficServiceProvider> trafficSensorComponentsById = new HashMap<>();
	private Map<String, PartnerFeedProvider> partnerFeedComponentsById = new HashMap<>();
	/**
	 * Its components share partnerFeedInstanceContainer with those in partnerFeedComponentsById.
	 */
	private Map<String, PartnerFeedProvider> dynamicTrackingComponentsById = new HashMap<>();
	private boolean streetMapQueryStarted;
	private Map<String,Point> powerUnitHints = new HashMap<>();
	private Map<String,Point> sensorViewHints = new HashMap<>();
	/**
	 * Holds both PowerUnit and SmartZoneSensorMapComponent entries.
	 */
	ArrayList<Object> selectedEntries = new ArrayList<>(64);
	private final Object collectionProcessingLock = new Object();

	// The main map
	public JXMapKit mapKit;
	// This is what manages the tiles
	DefaultTileFactory mapTileFactory = new MapTilerFactory( MapTilerFactory.streetInfo );
    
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

    private MapMouseListener mouse_listener = new MapMouseListener();

// =========================================================================    

    
    private final class MapKeyListener implements KeyListener {
		@Override
		public void keyPressed(KeyEvent ev) {
		
		}

		@Override
		public void keyReleased(KeyEvent ev) {
			char c = ev.getKeyChar();
			
			JXMapViewer map = SmartZoneMapPage.this.mapKit.getMainMap();
		
			// '=' shares a key with '+', so it zooms in without needing Shift.
			if( '+' == c
			||  '=' == c) {
				// '+' zoom in
				if(map.getZoom() > 1) {
					// In this map a smaller zoom number is closer in, so '+' lowers it; the check
					// keeps it at 1 or more.
					map.setZoom( map.getZoom() - 1 );
				}
			}
			if( '-' == c ) {
				// '-' zooms out, and never past 18.
				if(map.getZoom() < 18) {
					map.setZoom( map.getZoom() + 1 );
				}
			}			
		}

		@Override
		public void keyTyped(KeyEvent ev) {
		
		}		
	}
    
     
    private GeoClusters geoClusters = new GeoClusters();
    
    
// =========================================================================
    
    
    public void removeTrafficServiceComponent(TrafficServiceComponent tsc){
		TrafficServiceProvider tsp = trafficSensorComponentsById.remove(tsc.getId());
		if (tsp!=null && tsp.getSmartZoneMapComponent()!=null) {
			mapKit.getMainMap().remove(tsp.getSmartZoneMapComponent());
		}

		// A delete is sent only for a component that has a provider. Either way it leaves the
		// panel, and a failed send is only logged.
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
    
	public void setSelectedTrafficServiceComponent(TrafficServiceComponent tsc ){
		for(int i = 0 ; i < trafficServiceInstanceContainer.getComponentCount();i++){
			Component c  = trafficServiceInstanceContainer.getComponent(i);
			if(c instanceof TrafficServiceComponent){
				TrafficServiceComponent tsci = (TrafficServiceComponent)c;
				// Selection toggles: clicking the selected component deselects it, and every other
				// component is always deselected.
				tsci.setSelected(tsci == tsc && !tsc.isSelected());
			}
		}
		trafficServiceInstanceContainer.revalidate();
		repaint();
	}
	
    /**
     * Runs on the event thread; the map uses no layout manager, so the added component only gets a
     * place once repositionComponents runs.
     */
    public void trafficServiceSensorPositionChanged(AbstractMapComponent mapComponent) {
    	SwingUtilities.invokeLater(() -> {
			mapKit.getMainMap().add(mapComponent);
			repositionComponents();
		});
	}
    
	public void mouseCapturePolyline(int numPoints, PolylineListener polylineListener) {
		mouse_listener.capturePolyline(numPoints, polylineListener);
	}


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

	public void checkTrafficServiceUnsavedChanges() {
		SwingUtilities.invokeLater(() -> {
			boolean changeStatus = false;
			for(int i = 0 ; i < trafficServiceInstanceContainer.getComponentCount();i++){
				Component c  = trafficServiceInstanceContainer.getComponent(i);
				if(c instanceof TrafficServiceComponent){
					TrafficServiceComponent tsci = (TrafficServiceComponent)c;
					// Stops at the first provider with unsaved changes. The save button is enabled
					// only if one exists.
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
	
    private void clearPartnerFeedInstances() {
    	SwingUtilities.invokeLater(() -> {
    		int i = 0;
    		// The index only advances when nothing was removed, because a removal shifts the next
    		// component into slot i. Only components registered in partnerFeedComponentsById are
    		// removed; dynamic tracking entries share this container and stay.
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
    
    private void clearDynamicTrackingInstances() {
    	SwingUtilities.invokeLater(() -> {
    		int i = 0;
    		// Same walk as clearPartnerFeedInstances, but it removes only components registered in
    		// dynamicTrackingComponentsById.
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

    private void clearTrafficServiceInstances() {
    	// The id map is cleared at once. Removal from the panel waits for the event thread, so the
    	// map and the panel can disagree until then.
    	synchronized (trafficSensorComponentsById) {
    		trafficSensorComponentsById.clear();
    	}
    	SwingUtilities.invokeLater(() -> {
    		int i = 0;
    		// Every TrafficServiceComponent is removed, whether or not it was in the id map.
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

	private void checkForOrgChange() {
		// A null current id counts as a change, so the first call always loads the organization's
		// settings.
		if(currentOrganizationId == null || !currentOrganizationId.equals(CommandCenter.currentSolarNetOrganizationID)) {
			Log.info("SmartZoneMapPage", "\n\n\nORG CHANGE " + currentOrganizationId + " to " + CommandCenter.currentSolarNetOrganizationID + 
					"   "+ CommandCenter.currentSolarNetOrganizationName + "\n\n\n");
			currentOrganizationId=CommandCenter.currentSolarNetOrganizationID;
			processOrgChange(currentOrganizationId);
		}
	}

	private void processOrgChange(String currentOrganizationId) {
		speedHighlightManagementPanel.organizationChange(currentOrganizationId);
		// Speed highlight data is stored per organization. With none stored, null is passed on to
		// the panel.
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
    	Timer layoutTimer = null;
    	GeoPosition lastPosition = null;
    	
    	@Override
    	public void propertyChange(final PropertyChangeEvent evt) {
    		GeoPosition newPosition = (GeoPosition)evt.getNewValue();
    		// Events repeating the last center are ignored so they don't restart the timer.
    		if( newPosition.equals(lastPosition) )
    			return;
    		
    		lastPosition = newPosition;
    		
    		// A single-shot 500 ms timer is created on first use and restarted by every new
    		// center. Repositioning runs only once the center has stayed put for 500 ms, not once
    		// per drag step.
    		if(layoutTimer == null){
    			layoutTimer = new Timer(500,new ActionListener(){
    				@Override
    				public void actionPerformed(ActionEvent arg0) {
    					layoutTimer.stop();
    					// Swing timers fire on the event thread; the lock keeps this repositioning
    					// from overlapping other work that holds collectionProcessingLock.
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
	private JComponent trafficServiceInstanceContainer;
	private JComponent partnerFeedInstanceContainer;
    
    private void createMap(){
		mapKit = new JXMapKit();
		add(mapKit, BorderLayout.CENTER);

		mapKit.setDefaultProvider(JXMapKit.DefaultProviders.OpenStreetMaps);
		// Set after the default provider so this factory, not the provider's, is the one in use.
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
			// The map's own wheel handlers are removed so mouse_listener is the only one reacting
			// to the wheel.
			map.removeMouseWheelListener(l);
		}

		// With no layout manager, child components stay where repositionComponents puts them.
		map.setLayout(null);
		map.setOverlayPainter( new MapOverlayPainter() );
		map.addMouseListener(mouse_listener);
		map.addMouseMotionListener(mouse_listener);
		map.addMouseWheelListener(mouse_listener);
		map.addKeyListener( new MapKeyListener() );
    }

    @Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if (source == mapInBrowserButton) {
			List<GpsPosition> positions = new ArrayList<GpsPosition>();
		
			// selectedEntries mixes PowerUnit and SmartZoneSensorMapComponent; other types are
			// skipped.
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
					// The first two fields of the old info format are latitude and longitude. Each
					// position opens its own browser page.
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
			// Turning the option off resets the street map query flag and clears the clusters, so
			// turning it on again starts over.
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
			// Jobsites are selected before they are processed, and the map is recentered on the
			// result.
			selectJobsites();
			processJobsites();
			recenterMap();
		} else if (source == zoomInButton) {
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
				// Saving the emptied maps makes the reset persist before the components are placed
				// again.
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
			MsgTrafficServiceSensor sl = new MsgTrafficServiceSensor();
			List<TrafficServiceSensorPayload> updates = new ArrayList<>();
			// Every traffic service component is sent, changed or not. A failed send is only
			// logged and nothing else is updated.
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
			for(Component c : partnerFeedInstanceContainer.getComponents()){
				if(c instanceof PartnerFeedComponent){
					PartnerFeedComponent pfc = (PartnerFeedComponent) c;
					PartnerFeedInstancePayload payload = pfc.toMessage();
					// Partner feed components that produce no payload are left out of the update.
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

	private JComponent createTrafficServicePanel() {
		JPanel bar = new JPanel();
		bar.setLayout( new BoxLayout(bar, BoxLayout.PAGE_AXIS) );
		bar.setBorder( BorderFactory.createLineBorder(Color.BLACK,1) );

		AbstractButton currentButton = null;
		// The large maximum width lets the buttons stretch across the panel in the BoxLayout.
		int maxWidth = 1000;
		int maxHeight = 50;
		
		currentButton = addTrafficServiceInstanceButton= new JButton(TR.get("Add Traffic Service Sensor"));
		bar.add(currentButton);
		currentButton.addActionListener(this);
		currentButton.setAlignmentX(Box.CENTER_ALIGNMENT);
		currentButton.setMaximumSize( new Dimension(maxWidth,maxHeight) );
		// Both buttons start enabled; checkTrafficServiceUnsavedChanges sets the save button's
		// state later.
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
		// Rows never scroll sideways, so they have to fit the panel's width; the wheel moves 16
		// pixels per step.
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.getVerticalScrollBar().setUnitIncrement(16);
		bar.add(sp);

		return bar;
	}

}
