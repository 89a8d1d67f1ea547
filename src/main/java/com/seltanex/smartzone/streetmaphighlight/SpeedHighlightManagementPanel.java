/*
 * Manages speed highlight color maps and per-unit highlight components in a scrolling Swing panel,
 * and saves their settings. organizationChange wipes all state. A data message plus the
 * sourcesWereReceived and unitsWereReceived calls each set a flag, and processStreetMapHighlights
 * only builds unit components once all three are set. Route setup work is queued as
 * InitializationAction objects and run one at a time; actionComplete starts the next one. Color
 * map components call back through StateChangeListener. handleUnsavedChangeStatus compares the
 * live components with the last saved snapshots to decide whether the save button is enabled.
 */
package com.seltanex.smartzone.streetmaphighlight;

import com.google.gson.GsonBuilder;
import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.HighlightColorComponent;
import com.seltanex.protocols.solarnetcontrol.MsgSpeedHighlightData;
import com.seltanex.protocols.solarnetcontrol.MsgSpeedHighlightData.SpeedHighlightColorMap;
import com.seltanex.protocols.solarnetcontrol.MsgSpeedHighlightData.SpeedHighlightColorMapEntry;
import com.seltanex.protocols.solarnetcontrol.MsgSpeedHighlightData.SpeedHighlightEntryData;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.smartzone.SourceMapData;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jxmapviewer.viewer.GeoPosition;

public class SpeedHighlightManagementPanel extends JPanel implements ActionListener, StateChangeListener
{
	private static String LOG_ID = "SpeedHighlightManagementPanel";

	/**
	 * Keyed by name and sorted by the TreeMap. After a rename, a key can differ from its
	 * component's identifier until stateChange rebuilds the map.
	 */
	Map<String, HighlightColorComponent> colorMapsByName = new TreeMap<>();
	/**
	 * Keyed by host unit solarnet ID. Entries stay here even after their component is taken out of
	 * the container, so hidden units keep their settings and are still saved.
	 */
	private Map<String, SpeedHighlightComponent> highlightsByUnitId = new TreeMap<>();
	/**
	 * Last received or saved entry per unit. processStreetMapHighlights applies it when it first
	 * creates that unit's component.
	 */
	private Map<String, SpeedHighlightEntryData> savedEntryBySolarnetId = new HashMap<>();
	/**
	 * Last saved color map snapshots, which handleUnsavedChangeStatus compares against.
	 */
	private Map<String, SpeedHighlightColorMap> savedColorMapsByName = new HashMap<>();
	
	
	private String currentOrganizationId;
	/**
	 * These three flags gate processStreetMapHighlights, and organizationChange resets them.
	 */
	private boolean haveDataMessage;
	private boolean haveSources;
	private boolean haveUnits;

	private JComponent speedHighlightManagementContainer;
	JCheckBox enableHighlights = new JCheckBox();
	JScrollPane speedHighlightManagementScrollPane;
	/**
	 * Shown only while highlights are disabled, to take the space of the hidden buttons and scroll
	 * pane.
	 */
	Component speedHighlightsDisabledFiller;

	private JButton autoPopulateHighlightsButton;
	private JButton commitHighlightChangesButton;
	private JButton addColorMapButton;
	
	private boolean masterEnable;

	public SmartZoneMapPage mapPage;

	/**
	 * One queued route setup job. bestTryAutoRoute takes priority over routeType. routeType 2 uses
	 * the start and end points, 1 uses auto setup, and any other value starts nothing.
	 */
	public static class InitializationAction
	{
		public boolean bestTryAutoRoute;
		public int routeType;
		public GeoPosition startpoint;
		public GeoPosition endPoint;
		public SpeedHighlightComponent highlightComponent;
	}
	
	/**
	 * FIFO queue. It and currentAction are only changed while holding this list's monitor.
	 */
	private List<InitializationAction> actionsToPerform = new ArrayList<InitializationAction>();
	private InitializationAction currentAction;
	
	/**
	 * A null action is ignored, so callers can pass a result that may be null straight in.
	 */
	private void addAction(InitializationAction action)
	{
		if(action != null)
		{
			synchronized(actionsToPerform)
			{
				actionsToPerform.add(action);
			}			
			performAction();
		}
	}
	
	/**
	 * Starts the head of the queue only when no action is running. For example, with three actions
	 * queued, the first call starts A and later calls do nothing until actionComplete clears it.
	 * When idle with an empty queue, the auto populate button is enabled again. The route call is
	 * made after the lock is released, so the queue is not held during route setup.
	 */
	private void performAction()
	{	
		InitializationAction actionToStart = null;
		
		synchronized (actionsToPerform)
		{
			if(currentAction == null && actionsToPerform.size() > 0)
			{
				currentAction = actionsToPerform.get(0);
				actionsToPerform.remove(0);
				actionToStart = currentAction;
			}
			else if(currentAction == null && actionsToPerform.size() < 1)
			{
				SwingUtilities.invokeLater(() ->
				{
					autoPopulateHighlightsButton.setEnabled(true);
				});
			}
		}
		if(actionToStart != null)
		{
			if(currentAction.bestTryAutoRoute)
				currentAction.highlightComponent.bestTryAutoRoute(this);
			else if(currentAction.routeType == 2)
				currentAction.highlightComponent.manualRouteSetup(currentAction.startpoint, currentAction.endPoint, this);
			else if(currentAction.routeType == 1)
				currentAction.highlightComponent.autoRouteSetup(this);
		}
	}
	
	/**
	 * Must be called once per started action; without it the queue never advances and the auto
	 * populate button stays disabled.
	 */
	public void actionComplete()
	{
		synchronized (actionsToPerform)
		{
			currentAction = null;
		}
		performAction();
	}
	
	/**
	 * Names come from the components' identifiers, not the map keys, so a renamed map shows its
	 * new name even before stateChange rekeys it.
	 */
	public Stream<String> getColorMapNames() 
	{
		return colorMapsByName.values().stream().map(hcc -> hcc.getColorMapIdentifier());
	}
	
	/**
	 * Returns a copy, so callers cannot change the panel's map. A "default" entry is added when
	 * none is present, for example after the default map was removed.
	 */
	public Map<String, HighlightColorComponent> getColorMaps() 
	{
		Map<String, HighlightColorComponent> result = new TreeMap<String, HighlightColorComponent>();
		for(Map.Entry<String, HighlightColorComponent> e : colorMapsByName.entrySet())
			result.put(e.getKey(), e.getValue());
		
		if(result.get("default") == null)
			result.put("default", HighlightColorComponent.getDefaultInstance());
		return result;
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, SpeedHighlightComponent> getHighlightsByUnitId()
	{
		return highlightsByUnitId;
	}
	
	/**
	 * newOrganizationId must not be null. Repeating the current organization does nothing; clear
	 * resets the ID so a repeat still rebuilds.
	 */
	public void organizationChange(String newOrganizationId)
	{
		if(!newOrganizationId.equals(currentOrganizationId))
		{
			currentOrganizationId = newOrganizationId;
			colorMapsByName.clear();
			highlightsByUnitId.clear();
			masterEnable = true;
			enableHighlights.setSelected(masterEnable);
			savedEntryBySolarnetId.clear();
			savedColorMapsByName.clear();
			haveDataMessage = false;
			haveSources = false;
			haveUnits = false;
			
			// The UI part runs on the event thread. It re-seeds the default map and its saved
			// snapshot, so the default does not count as unsaved. It then removes only color map
			// and unit components, keeping labels, buttons and separators.
			SwingUtilities.invokeLater(() ->
			{
				HighlightColorComponent defaultMap = HighlightColorComponent.getDefaultInstance(this);
				colorMapsByName.put("default", defaultMap);
				savedColorMapsByName.put(defaultMap.getColorMapIdentifier(), defaultMap.toMessageElement());
				Component[] comps = speedHighlightManagementContainer.getComponents();
				for(Component comp : comps)
				{
					if(comp instanceof HighlightColorComponent || comp instanceof SpeedHighlightComponent)
						speedHighlightManagementContainer.remove(comp);
				} 
				setSpeedHighlightComponentVisibility();
			});

		}
	}
	
	/**
	 * Runs on the calling thread and only touches the container; the maps and flags are kept.
	 */
	public void clear()
	{
		// The next organizationChange, even to the same organization, starts from scratch.
		currentOrganizationId = null;
		Component[] comps = speedHighlightManagementContainer.getComponents();
		for(Component comp : comps)
		{
			if(comp instanceof HighlightColorComponent || comp instanceof SpeedHighlightComponent)
				speedHighlightManagementContainer.remove(comp);
		} 
		revalidate();
		repaint();
	}

	
	public void sourcesWereReceived()
	{
		haveSources = true;
	}
	
	public void unitsWereReceived()
	{
		haveUnits = true;
	}

	/**
	 * The flag is set even for a null message. Entries are applied at once on the calling thread,
	 * while color maps are built later on the event thread.
	 */
	public void handleSpeedHighlightDataMessage(MsgSpeedHighlightData msg)
	{
		haveDataMessage = true;
		
		if(msg != null)
		{
			masterEnable = msg.masterEnable;
			enableHighlights.setSelected(masterEnable);
			
			if(msg.colorMaps != null)
				SwingUtilities.invokeLater(() ->
				{
					// A map with the same name as an existing one replaces it. Entries with no
					// color are stored with a null color.
					for (SpeedHighlightColorMap e1 : msg.colorMaps)
					{
						savedColorMapsByName.put(e1.name, e1);
						
						Map<Integer, Color> colorMap = new HashMap<Integer, Color>();
						for(SpeedHighlightColorMapEntry e2 : e1.entries)
						{
							int value = e2.value;
							Color color = null;
							if(e2.color != null)
								color = new Color(e2.color.red, e2.color.green, e2.color.blue);
							colorMap.put(value, color);
						}
						
						HighlightColorComponent hcc = new HighlightColorComponent(this);
						hcc.setColorMapIdentifier(e1.name);
						hcc.setColorMap(colorMap);
						colorMapsByName.put(hcc.getColorMapIdentifier(), hcc);
					}
					// Re-sorts the maps and reinserts their components in the container.
					stateChange(null);
				});
			

			if (msg.entries != null)
			{
				// Entries are recorded even for units with no component yet, so they apply when
				// processStreetMapHighlights creates one. Existing components are updated
				// directly.
				for (SpeedHighlightEntryData e : msg.entries)
				{
					savedEntryBySolarnetId.put(e.unitSolarnetId, e);

					SpeedHighlightComponent shc = highlightsByUnitId.get(e.unitSolarnetId);
					if (shc != null)
						shc.applyMessageToUnit(e);
				}
			}
		}
	}
	
	public boolean isMasterEnable() { return masterEnable; }

	/**
	 * Child order in the container is: title label, color maps, strut, add button, separators,
	 * strut, "Speed Sensors" label, then a trailing glue. The glue must stay last, because unit
	 * components are inserted at count minus one.
	 */
	public SpeedHighlightManagementPanel(SmartZoneMapPage mapPage)
	{
		this.mapPage = mapPage;
		
		int maxWidth = 1000;
		int maxHeight = 50;
		
		JLabel jl = null;
		AbstractButton button;		
		
		// we are vertical panel to hold highlight items.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		
		jl = new JLabel("Speed Highlight Manager");
		jl.setAlignmentX(0.5f);
		add(jl);
		
		GridBagLayout layout = new GridBagLayout();
		// Maximum height is pinned to the preferred height so BoxLayout does not stretch the row
		// vertically.
		JPanel controls = new JPanel()
		{
			@Override public Dimension getMaximumSize()
			{
				return new Dimension(Short.MAX_VALUE, super.getPreferredSize().height);
			}
		}; 
		controls.setLayout(layout);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.LINE_START;
		// Toggling the checkbox saves at once.
		enableHighlights.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				masterEnable = enableHighlights.isSelected();
				setSpeedHighlightComponentVisibility();
				saveChanges();
			}
		});
		controls.add(enableHighlights, c);
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.LINE_START;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;		
		jl = new JLabel("Enable Highlights");
		controls.add(jl, c);
		add(controls);
		
		speedHighlightsDisabledFiller = Box.createVerticalGlue();
		add(speedHighlightsDisabledFiller);
		
		button = autoPopulateHighlightsButton = new JButton(com.seltanex.gui.TR.get("Auto Populate Highlights"));
		add(button);
		button.addActionListener(this);
		button.setAlignmentX(0.5f);
		button.setMaximumSize(new Dimension(maxWidth, maxHeight));
		button.setEnabled(true);
		
		button = commitHighlightChangesButton = new JButton(com.seltanex.gui.TR.get("Save Highlight Changes"));
		add(button);
		button.addActionListener(this);
		button.setAlignmentX(0.5f);
		button.setMaximumSize(new Dimension(maxWidth, maxHeight));
		button.setEnabled(true);
		
		// Fixed 10 pixel height, with the maximum equal to the preferred size so BoxLayout does
		// not stretch it.
		add(new JSeparator(SwingConstants.HORIZONTAL)
		{
			@Override public Dimension getPreferredSize() 
			{
				Dimension d = super.getPreferredSize();
				d.height = 10;
				return d;
			}
			
			@Override public Dimension getMaximumSize()
			{
				return super.getPreferredSize();
			}
		});
		
		speedHighlightManagementContainer = new JPanel();
		speedHighlightManagementContainer.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 18));
		speedHighlightManagementContainer.setLayout(new BoxLayout(speedHighlightManagementContainer, BoxLayout.PAGE_AXIS));

		jl = new JLabel("Highlight Color Maps");
		jl.setAlignmentX(0.5f);
		speedHighlightManagementContainer.add(jl);
		// The field map is always empty in a new instance, so the default map is always added
		// here.
		if(colorMapsByName.size() < 1)
		{
			HighlightColorComponent defaultColorMap = HighlightColorComponent.getDefaultInstance(this); 
			colorMapsByName.put(defaultColorMap.getColorMapIdentifier(), defaultColorMap);
		}
		
		for(HighlightColorComponent cc : colorMapsByName.values())
			speedHighlightManagementContainer.add(cc);
		speedHighlightManagementContainer.add(Box.createVerticalStrut(5));
		button = addColorMapButton = new JButton(com.seltanex.gui.TR.get("Add Color Map"));	
		speedHighlightManagementContainer.add(button);
		button.addActionListener(this);
		button.setAlignmentX(0.5f);
		button.setMaximumSize(new Dimension(maxWidth, maxHeight));
		button.setEnabled(true);
		
		speedHighlightManagementContainer.add(new JSeparator(SwingConstants.HORIZONTAL)
		{
			@Override public Dimension getPreferredSize() 
			{
				Dimension d = super.getPreferredSize();
				d.height = 10;
				return d;
			}
			
			@Override public Dimension getMaximumSize()
			{
				return super.getPreferredSize();
			}
		});		
		
		speedHighlightManagementContainer.add(new JSeparator(SwingConstants.HORIZONTAL)
		{
			@Override public Dimension getPreferredSize() 
			{
				Dimension d = super.getPreferredSize();
				d.height = 10;
				return d;
			}
			
			@Override public Dimension getMaximumSize()
			{
				return super.getPreferredSize();
			}
		});	
		
		Component sep = Box.createVerticalStrut(10);
		speedHighlightManagementContainer.add(sep);
		
		jl = new JLabel("Speed Sensors");
		jl.setAlignmentX(0.5f);
		speedHighlightManagementContainer.add(jl);
		
		speedHighlightManagementContainer.add(Box.createVerticalGlue());	
		speedHighlightManagementScrollPane = new JScrollPane(speedHighlightManagementContainer);
		speedHighlightManagementScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(speedHighlightManagementScrollPane);
		
		setSpeedHighlightComponentVisibility();
	}
	
	/**
	 * Calls from other threads are re-posted to the event thread.
	 */
	private void setSpeedHighlightComponentVisibility()
	{
		
		if(!SwingUtilities.isEventDispatchThread())
			SwingUtilities.invokeLater(() -> setSpeedHighlightComponentVisibility());
		else
		{
			boolean enabled = enableHighlights.isSelected();
			autoPopulateHighlightsButton.setVisible(enabled);
			commitHighlightChangesButton.setVisible(enabled);
			speedHighlightManagementScrollPane.setVisible(enabled);
			speedHighlightsDisabledFiller.setVisible(!enabled);
			revalidate();
			repaint();
		}		
	}
	
	/**
	 * Does nothing until the data message, units and sources have all arrived. It re-lays the
	 * color maps, then shows one component per visible host unit that has a source with
	 * readingType 0. Several sources on one unit share a component: the first creates it and later
	 * ones go through addSource.
	 */
	public void processStreetMapHighlights()
	{
		
		if(haveDataMessage && haveUnits && haveSources)
		{		
		
			// A removed child shifts the next one into index i, so i only advances past kept
			// children. For example, with [label, map a, map b, strut, button]: a and b are
			// removed, the button ends at index 2, and the maps are reinserted at 2 and 3. If the
			// button is missing, insertPoint stays 0.
			int insertPoint = 0;
			int i = 0;
			while(i < speedHighlightManagementContainer.getComponentCount())
			{
				Component comp = speedHighlightManagementContainer.getComponent(i);
				if(comp instanceof HighlightColorComponent)
				{
					speedHighlightManagementContainer.remove(i);
					continue;
				}
				
				else if(comp == addColorMapButton)
				{
					insertPoint = i;
					break;
				}
				i++;
			}
			
			for(Map.Entry<String, HighlightColorComponent> e : colorMapsByName.entrySet())
				speedHighlightManagementContainer.add(e.getValue(), insertPoint++);
	
			// Every component starts unused. Those not matched below are taken out of the
			// container afterwards.
			for(SpeedHighlightComponent comp : highlightsByUnitId.values())
				comp.setInUse(false);
			
			for(Map.Entry<String, SourceMapData> e : mapPage.getSourcesByCompositeId().entrySet())
			{
				String compositeId = e.getKey();
				SourceMapData smd = e.getValue();
				
				if(smd.getSource().readingType == 0)
				{
					boolean isVisible = e.getValue().getHostUnit() != null
							&& mapPage.getVisibleUnits().contains(smd.getHostUnit());
					
					if(isVisible)
					{					
						SpeedHighlightComponent comp = highlightsByUnitId.get(smd.getHostUnit().solarnetID);
						
						if(comp == null)
						{
							
							// Inserting at count minus one keeps the new component before the
							// trailing glue.
							int elements = speedHighlightManagementContainer.getComponentCount();
							comp = new SpeedHighlightComponent(this, smd);
							highlightsByUnitId.put(smd.getHostUnit().solarnetID, comp);
					
							// we want it to be before the trailing glue component
							speedHighlightManagementContainer.add(comp, elements - 1);
							// Saved settings are applied and any resulting action is queued.
							// Otherwise, the new component's own state becomes its saved baseline,
							// so a fresh unit does not look unsaved.
							SpeedHighlightEntryData data = savedEntryBySolarnetId.get(smd.getHostUnit().solarnetID);
							if(data != null)
							{
								addAction(comp.applyMessageToUnit(data));
							}
							else
							{
								SpeedHighlightEntryData savedData = comp.toMessageEntryData();
								savedEntryBySolarnetId.put(comp.getSolarnetId(), savedData);
								comp.setSavedData(savedData);
							}
						}
						else
						{
							// A unit that was hidden earlier is put back before the trailing glue.
							if(comp.getParent() != speedHighlightManagementContainer)
								speedHighlightManagementContainer.add(comp, speedHighlightManagementContainer.getComponentCount() - 1);
							comp.addSource(smd);
						}
						
						comp.setInUse(true);
					}
				}
			}

			// Removes only from the container; the map entry and its settings remain.
			for(Component c : speedHighlightManagementContainer.getComponents())
			{
				if(c instanceof SpeedHighlightComponent)
				{
					SpeedHighlightComponent hc = (SpeedHighlightComponent)c;
					if(!hc.isInUse())
						speedHighlightManagementContainer.remove(hc);
				}
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		Object source = arg0.getSource();
		if(source == autoPopulateHighlightsButton)
		{
			// Disables the button and queues a best-try auto route for each enabled component that
			// is auto-routed with fewer than two route points, or that has route type 0.
			// performAction re-enables the button once the queue drains.
			SwingUtilities.invokeLater(() ->
			{
				autoPopulateHighlightsButton.setEnabled(false);
				for(Component c : speedHighlightManagementContainer.getComponents())
				{
					if(c instanceof SpeedHighlightComponent)
					{
						SpeedHighlightComponent hc = (SpeedHighlightComponent) c;

						// if the highlight is enabled and it is auto-routed without a route yet, or has route type 0
						if(hc.isEnableHighlight() &&
								(hc.getRouteSelectType() == 1 &&
								(hc.getRoute() == null || hc.getRoute().size() < 2)
							|| hc.getRouteSelectType() == 0))
						{
							InitializationAction ia = new InitializationAction();
							ia.bestTryAutoRoute = true;
							ia.highlightComponent = hc;
							addAction(ia);						
						}
					}
				} 
			});
		}
		else if(source == commitHighlightChangesButton)
			saveChanges();
		else if(source == addColorMapButton)
		{
			// Color map components are pulled out and reinserted at the add button's position. The
			// new map is keyed by "", so pressing again before it is renamed replaces the earlier
			// unnamed one.
			SwingUtilities.invokeLater(() ->
			{
				int insertPoint = 0;
				int i = 0;
				while(i < speedHighlightManagementContainer.getComponentCount())
				{
					Component c = speedHighlightManagementContainer.getComponent(i);
					if(c == addColorMapButton)
						insertPoint = i;
					
					if(c instanceof HighlightColorComponent)
					{
						speedHighlightManagementContainer.remove(c);
						continue;
					}
					i++;
				}
				colorMapsByName.put("", new HighlightColorComponent(this));
				for(HighlightColorComponent hcc : colorMapsByName.values())
					speedHighlightManagementContainer.add(hcc, insertPoint++);
				
				revalidate();
				repaint();
			});			
		}
	}
	
	/**
	 * Builds the message from every color map and every unit component, including hidden ones. It
	 * refreshes both saved snapshots, then stores pretty-printed JSON in preferences. The key uses
	 * CommandCenter's current organization ID, not currentOrganizationId.
	 */
	public void saveChanges()
	{
		MsgSpeedHighlightData msg = new MsgSpeedHighlightData();
		msg.masterEnable = masterEnable;
		
		List<SpeedHighlightColorMap> colorMapList = new ArrayList<SpeedHighlightColorMap>();
		for(HighlightColorComponent hcc : colorMapsByName.values())
		{
			SpeedHighlightColorMap shcm = hcc.toMessageElement();
			colorMapList.add(shcm);
			savedColorMapsByName.put(hcc.getColorMapIdentifier(), shcm);
		}
		msg.colorMaps = colorMapList.toArray(new SpeedHighlightColorMap[0]);
		
		List<SpeedHighlightEntryData> entryList = new ArrayList<SpeedHighlightEntryData>();
		for(HashMap.Entry<String, SpeedHighlightComponent> e : highlightsByUnitId.entrySet())
		{
			SpeedHighlightEntryData ed = e.getValue().toMessageEntryData();
			entryList.add(ed);
			savedEntryBySolarnetId.put(e.getValue().getSolarnetId(), ed);
			// Lets the component compare itself with the entry just saved.
			e.getValue().checkComponentForChange(ed);
		}
		msg.entries = entryList.toArray(new SpeedHighlightEntryData[0]);
		
		String messageJson = new GsonBuilder().setPrettyPrinting().create().toJson(msg);
		
		String prefKey = "SmartZone Map Highlight Speeds Data Message - "+CommandCenter.currentSolarNetOrganizationID;
		CommandCenter.preferences.put(prefKey, messageJson);
		
		handleUnsavedChangeStatus();
	}

	/**
	 * Rekeys colorMapsByName by each component's current identifier and reinserts the components
	 * in sorted order. It passes one rename on to the unit combo boxes, then recomputes unit
	 * colors and repaints the map. When several keys are out of date, only the last one found is
	 * passed on.
	 */
	@Override public void stateChange(Object o)
	{	
		SwingUtilities.invokeLater(() -> 
		{
			int insertPoint = 0;
			int i = 0;
			while(i < speedHighlightManagementContainer.getComponentCount())
			{
				Component c = speedHighlightManagementContainer.getComponent(i);
				if(c == addColorMapButton)
					insertPoint = i;
				
				if(c instanceof HighlightColorComponent)
				{
					speedHighlightManagementContainer.remove(c);
					continue;
				}
				i++;
			}
			
			TreeMap<String, HighlightColorComponent> sortedColorMap = new TreeMap<String, HighlightColorComponent>();		
			String oldName = null;
			String newName = null;
			for(Map.Entry<String, HighlightColorComponent> e : colorMapsByName.entrySet())
			{
				// For example, key "" with identifier "fast" gives oldName "" and newName "fast",
				// and unit combo boxes switch from "" to "fast".
				if(!e.getKey().equals(e.getValue().getColorMapIdentifier()))
				{
					oldName = e.getKey();
					newName = e.getValue().getColorMapIdentifier();
				}
				
				sortedColorMap.put(e.getValue().getColorMapIdentifier(), e.getValue());
			}
			
			colorMapsByName = sortedColorMap;
			for(HighlightColorComponent hcc : colorMapsByName.values())
				speedHighlightManagementContainer.add(hcc, insertPoint++);
			
			for(SpeedHighlightComponent shc : highlightsByUnitId.values())
			{
				if(newName != null)
					shc.resetColormapComboBox(oldName, newName);
				shc.determineHighlightColor();
			}
			
			revalidate();
			repaint();
			mapPage.mapKit.getMainMap().repaint();
		});	
		handleUnsavedChangeStatus();
	}

	/**
	 * Checks map keys, which lag behind identifiers until stateChange runs.
	 */
	@Override public boolean isNameChangeValid(String newValue)
	{
		return colorMapsByName.get(newValue) == null;
	}

	/**
	 * o is cast to HighlightColorComponent, so any other type throws ClassCastException. A null
	 * identifier is treated as "", matching the key used by the add button. Units that used the
	 * removed map fall back to "default".
	 */
	@Override public void remove(Object o)
	{
		HighlightColorComponent hcc = (HighlightColorComponent) o;
		
		for(Component comp : speedHighlightManagementContainer.getComponents())
		{
			if(hcc == comp)
				speedHighlightManagementContainer.remove(comp);
		}
		
		String removedName = hcc.getColorMapIdentifier();
		if(removedName == null)
			removedName = "";
			
		colorMapsByName.remove(removedName);
		
		for(SpeedHighlightComponent shc : highlightsByUnitId.values())
		{
			shc.resetColormapComboBox(removedName, "default");
			shc.determineHighlightColor();
		}
		
		revalidate();
		repaint();
		mapPage.mapKit.getMainMap().repaint();
		handleUnsavedChangeStatus();
	}
	
	/**
	 * A map differs when detectChanges flags it against the snapshot under its identifier. A saved
	 * name with no live map, for example after deleting or renaming "a" to "b", also counts as
	 * unsaved, as does any unit flagged unsaved. The result enables or disables the save button.
	 */
	public void handleUnsavedChangeStatus()
	{
		SwingUtilities.invokeLater(() ->
		{
			synchronized (this)
			{
				boolean uncommitedChanges = false;
				Set<String> savedColorMapNames = new HashSet<String>();
				savedColorMapNames.addAll(savedColorMapsByName.keySet());
				
				for(HighlightColorComponent hcc : colorMapsByName.values())
				{
					savedColorMapNames.remove(hcc.getColorMapIdentifier());
					
					if(hcc.detectChanges(savedColorMapsByName.get(hcc.getColorMapIdentifier())))
					{
						hcc.setUnsavedChangeStatus(true);
						uncommitedChanges = true;
					}
					else
						hcc.setUnsavedChangeStatus(false);
				}

				if(!savedColorMapNames.isEmpty())
				{
					uncommitedChanges = true;
				}
				
				for(SpeedHighlightComponent shc : highlightsByUnitId.values())
					if(shc.isUnsavedChangeStatus())
						uncommitedChanges = true;
				
				boolean buttonEnabled = uncommitedChanges;
				
				SwingUtilities.invokeLater(() -> commitHighlightChangesButton.setEnabled(buttonEnabled));
			}
		});
	}

}
