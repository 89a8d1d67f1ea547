/*
 * Builds and holds the speed-highlight settings for one map unit. It reads one or more data
 * sources and reduces them to a single aggregate reading (min, max or average). That reading, as a
 * percentage of a reference speed, picks a color from a named color map, and the color is drawn
 * along a road route on the map. Routes come either from an Overpass query around the unit's
 * position, which takes the nearest road with a posted speed limit, or from two map points
 * resolved by OpenStreetMapRouteClient. Both requests run on CommandCenter.ioThreadPool and report
 * back through listeners that swap messagePanel for guiPanel and back. Settings load from and save
 * to MsgSpeedHighlightData entries: applyMessageToUnit loads them and rebuilds the GUI,
 * toMessageEntryData takes a snapshot, and detectChanges compares that snapshot with savedData to
 * drive the unsaved-changes banner.
 */
package com.seltanex.smartzone.streetmaphighlight;

import static com.seltanex.smartzone.SmartZoneMapDrawUtil.toDtoGeoPosition;

import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.HighlightColorComponent;
import com.seltanex.commandcenter.OpenStreetMapRouteClient;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.SevenSegmentRenderer;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgSpeedHighlightData;
import com.seltanex.smartzone.PolylineListener;
import com.seltanex.smartzone.SmartZoneMapDrawUtil;
import com.seltanex.smartzone.SourceMapData;
import com.seltanex.streetmatch.OpenStreetMapHelper;
import com.seltanex.streetmatch.OpenStreetMapHelper.OsmRoad;
import com.seltanex.streetmatch.OpenStreetMapOverpassClient;
import com.seltanex.streetmatch.OpenStreetMapOverpassClient.OverpassResponse;
import com.seltanex.streetmatch.OpenStreetMapOverpassClient.OverpassResponseListener;
import com.seltanex.util.EasyIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * The component is also the ActionListener for the auto route button, the manual route button and
 * the route setup button; actionPerformed tells them apart by comparing the event source.
 */
public class SpeedHighlightComponent extends JComponent implements ActionListener
{
	/**
	 * Tag passed to Log.info when the list of roads found by an Overpass query is logged.
	 */
	private static String LOG_ID = "StreetMapHighlightComponent";
	/**
	 * Spinner image shown in messagePanel during street map searches; autoRoute spells out the
	 * same path as a literal instead of using this constant.
	 */
	public static final String SPINNER_IMAGE_PATH = "images/loading-spinner.gif";

	private SpeedHighlightManagementPanel parent;
	/**
	 * Keyed by the source's qualified id, so adding a source whose id is already present replaces
	 * the entry rather than adding a second reading row or a second value to the aggregate.
	 */
	private Map<String, SourceMapData> sourcesByCompositeId = new HashMap<String, SourceMapData>();
	private PowerUnit unit;
	private JLabel mainLabel;
	/**
	 * Drives the border in setSelected and makes getHighlightColor return blue in place of the
	 * color-map color.
	 */
	private boolean isSelected;
	/**
	 * guiPanel holds all settings rows and messagePanel holds spinners, prompts and errors; the
	 * code shows one and hides the other whenever it switches between them.
	 */
	private JPanel guiPanel;
	private JPanel messagePanel;
	/**
	 * Endpoints of a manually designated route, set from map clicks or a loaded message, and
	 * written into the saved entry only while routeSelectType is 2.
	 */
	private GeoPosition startPoint;
	private GeoPosition endPoint;
	private List<GeoPosition> routePolyline;
	/**
	 * Holds the CaptureRouteListener for the current map-click capture; actionCanceled sets it
	 * back to null.
	 */
	private CaptureRouteListener routeListener;
	/**
	 * Current highlight route; null or fewer than two points counts as "not set" and shows the
	 * route warning.
	 */
	private List<GeoPosition> route;
	/**
	 * Last saved or applied entry; detectChanges compares the current settings with it, and a null
	 * value means the component always counts as unsaved.
	 */
	MsgSpeedHighlightData.SpeedHighlightEntryData savedData;
	private boolean inUse;
	JButton routeSetupButton;
	JCheckBox enableHighlightCheckBox;
	private boolean enableHighlight;
	/**
	 * Name of another unit whose speed limit feeds the reference speed field; null means "none",
	 * and then the typed reference speed is the value that gets saved.
	 */
	private String referenceSpeedUnit;
	/**
	 * Created once with the component rather than in createGui, so its text and its document
	 * listener survive every rebuild of the GUI.
	 */
	private JTextField refSpeedField = new JTextField(3);
	private JLabel spinner;
	private JRadioButton autoRouteButton;
	private JRadioButton manualRouteButton;
	/**
	 * Only created when there is more than one source, so it stays null for single-source
	 * components and calculateAggregateValue checks for that.
	 */
	private SevenSegmentRenderer aggregateValueRenderer;
	private JComboBox<String> colorMapSelector;
	/**
	 * Set while resetColormapComboBox repopulates the combo box, so the selection events fired by
	 * the rebuild don't change colorMapName or the change status.
	 */
	private boolean ignoreColorMapSelectorActions;
	private JPanel refSpeedWarningPanel;
	private JPanel routeWarningPanel;
	private JLabel refSpeedWarningLabel1;
	private JLabel refSpeedWarningLabel2;
	/**
	 * Ends up holding the color-map row; createGui declares a local variable of the same name for
	 * the reference-unit row, so that row is never stored here.
	 */
	JPanel colorMapPanel;
	JComboBox<String> referenceSpeedUnitSelector;
	JPanel unsavedChangeWarning;

	/**
	 * 0 = no route mode chosen, 1 = auto (Overpass search), 2 = manual (two map points), matching
	 * the radio buttons built in createGui.
	 */
	private int routeSelectType;
	/**
	 * 0 = minimum, 1 = maximum, 2 = average of the source readings, matching the Min/Max/Avg radio
	 * buttons.
	 */
	private int aggregateType;
	private int aggregateValue;
	/**
	 * Key into parent.colorMapsByName; determineHighlightColor needs it to name an existing map,
	 * because getColorMap is called on the looked-up entry without a null check.
	 */
	private String colorMapName = "default";
	/**
	 * Parsed from refSpeedField; it becomes 0 when the text is empty or not an integer, and any
	 * value of 0 or less shows the warning and yields no highlight color.
	 */
	private int referenceSpeed;
	/**
	 * Null when there is no positive reference speed or when no color-map threshold is at or below
	 * the current percentage.
	 */
	private Color highlightColor;
	/**
	 * Last text the document listener acted on, so the listener recomputes only when the field's
	 * text actually differs from it.
	 */
	private String refSpeedCurrentText = "";
	private boolean unsavedChangeStatus;

	/**
	 * Receives the two points clicked on the map through mouseCapturePolyline, then asks the route
	 * client for a road route between them.
	 */
	private class CaptureRouteListener implements PolylineListener
	{
		@Override
		public void setPolyline( List<GeoPosition> points )
		{
			// Relies on the capture delivering at least two points: index 0 is the start and index
			// 1 is the end, and both are stored in the fields that toMessageEntryData saves.
			startPoint = points.get( 0 );
			endPoint = points.get( 1 );

			// This local listener has the same name as the outer field but is a separate object;
			// it receives the route client's result instead of the clicked points.
			PolylineListener routeListener = new PolylineListener()
			{
				@Override
				public void setPolyline( List<GeoPosition> points )
				{
					// A null or empty route result is treated like a cancel, which only restores
					// the settings panel and leaves the route unset.
					if( points != null && points.size() > 0 )
					{
						// Here's where we do something with the captured points.
						setRoute( points );
						messagePanel.setVisible( false );
						guiPanel.setVisible( true );
						parent.revalidate();
						parent.repaint();
						parent.mapPage.mapKit.getMainMap().repaint();
					}
					else
					{
						actionCanceled();
					}
				}

				@Override
				public void actionCanceled()
				{
					messagePanel.setVisible( false );
					guiPanel.setVisible( true );
				}

				@Override
				public void cancelWithError(Exception errorException)
				{
					actionCanceled();
				}
			};

			// The old route is cleared and the map repainted before the request runs, so the stale
			// route disappears and the route warning shows while the lookup is pending.
			OpenStreetMapRouteClient routeClient = new OpenStreetMapRouteClient( routeListener, startPoint, endPoint );
			setRoute( null );
			parent.mapPage.mapKit.getMainMap().repaint();
			// The lookup runs on the shared IO pool; its result comes back through the inner
			// listener above.
			CommandCenter.ioThreadPool.submit( routeClient );
		}

		@Override
		public void actionCanceled()
		{
			// Restores the settings panel and drops the reference to this capture listener; the
			// route cleared in manualDesignateRoute stays null.
			messagePanel.setVisible( false );
			guiPanel.setVisible( true );
			routeListener = null;
		}

		@Override
		public void cancelWithError(Exception errorException)
		{
			actionCanceled();
		}

	}


	public int getRouteSelectType()
	{
		return routeSelectType;
	}

	/**
	 * The document listener is registered before createGui, so text that createGui or a reference
	 * unit puts into the field flows into referenceSpeed and the warnings.
	 */
	public SpeedHighlightComponent( SpeedHighlightManagementPanel parent, SourceMapData smd  )
	{
		refSpeedField.getDocument().addDocumentListener( (SimpleDocumentListener) ( e ) -> {
			// Runs only when the text differs from the last text acted on; insert, remove and
			// attribute events all arrive here through SimpleDocumentListener.update.
			if( !refSpeedCurrentText.equals( refSpeedField.getText() ) )
			{
				refSpeedCurrentText = refSpeedField.getText();
				try 
				{
					// For example "65" gives 65, while "" or "6a" gives 0 through the catch below.
					referenceSpeed = Integer.parseInt( refSpeedCurrentText );
				}
				catch( NumberFormatException nfe )
				{
					referenceSpeed = 0;
				}

				// The order matters: warnings and color use the new referenceSpeed, and change
				// detection then compares the updated state with the saved entry.
				calculateWarnings();
				determineHighlightColor();
				detectChanges( savedData );

			}
		} );

		String compositeId = smd.getSource().getQualifiedSourceId();

		this.parent = parent;
		sourcesByCompositeId.put( compositeId, smd );
		unit = smd.getHostUnit();
		enableHighlight = true;

		// A fresh component always has a null referenceSpeedUnit here; if this unit's own name is
		// one of the speed-limit reference units, the unit becomes its own reference.
		if( referenceSpeedUnit == null && parent.mapPage.getSpeedLimitReferenceUnits() != null )
		{
			PowerUnit referenceUnit = parent.mapPage.getSpeedLimitReferenceUnits().get( unit.getUnitName() );
			if( referenceUnit != null )
			{
				referenceSpeedUnit = unit.getUnitName();
			}
		}
		
		// createGui posts itself to the event dispatch thread when called from another thread, so
		// the constructor can run anywhere.
		createGui();
	}
	
	/**
	 * The null checks cover calls made before createGui has built the labels. Example: a
	 * single-point route still counts as unset, because the route warning needs at least two
	 * points.
	 */
	private void calculateWarnings()
	{
		if( refSpeedWarningLabel1 != null )
		{
			boolean warn = referenceSpeed <= 0;
			refSpeedWarningLabel1.setVisible( warn );
			refSpeedWarningLabel2.setVisible( warn );
		}
		if( routeWarningPanel != null )
		{
			boolean warn = route == null || route.size() < 2;
			routeWarningPanel.setVisible( warn );
		}
	}

	/**
	 * Rebuilds the whole GUI afterwards, so the new source's reading row appears; once there are
	 * two or more sources, the Min/Max/Avg row and aggregate display appear too.
	 */
	public void addSource( SourceMapData smd )
	{
    	String compositeId = smd.getSource().getQualifiedSourceId();
    	sourcesByCompositeId.put( compositeId, smd );
    	SwingUtilities.invokeLater( () -> {
    		createGui();
    	} );
	}

	public GeoPosition getPosition()
	{
		return unit.geoPosition;
	}

	public List<GeoPosition> getRoute()
	{
		return route;
	}

	public String getColorMapName()
	{
		return colorMapName;
	}

	public boolean isSelected()
	{
		return isSelected;
	}

	/**
	 * Both borders keep a 12-pixel empty gap at the top; selection switches the line from black, 2
	 * pixels wide, to blue, 4 pixels wide.
	 */
	public void setSelected( boolean isSelected )
	{
		this.isSelected = isSelected;
		if( isSelected )
		{
			setBorder( BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 12, 0, 0, 0 ), BorderFactory.createLineBorder(  Color.BLUE, 4 ) ) );
		}
		else
		{
			setBorder( BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 12, 0, 0, 0 ), BorderFactory.createLineBorder(  Color.BLACK, 2 ) ) );
		}
	}

	public boolean isInUse()
	{
		return inUse;
	}
	
	public boolean isEnableHighlight()
	{
		return enableHighlight;
	}

	public void setInUse( boolean inUse )
	{
		this.inUse = inUse;
	}

	public List<GeoPosition> getRoutePolyLine()
	{
		return routePolyline;
	}

	/**
	 * While selected, the route is reported as blue whatever the color map gives; otherwise the
	 * result may be null when no threshold matched.
	 */
	public Color getHighlightColor()
	{
		return isSelected ? Color.BLUE : highlightColor;
	}
	
	public String getSolarnetId()
	{
		return unit.solarnetID;
	}

	/**
	 * Copies the reference unit's speed limit into the text field, and the document listener then
	 * parses it into referenceSpeed. The lookup result is cast to SpeedLimitReferenceProvider. A
	 * negative limit, or no reference unit at all, leaves the field as it is; a limit of 0 is
	 * copied and shows the warning.
	 */
	private void updateReferenceSpeedFromUnit()
	{
		if( referenceSpeedUnit != null )
		{
			PowerUnit.SpeedLimitReferenceProvider unit = (PowerUnit.SpeedLimitReferenceProvider)parent.mapPage.getUnitByFriendlyId( referenceSpeedUnit );
			if( unit != null && unit.getSpeedLimit() >= 0 )
			{
				refSpeedField.setText( "" + unit.getSpeedLimit() );
			}
		}
	}

	/**
	 * Rebuilds every child from the current fields, so it can be called again after addSource or
	 * applyMessageToUnit; it must run on the event dispatch thread and reposts itself if it
	 * doesn't.
	 */
	public void createGui()
	{
		if( !SwingUtilities.isEventDispatchThread() )
		{
			SwingUtilities.invokeLater( () -> {
				createGui();
			});
			return;
		}

		// Clears old children and mouse listeners first, so repeated rebuilds neither stack rows
		// nor add a second click handler.
		removeAll();

		if( getMouseListeners() != null )
		{
			for( MouseListener ml: getMouseListeners() )
			{
				removeMouseListener( ml );
			}
		}
		// A click asks the host unit to toggle selection, passing the opposite of this component's
		// flag; the border here only changes when setSelected is called.
		addMouseListener( new MouseAdapter() 
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				unit.setSelected( !isSelected );
				super.mouseClicked( e );
			}
		} );

		setLayout( new BoxLayout( this, BoxLayout.PAGE_AXIS ) );
		setOpaque( true );
		setForeground( Color.white );
		setBackground( new Color( 32, 32, 32 ) );
		setBorder( BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 12, 0, 0, 0 ), BorderFactory.createLineBorder(  Color.BLACK, 2 ) ) );
		
		// The banner starts with the current unsavedChangeStatus, so a rebuild doesn't hide a
		// pending change.
		unsavedChangeWarning = new JPanel();
		unsavedChangeWarning.setLayout( new FlowLayout( FlowLayout.LEFT ) );
		JLabel unsavedChangeWarningLabel = new JLabel( "" + '\u2757' + " unsaved changes" );
		unsavedChangeWarningLabel.setFont( unsavedChangeWarningLabel.getFont().deriveFont( 24f ) );
		unsavedChangeWarningLabel.setForeground( Color.RED );
		unsavedChangeWarning.add( unsavedChangeWarningLabel );
		unsavedChangeWarning.setVisible( unsavedChangeStatus );
		add( unsavedChangeWarning );

		mainLabel = new JLabel( unit.getUnitName() );
		mainLabel.setAlignmentX( 0.5f );
		add( mainLabel );

		// guiPanel is a single GridBag column; gridy goes up by one for each row, and rows that
		// are left out don't leave gaps.
		guiPanel = new JPanel( new GridBagLayout() );
		int gridy = 0;
		add( guiPanel );
		
		GridBagConstraints c;
		
		c = new GridBagConstraints();//creates a new object
		c.gridx = 0;//sets the x position in the grid
		c.gridy = gridy;//sets the y position in the grid
		c.gridwidth = 1;//sets the num of columns it occupies - 1,2-3
		c.gridheight = 1;//sets the num of rows it occupies  - 1,2-3
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.LINE_START;//anchors component towards left

		// Unchecking hides every other row of guiPanel; checking shows them again.
		enableHighlightCheckBox = new JCheckBox();
		enableHighlightCheckBox.setSelected( enableHighlight );
		enableHighlightCheckBox.setText( "Enable" );
		enableHighlightCheckBox.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				enableHighlight = enableHighlightCheckBox.isSelected();
				// Showing every row also shows the route warning panel whatever its state, so
				// calculateWarnings runs afterwards to hide warnings that don't apply.
				for( int i = 0 ; i < guiPanel.getComponentCount() ; ++i )
				{
					Component comp = guiPanel.getComponent( i );
					if( comp != enableHighlightCheckBox) comp.setVisible( enableHighlight );
				}
				if( enableHighlight ) calculateWarnings();
				detectChanges( savedData );

				guiPanel.revalidate();
			}
		});
		guiPanel.add( enableHighlightCheckBox, c );
		gridy += 1;

		c = new GridBagConstraints();//creates a new object
		c.gridx = 0;//sets the x position in the grid
		c.gridy = gridy;//sets the y position in the grid
		c.gridwidth = 1;//sets the num of columns it occupies - 1,2-3
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;//anchors component towards right
		c.fill = GridBagConstraints.HORIZONTAL;
		JPanel readingPanel = new JPanel();
		readingPanel.setName( "reading panel" );
		readingPanel.setLayout( new BoxLayout( readingPanel, BoxLayout.PAGE_AXIS ) );
		guiPanel.add( readingPanel, c );

    	// Each source adds its own reading widgets to readingPanel, in the map's iteration order.
    	for( SourceMapData smd: sourcesByCompositeId.values() )
    	{
    		smd.getMapComponentProvider().addSubComponents( readingPanel, Color.BLACK );
    	}

    	// The aggregate controls only exist when there are at least two sources to combine.
    	if( sourcesByCompositeId.size() > 1 )
    	{
    		gridy++;
    		c = new GridBagConstraints();//creates a new object
    		c.gridx = 0;//sets the x position in the grid
    		c.gridy = gridy;//sets the y position in the grid
    		c.gridwidth = 1;//sets the num of columns it occupies - 1,2-3
    		c.weightx = 1.0;
    		c.anchor = GridBagConstraints.EAST;//anchors component towards right
    		c.fill = GridBagConstraints.HORIZONTAL;

    		JRadioButton minRadioButton = new JRadioButton( "Min", aggregateType == 0 );
    		JRadioButton maxRadioButton = new JRadioButton( "Max", aggregateType == 1 );
    		JRadioButton avgRadioButton = new JRadioButton( "Avg", aggregateType == 2 );

    		minRadioButton.addActionListener( new ActionListener()
    		{
    			@Override
    			public void actionPerformed( ActionEvent e ) 
    			{
    				// Each radio button stores its aggregate type, then recomputes the aggregate
    				// (which also recomputes the color), then checks for unsaved changes.
    				aggregateType = 0;
    				calculateAggregateValue();
    				detectChanges( savedData );
    			}
    		});
    		maxRadioButton.addActionListener( new ActionListener()
    		{
    			@Override
    			public void actionPerformed( ActionEvent e ) 
    			{
    				aggregateType = 1;
    				calculateAggregateValue();
    				detectChanges( savedData );
    			}
    		});
    		avgRadioButton.addActionListener( new ActionListener()
    		{
    			@Override
    			public void actionPerformed( ActionEvent e ) 
    			{
    				aggregateType = 2;
    				calculateAggregateValue();
    				detectChanges( savedData );
    			}
    		});

    		ButtonGroup bg = new ButtonGroup();
    		bg.add( minRadioButton );
    		bg.add( maxRadioButton );
    		bg.add( avgRadioButton );

    		JPanel readingRadioGroupPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
    		readingRadioGroupPanel.add( minRadioButton );
    		readingRadioGroupPanel.add( maxRadioButton );
    		readingRadioGroupPanel.add( avgRadioButton );
    		aggregateValueRenderer = new SevenSegmentRenderer();
    		readingRadioGroupPanel.add( aggregateValueRenderer );
    		
			// Computed once at build time so the display shows a value before any button is
			// pressed.
			calculateAggregateValue();

    		guiPanel.add( readingRadioGroupPanel, c );
    	}
    	
    	Map<String, PowerUnit> speedLimitReferenceUnits = parent.mapPage.getSpeedLimitReferenceUnits();
        if( speedLimitReferenceUnits.size() > 0 )
        {
    		gridy++;

        	// The selector object is kept in a field, but this row is only built when at least one
        	// reference unit exists.
        	referenceSpeedUnitSelector = new JComboBox<>();
        	// "none" is added before the listener is attached, so any selection event from adding
        	// the first item reaches no listener.
        	referenceSpeedUnitSelector.addItem( "none" );
        	referenceSpeedUnitSelector.addActionListener( new ActionListener()
        	{
        		@Override
        		public void actionPerformed( ActionEvent e )
        		{
    				String itemSelected = (String)referenceSpeedUnitSelector.getSelectedItem();
    				// Choosing "none" stores null, which makes toMessageEntryData save the typed
    				// speed instead of a unit name.
    				if( itemSelected.equals( "none" ) ) itemSelected = null;
    				referenceSpeedUnit = itemSelected;
    				// We just selected a different unit for reference. 
    				// Copy the speed limit of that unit to the Reference Speed Limit field.
    				updateReferenceSpeedFromUnit();
    				detectChanges( savedData );
        		}
        	} );

        	
        	c = new GridBagConstraints();//creates a new object
        	c.gridx = 0;//sets the x position in the grid
        	c.gridy = gridy;//sets the y position in the grid
        	c.gridwidth = 1;//sets the num of columns it occupies - 1,2-3
        	c.gridheight = 1;//sets the num of rows it occupies  - 1,2-3
        	c.anchor = GridBagConstraints.EAST;//anchors component towards right

        	// This local panel holds the reference-unit selector; the colorMapPanel field is
        	// assigned further down to the color-map row.
        	JPanel colorMapPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );

    		guiPanel.add( colorMapPanel, c );

    		JLabel jl = new JLabel( "Speed Reference Unit" );
    		colorMapPanel.add( jl );
    		colorMapPanel.add( referenceSpeedUnitSelector );
        }
    	
    	gridy++;
    	c = new GridBagConstraints();//creates a new object
    	c.gridx = 0;//sets the x position in the grid
    	c.gridy = gridy;//sets the y position in the grid
    	c.gridwidth = 1;//sets the num of columns it occupies - 1,2-3
    	c.gridheight = 1;//sets the num of rows it occupies  - 1,2-3
    	c.anchor = GridBagConstraints.EAST;//anchors component towards right
    	
    	// Nested 2x2 grid: the large warning sign spans both rows of column 0, and column 1 stacks
    	// the speed field above the "not set" text.
    	JPanel refSpeedGroup = new JPanel( new GridBagLayout() );
    	guiPanel.add( refSpeedGroup, c );

    	c = new GridBagConstraints();//creates a new object
    	c.gridx = 0;//sets the x position in the grid
    	c.gridy = 0;//sets the y position in the grid
    	c.gridwidth = 1;//sets the num of columns it occupies - 1,2-3
    	c.gridheight = 2;//sets the num of rows it occupies  - 1,2-3
    	c.anchor = GridBagConstraints.EAST;//anchors component towards right
    	
    	refSpeedWarningLabel1= new JLabel();
    	refSpeedWarningLabel1.setFont( refSpeedWarningLabel1.getFont().deriveFont( 32f ) );
    	refSpeedWarningLabel1.setForeground( Color.RED );
    	refSpeedWarningLabel1.setText( "" + '\u26a0' + " ");
    	refSpeedGroup.add( refSpeedWarningLabel1, c );
    	
    	c = new GridBagConstraints();//creates a new object
    	c.gridx = 1;//sets the x position in the grid
    	c.gridy = 0;//sets the y position in the grid
    	c.gridwidth = 1;//sets the num of columns it occupies - 1,2-3
    	c.gridheight = 1;//sets the num of rows it occupies  - 1,2-3
    	c.weightx = 1.0;
    	c.anchor = GridBagConstraints.EAST;//anchors component towards right
    	
    	JPanel referenceSpeedPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
    	// Only a positive speed is written back into the field; otherwise the field keeps whatever
    	// text it already had.
    	if( referenceSpeed > 0 )
    	{
    		refSpeedField.setText( "" + referenceSpeed );
    	}
    	refSpeedField.setHorizontalAlignment( JTextField.RIGHT );
    	refSpeedGroup.add( referenceSpeedPanel, c );
    	
    	JLabel refSpeedLabel = new JLabel( "Reference Speed Limit" );
    	referenceSpeedPanel.add( refSpeedLabel );
    	referenceSpeedPanel.add( refSpeedField );

    	c = new GridBagConstraints();//creates a new object
    	c.gridx = 1;//sets the x position in the grid
    	c.gridy = 1;//sets the y position in the grid
    	c.gridwidth = 1;//sets the num of columns it occupies - 1,2-3
    	c.gridheight = 1;//sets the num of rows it occupies  - 1,2-3
    	c.weightx = 1.0;
    	c.anchor = GridBagConstraints.EAST;//anchors component towards right
    	
    	refSpeedWarningLabel2= new JLabel();
    	refSpeedWarningLabel2.setFont( refSpeedWarningLabel2.getFont().deriveFont( 16f ) );
    	refSpeedWarningLabel2.setForeground( Color.RED );
    	refSpeedWarningLabel2.setText( "Reference Speed Not Set");
    	
    	refSpeedGroup.add( refSpeedWarningLabel2, c );

    	
    	// The loop body only runs when the map is non-empty, which is exactly when
    	// referenceSpeedUnitSelector was created above.
    	for( String s:speedLimitReferenceUnits.keySet() )
    	{
    		referenceSpeedUnitSelector.addItem( s );
    		// Selecting the stored unit changes the selection from "none" and so fires the
    		// selector's listener, which copies the limit now. The timer keeps polling every
    		// second until the unit reports a positive limit.
    		if( s.equals( referenceSpeedUnit ) )
    		{
    			referenceSpeedUnitSelector.setSelectedItem( s );
    			startSpeedLimitFromUnitInitializationTimer();
    		}
    	}

    	gridy++;

    	// Items are added and preselected before the listener is attached, so building the
    	// selector doesn't change colorMapName or trigger change detection.
    	colorMapSelector = new JComboBox<>();
     	parent.getColorMapNames().forEach( s -> {
     		colorMapSelector.addItem( s );
     		if( s.equals( colorMapName ) )
     		{
     			colorMapSelector.setSelectedItem( s );
     		}
    	} );
     	colorMapSelector.addActionListener( new ActionListener()
     	{
     		@Override
     		public void actionPerformed( ActionEvent e )
     		{
     			if( ignoreColorMapSelectorActions ) return;
     			
     			String itemSelected = (String)colorMapSelector.getSelectedItem();
     			if( itemSelected != null )
     			{
     				colorMapName = itemSelected;
     				determineHighlightColor();
     				detectChanges( savedData );
     			}
     		}
     	} );

     	
     	c = new GridBagConstraints();//creates a new object
     	c.gridx = 0;//sets the x position in the grid
     	c.gridy = gridy;//sets the y position in the grid
     	c.gridwidth = 1;//sets the num of columns it occupies - 1,2-3
     	c.gridheight = 1;//sets the num of rows it occupies  - 1,2-3
     	c.anchor = GridBagConstraints.EAST;//anchors component towards right

     	colorMapPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );

     	guiPanel.add( colorMapPanel, c );

     	JLabel jl;
     	jl = new JLabel( "Color Map" );
     	colorMapPanel.add( jl );
     	colorMapPanel.add( colorMapSelector );
     	// The color-map row is shown only when there is more than one map to choose from.
     	colorMapPanel.setVisible( colorMapSelector.getItemCount() > 1 );

     	gridy++;
    	c = new GridBagConstraints();//creates a new object
    	c.gridx = 0;//sets the x position in the grid
    	c.gridy = gridy;//sets the y position in the grid
    	c.gridwidth = 1;//sets the num of columns it occupies - 1,2-3
    	c.gridheight = 1;//sets the num of rows it occupies  - 1,2-3
    	c.anchor = GridBagConstraints.WEST;//anchors component towards left
    	// With routeSelectType 0, neither route button starts selected and the setup button below
    	// starts disabled.
    	autoRouteButton = new JRadioButton( "Auto Set Highlight Route", routeSelectType == 1 );
    	autoRouteButton.addActionListener( this );

    	guiPanel.add( autoRouteButton, c );

    	manualRouteButton = new JRadioButton( "Manual Set Highlight Route", routeSelectType == 2 );
    	manualRouteButton.addActionListener( this );
    	gridy++;
    	c.gridy = gridy;
    	guiPanel.add( manualRouteButton, c );

    	ButtonGroup routeButtonGroup = new ButtonGroup();
    	routeButtonGroup.add( autoRouteButton );
    	routeButtonGroup.add( manualRouteButton );

		gridy++;
    	c = new GridBagConstraints();//creates a new object
    	c.gridx = 0;//sets the x position in the grid
    	c.gridy = gridy;//sets the y position in the grid
    	c.gridwidth = 1;//sets the num of columns it occupies - 1,2-3
    	c.gridheight = 1;//sets the num of rows it occupies  - 1,2-3
    	c.anchor = GridBagConstraints.CENTER;//centers component
    	c.fill = GridBagConstraints.HORIZONTAL;
    	c.weightx = 1.0;
		routeSetupButton = new JButton( TR.get( "Set Highlight Route" ) );
    	guiPanel.add( routeSetupButton, c );

    	routeSetupButton.addActionListener( this );
    	routeSetupButton.setAlignmentX( CENTER_ALIGNMENT );
    	routeSetupButton.setEnabled( routeSelectType != 0 );

    	// Caps messagePanel's height at its preferred height, so the page-axis BoxLayout doesn't
    	// stretch it vertically.
    	messagePanel = new JPanel()
    	{
    		@Override
    		public Dimension getMaximumSize()
    		{
    			return new Dimension( Short.MAX_VALUE, super.getPreferredSize().height );
    		}
    	};
        messagePanel.setLayout( new BoxLayout( messagePanel, BoxLayout.PAGE_AXIS ) );
        messagePanel.setVisible( false );
        // messagePanel is a direct child of this component, below guiPanel, and stays hidden until
        // a search, a click prompt or an error needs it.
        add( messagePanel );
        
        gridy++;
    	c = new GridBagConstraints();//creates a new object
    	c.gridx = 0;//sets the x position in the grid
    	c.gridy = gridy;//sets the y position in the grid
    	c.gridwidth = 1;//sets the num of columns it occupies - 1,2-3
    	c.gridheight = 1;//sets the num of rows it occupies  - 1,2-3
    	c.anchor = GridBagConstraints.EAST;//anchors component towards right
    	
    	routeWarningPanel = new JPanel();
    	
    	JLabel routeWarningLabel1= new JLabel();
    	routeWarningLabel1.setFont( routeWarningLabel1.getFont().deriveFont( 32f ) );
    	routeWarningLabel1.setForeground( Color.RED );
    	routeWarningLabel1.setText( "" + '\u26a0' + " ");
    	routeWarningPanel.add( routeWarningLabel1 );

    	JLabel routeWarningLabel2= new JLabel();
    	routeWarningLabel2.setFont( routeWarningLabel2.getFont().deriveFont( 16f ) );
    	routeWarningLabel2.setForeground( Color.RED );
    	routeWarningLabel2.setText( "Highlight Route Not Set");
    	routeWarningPanel.add( routeWarningLabel2 );

    	guiPanel.add( routeWarningPanel, c );
    	
    	// Runs after both warning panels exist, so their visibility matches the current reference
    	// speed and route.
    	calculateWarnings();

    	revalidate();
    	repaint();
	}

	/**
	 * Keeps the width limit from the superclass but caps the height at the preferred height, so a
	 * vertical BoxLayout parent doesn't stretch this component.
	 */
	@Override
	public Dimension getMaximumSize()
	{
		Dimension mdim = super.getMaximumSize();
		Dimension pdim = super.getPreferredSize();
		mdim.setSize( mdim.getWidth(), pdim.getHeight() );
		return mdim;
	}

	/**
	 * Resolves a road route between two given points without map clicks. The parameters shadow the
	 * startPoint and endPoint fields, so the stored endpoints are not changed here. The
	 * setPolyline and actionCanceled paths end by calling caller.actionComplete, and errors go
	 * through actionCanceled.
	 */
	public void manualRouteSetup( GeoPosition startPoint, GeoPosition endPoint, SpeedHighlightManagementPanel caller )
	{			
		PolylineListener routeListener = new PolylineListener()
		{
			@Override
			public void setPolyline( List<GeoPosition> points )
			{
				if( points != null && points.size() > 0 )
				{
					// Here's where we do something with the captured points.
					setRoute( points );
					// The callback may arrive off the event dispatch thread, so the panel swap and
					// repaints are posted to it.
					SwingUtilities.invokeLater( () -> {
						messagePanel.setVisible( false );
						guiPanel.setVisible( true );
						parent.revalidate();
						parent.repaint();
						parent.mapPage.mapKit.getMainMap().repaint();
					} );
				}
				caller.actionComplete();
			}

			@Override
			public void actionCanceled()
			{
				SwingUtilities.invokeLater( () -> {
					messagePanel.setVisible( false );
					guiPanel.setVisible( true );
				} );
				caller.actionComplete();
			}

			@Override
			public void cancelWithError(Exception errorException)
			{
				actionCanceled();
			}
		};

		// All setup happens on the event dispatch thread: messagePanel takes guiPanel's sizes so
		// the swap doesn't change the layout, and the spinner shows while the request runs.
		SwingUtilities.invokeLater( () -> {
			Dimension min = guiPanel.getMinimumSize();
			Dimension pref = guiPanel.getPreferredSize();
			Dimension max = guiPanel.getMaximumSize();
			messagePanel.setMinimumSize( min );
			messagePanel.setMaximumSize( max );
			messagePanel.setPreferredSize( pref );
			messagePanel.removeAll();
			spinner = new JLabel( EasyIcon.getIcon( SPINNER_IMAGE_PATH ) );
			spinner.setAlignmentX( 0.5f );
			messagePanel.add( spinner );
			JLabel label = new JLabel( "Searching Street Map Database" );
			label.setAlignmentX( 0.5f );
			messagePanel.add( label );
			guiPanel.setVisible( false );
			messagePanel.setVisible( true );

			OpenStreetMapRouteClient routeClient = new OpenStreetMapRouteClient( routeListener, startPoint, endPoint );
			setRoute( null );
			CommandCenter.ioThreadPool.submit( routeClient );
		} );
	}

	/**
	 * Searches the street map around the unit's position and sets the route to the nearest road
	 * that has a posted speed limit; both the response path and the error path end by calling
	 * caller.actionComplete.
	 */
	public void autoRouteSetup( SpeedHighlightManagementPanel caller )
	{
		// guiPanel's sizes are read on the calling thread before the panels are swapped; the
		// success and failure paths later reapply them to messagePanel.
		Dimension min = guiPanel.getMinimumSize();
		Dimension pref = guiPanel.getPreferredSize();
		Dimension max = guiPanel.getMaximumSize();
		
		OverpassResponseListener listener = new OverpassResponseListener() 
		{
			@Override
			public void setOverpassResponse( OverpassResponse response ) 
			{
				List<OsmRoad> roads = OpenStreetMapHelper.parseOverpassResponse( response );

				Map<Double, OsmRoad> sortedRoads = new TreeMap<>();
				for( OsmRoad r: roads )
				{
					// Each road is keyed by its distance from the unit's position, computed by
					// distancePointToPolyline.
					double d = OpenStreetMapHelper.distancePointToPolyline( toDtoGeoPosition( unit.geoPosition ), r.geoPoints );
					// TreeMap keys must be unique, so a tied distance is bumped by 0.0001 until
					// free: two roads at 12.5 become 12.5 and 12.5001, and ascending order still
					// puts the nearest first.
					while( sortedRoads.get( d ) != null )
					{
						d += 0.0001;
					}
					sortedRoads.put( d, r );
				}
				String mes = "Found roads";
				for( Map.Entry<Double, OsmRoad> e: sortedRoads.entrySet() )
				{
					mes += "\nd=" + e.getKey() + "   " + e.getValue().speedLimit + "  " + e.getValue().highwayType + " " + e.getValue().label;
				}
				Log.info( LOG_ID, "\n\n\n" + mes + "\n" );

				OsmRoad foundRoad = null;

				// Walking in ascending distance, the first road with a positive speed limit wins;
				// roads with a limit of 0 or less are skipped.
				for( OsmRoad r: sortedRoads.values() )
				{
					if( r.speedLimit > 0 )
					{
						foundRoad = r;
						break;
					}
				}
				
				if( foundRoad != null )
				{						
					// The road's limit becomes the reference speed only when no reference unit is
					// chosen. Example: no unit and a limit of 55 gives "55"; with a unit selected
					// this is null and the field is left alone.
					String refSpeedString = referenceSpeedUnit != null && !referenceSpeedUnit.equals( "" ) ? null : "" + foundRoad.speedLimit;
						// Here's where we do something with the captured points.
					setRoute( SmartZoneMapDrawUtil.toGeoPositionList( OpenStreetMapHelper.chopPolylineToSensorProximity( toDtoGeoPosition( unit.geoPosition ), foundRoad.geoPoints ) ) );
					SwingUtilities.invokeLater( () -> {
						messagePanel.setVisible( false );
						guiPanel.setVisible( true );
						messagePanel.setMinimumSize( min );
						messagePanel.setMaximumSize( max );
						messagePanel.setPreferredSize( pref );
						messagePanel.removeAll();
						parent.mapPage.mapKit.getMainMap().repaint();
						if( refSpeedString != null )
						{
							// Setting the text fires the document listener, which updates
							// referenceSpeed, the warnings, the color and the change status.
							refSpeedField.setText( refSpeedString );
						}
					} );
				}
				else
				{
					// No road with a posted limit was found, so the error message replaces the
					// spinner and its Continue button restores the settings.
					messagePanel.setMinimumSize( min );
					messagePanel.setMaximumSize( max );
					messagePanel.setPreferredSize( pref );
					String message = "<html>" +
							"<h4>No appropriate major road was found.</h4>" +
							"Only roads with a posted speed limit in the street map database will be considered. " +
							"This is usually limited to major highways. The road must also be within sixty feet of the unit position." + 
							"<br>Try manually designating the appropriate route.</html>";
					showError( message );
				}
				caller.actionComplete();
			}

			@Override
			public void setOverpassError( Exception errorException ) 
			{
				showError( "There was an error searching streetmaps" );
				caller.actionComplete();
			}
		};

		SwingUtilities.invokeLater( () -> {		
			messagePanel.setMinimumSize( min );
			messagePanel.setMaximumSize( max );
			messagePanel.setPreferredSize( pref );
			messagePanel.removeAll();
			spinner = new JLabel( EasyIcon.getIcon( SPINNER_IMAGE_PATH ) );
			spinner.setAlignmentX( 0.5f );
			messagePanel.add( spinner );
			JLabel label = new JLabel( "Searching Street Map Database" );
			label.setAlignmentX( 0.5f );
			messagePanel.add( label );
			guiPanel.setVisible( false );
			messagePanel.setVisible( true );

			setRoute( null );

			double lat = unit.geoPosition.getLatitude();
			double lon = unit.geoPosition.getLongitude();

			// Overpass QL query: ways within a 90-meter radius of the unit, with ">" recursing
			// down to their nodes, returned as JSON with a 25-second server timeout.
			String queryString = "[out:json][timeout:25];(way(around:90,"+lat+","+lon+");>;);out;";
			
			OpenStreetMapOverpassClient overpassClient = new OpenStreetMapOverpassClient( listener, queryString );
			CommandCenter.ioThreadPool.submit( overpassClient );
		} );
		
	}

	/**
	 * Quieter version of the auto search, used without user interaction. It does nothing unless
	 * the mode is none or auto. Finding a road switches the mode to auto; finding none silently
	 * restores the panel, but a query error is still shown.
	 */
	public void bestTryAutoRoute( SpeedHighlightManagementPanel caller )
	{
		OverpassResponseListener listener = new OverpassResponseListener() 
		{
			@Override
			public void setOverpassResponse( OverpassResponse response ) 
			{
				List<OsmRoad> roads = OpenStreetMapHelper.parseOverpassResponse( response );

				Map<Double, OsmRoad> sortedRoads = new TreeMap<>();
				for( OsmRoad r: roads )
				{
					double d = OpenStreetMapHelper.distancePointToPolyline( toDtoGeoPosition( unit.geoPosition ), r.geoPoints );
					while( sortedRoads.get( d ) != null )
					{
						d += 0.0001;
					}
					sortedRoads.put( d, r );
				}
				String mes = "Found roads";
				for( Map.Entry<Double, OsmRoad> e: sortedRoads.entrySet() )
				{
					mes += "\nd=" + e.getKey() + "   " + e.getValue().speedLimit + "  " + e.getValue().highwayType + " " + e.getValue().label;
				}
				Log.info( LOG_ID, "\n\n\n" + mes + "\n" );

				OsmRoad foundRoad = null;

				for( OsmRoad r: sortedRoads.values() )
				{
					if( r.speedLimit > 0 )
					{
						foundRoad = r;
						break;
					}
				}
				
				if( foundRoad != null )
				{						
					String refSpeedString = referenceSpeedUnit != null && !referenceSpeedUnit.equals( "" ) ? null : "" + foundRoad.speedLimit;
						// Here's where we do something with the captured points.
					setRoute( SmartZoneMapDrawUtil.toGeoPositionList( OpenStreetMapHelper.chopPolylineToSensorProximity( toDtoGeoPosition( unit.geoPosition ), foundRoad.geoPoints ) ) );
					SwingUtilities.invokeLater( () -> {
						// setSelected on a radio button fires no action event, so routeSelectType
						// is set here directly, and the button handler's route clearing does not
						// run.
						if( routeSelectType != 1 )   // auto
						{
							routeSelectType = 1;
							autoRouteButton.setSelected( true );
						}
						
						messagePanel.setVisible( false );
						guiPanel.setVisible( true );
						messagePanel.removeAll();
						parent.mapPage.mapKit.getMainMap().repaint();
						if( refSpeedString != null )
						{
							refSpeedField.setText( refSpeedString );
						}
						// Switching the mode and the route changes the saved entry, so warnings
						// and the unsaved status are refreshed here.
						calculateWarnings();
						detectChanges( savedData );
					} );
				}
				else
				{
					// Don't tell the user if it fails.
					SwingUtilities.invokeLater( () -> {
						messagePanel.setVisible( false );
						guiPanel.setVisible( true );
						messagePanel.removeAll();
						parent.mapPage.mapKit.getMainMap().repaint();
					} );
				}
				caller.actionComplete();
			}

			@Override
			public void setOverpassError( Exception errorException ) 
			{
				showError( "There was an error searching streetmaps" );
				caller.actionComplete();
			}
		};

		// Manual routes are never replaced by this search; the caller is still told the action is
		// complete so it doesn't wait.
		if( routeSelectType != 1 && routeSelectType != 0 ) 
		{
			caller.actionComplete();
			return;
		}

		SwingUtilities.invokeLater( () -> {		
			Dimension min = guiPanel.getMinimumSize();
			Dimension pref = guiPanel.getPreferredSize();
			Dimension max = guiPanel.getMaximumSize();

			messagePanel.setMinimumSize( min );
			messagePanel.setMaximumSize( max );
			messagePanel.setPreferredSize( pref );
			messagePanel.removeAll();
			spinner = new JLabel( EasyIcon.getIcon( SPINNER_IMAGE_PATH ) );
			spinner.setAlignmentX( 0.5f );
			messagePanel.add( spinner );
			JLabel label = new JLabel( "Searching Street Map Database" );
			label.setAlignmentX( 0.5f );
			messagePanel.add( label );
			guiPanel.setVisible( false );
			messagePanel.setVisible( true );

			setRoute( null );

			double lat = unit.geoPosition.getLatitude();
			double lon = unit.geoPosition.getLongitude();

			String queryString = "[out:json][timeout:25];(way(around:90,"+lat+","+lon+");>;);out;";
			
			OpenStreetMapOverpassClient overpassClient = new OpenStreetMapOverpassClient( listener, queryString );
			CommandCenter.ioThreadPool.submit( overpassClient );
		} );
		
	}
	
	/**
	 * Prompts for two map clicks and hands capture to the map page; CaptureRouteListener then
	 * resolves the route between the clicked points.
	 */
	private void manualDesignateRoute()
	{			
		messagePanel.removeAll();
		JLabel jl = new JLabel( "<html>Click a start and end position on the map.<br>The map may be zoomed and panned during this time.</html>" );
		jl.setAlignmentX( 0.5f );
		messagePanel.add( jl );

		JButton cancelButton = new JButton( "Cancel" );
		cancelButton.setAlignmentX( 0.5f );
		cancelButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				parent.mapPage.cancelMouseCapture();	
			}
		});
		messagePanel.add( cancelButton );
		guiPanel.setVisible( false );
		// The white background and padding set here stay on messagePanel, because the other
		// methods that fill it don't reset them.
		messagePanel.setBackground( Color.WHITE );
		messagePanel.setBorder( BorderFactory.createEmptyBorder( 8, 8, 8, 8 ) );
		messagePanel.setVisible( true );

		repaint();
		// The route is cleared before capture starts, so the old route disappears and the route
		// warning shows while points are chosen.
		setRoute( null );
		
		routeListener = new CaptureRouteListener();
		// The count of 2 matches CaptureRouteListener, which reads exactly the first two points as
		// start and end.
		parent.mapPage.mouseCapturePolyline( 2, routeListener );
	}

	/**
	 * Replaces messagePanel's contents with the message and a Continue button; pressing Continue
	 * hides the message and shows the settings again.
	 */
	private void showError( String message )
	{
		messagePanel.removeAll();
		JLabel jl = new JLabel( message );
		messagePanel.add( jl );
		jl.setAlignmentX( 0.5f );

		JButton cancelButton = new JButton( "Continue" );
		cancelButton.setAlignmentX( 0.5f );
		cancelButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				messagePanel.setVisible( false );
				guiPanel.setVisible( true );
				messagePanel.removeAll();
			}

		});
		messagePanel.add( cancelButton );
		guiPanel.setVisible( false );
		messagePanel.setVisible( true );
		messagePanel.revalidate();
		messagePanel.repaint();
		parent.revalidate();
		parent.repaint();
	}

	/**
	 * Auto search started by the setup button, so it runs on the event dispatch thread and needs
	 * no caller to notify; it otherwise follows the same road selection as autoRouteSetup.
	 */
	private void autoRoute()
	{
		Dimension min = guiPanel.getMinimumSize();
		Dimension pref = guiPanel.getPreferredSize();
		Dimension max = guiPanel.getMaximumSize();
		messagePanel.setMinimumSize( min );
		messagePanel.setMaximumSize( max );
		messagePanel.setPreferredSize( pref );
		messagePanel.removeAll();
		spinner = new JLabel( EasyIcon.getIcon( "images/loading-spinner.gif" ) );
		spinner.setAlignmentX( 0.5f );
		messagePanel.add( spinner );
		JLabel label = new JLabel( "Searching Street Map Database" );
		label.setAlignmentX( 0.5f );
		messagePanel.add( label );
		guiPanel.setVisible( false );
		messagePanel.setVisible( true );

		setRoute( null );

		double lat = unit.geoPosition.getLatitude();
		double lon = unit.geoPosition.getLongitude();

		String queryString = "[out:json][timeout:25];(way(around:90,"+lat+","+lon+");>;);out;";
		
		OverpassResponseListener listener = new OpenStreetMapOverpassClient.OverpassResponseListener() 
		{
			@Override
			public void setOverpassResponse( OverpassResponse response ) 
			{
				List<OsmRoad> roads = OpenStreetMapHelper.parseOverpassResponse( response );
				OsmRoad foundRoad = null;

				Map<Double, OsmRoad> sortedRoads = new TreeMap<>();
				for( OsmRoad r: roads )
				{
					double d = OpenStreetMapHelper.distancePointToPolyline( toDtoGeoPosition( unit.geoPosition ), r.geoPoints );
					while( sortedRoads.get( d ) != null )
					{
						d += 0.0001;
					}
					sortedRoads.put( d, r );
				}
				String mes = "Found roads";
				for( Map.Entry<Double, OsmRoad> e: sortedRoads.entrySet() )
				{
					mes += "\nd=" + e.getKey() + "   " + e.getValue().speedLimit + "  " + e.getValue().highwayType + " " + e.getValue().label;
				}
				Log.info( LOG_ID, "\n\n\n" + mes + "\n" );


				for( OsmRoad r: sortedRoads.values() )
				{
					if( r.speedLimit > 0 )
					{
						foundRoad = r;
						break;
					}
				}								
				
				if( foundRoad != null )
				{						// Here's where we do something with the captured points.
					setRoute( SmartZoneMapDrawUtil.toGeoPositionList( OpenStreetMapHelper.chopPolylineToSensorProximity( toDtoGeoPosition( unit.geoPosition ), foundRoad.geoPoints ) ) );

					// Same rule as in the other searches: the road's speed limit fills the field
					// only when no reference unit is selected.
					String refSpeedString = referenceSpeedUnit != null && !referenceSpeedUnit.equals( "" ) ? null : "" + foundRoad.speedLimit;

					SwingUtilities.invokeLater( () -> {
						messagePanel.setVisible( false );
						guiPanel.setVisible( true );
						messagePanel.removeAll();
						parent.mapPage.mapKit.getMainMap().repaint();
						if( refSpeedString != null )
						{
							refSpeedField.setText( refSpeedString );
						}
					});
				}
				else
				{
					String message = "<html>" +
							"<h4>No appropriate major road was found.</h4>" +
							"Only roads with a posted speed limit in the street map database will be considered. " +
							"This is usually limited to major highways. The road must also be within sixty feet of the unit position." + 
							"<br>Try manually designating the appropriate route.</html>";
					showError( message );
				}
			}

			@Override
			public void setOverpassError( Exception errorException ) 
			{
				showError( "There was an error searching streetmaps" );
			}
		};
		OpenStreetMapOverpassClient overpassClient = new OpenStreetMapOverpassClient( listener, queryString );
		CommandCenter.ioThreadPool.submit( overpassClient );
	}
	
	/**
	 * Example: readings 40, null and 60 give a minimum of 40, a maximum of 60 and an average of
	 * (40+60)/2 = 50, because nulls are skipped and not counted. Averages use integer division, so
	 * 41 and 60 give 50.
	 */
	public void calculateAggregateValue()
	{
		aggregateValue = 0;

		int validValues = 0;
		if( aggregateType == 0 )
		{
			// The minimum starts at 0x7FFF so the first real reading replaces it; the maximum and
			// the sum start at 0.
			aggregateValue = 0x7FFF;
		}
		for( SourceMapData smd: sourcesByCompositeId.values() )
		{
			if( smd.getMapComponentProvider().getReadingValue() == null ) continue;
			
			validValues++;
			
			switch( aggregateType )
			{
				case 0: // minimum
				{
					aggregateValue = Math.min( aggregateValue, smd.getMapComponentProvider().getReadingValue().intValue() );
					break;
				}
				case 1: // maximum
				{
					aggregateValue = Math.max( aggregateValue, smd.getMapComponentProvider().getReadingValue().intValue() );
					break;
				}
				case 2: // average
				{
					aggregateValue += smd.getMapComponentProvider().getReadingValue().intValue();
					break;
				}
			}
		}
		// With no valid readings the display gets null and aggregateValue falls back to 0, which
		// then gives 0 percent in determineHighlightColor.
		Integer displayValue = null;
		if( validValues < 1 )
		{
			aggregateValue = 0;
		}
		else
		{
			if( aggregateType == 2 )
			{
				aggregateValue /= validValues;
			}
			displayValue = aggregateValue;
		}

		if( aggregateValueRenderer != null )
		{
			aggregateValueRenderer.setValue( displayValue );
			aggregateValueRenderer.repaint();
		}
		
		// Every aggregate change also recomputes the highlight color.
		determineHighlightColor();
	}
	
	/**
	 * Example: thresholds {0: green, 90: yellow, 110: red}, reference 60 and aggregate 57 give
	 * 5700/60 = 95 percent; that passes 0 and 90, stops at 110, and picks yellow. If every
	 * threshold is above the percentage, the color stays null.
	 */
	public void determineHighlightColor()
	{
		Color foundColor = null;
		HighlightColorComponent hcc = parent.colorMapsByName.get( colorMapName );
		Map<Integer, Color> colorMap = hcc.getColorMap();

		if( referenceSpeed > 0 )
		{
			// Multiplying by 100 before dividing keeps integer precision: 57 of 60 gives 95 rather
			// than 0.
			int percentOfReference = 100 * aggregateValue / referenceSpeed;
			
			// Copying into a TreeMap orders the thresholds ascending whatever order the color
			// map's own map uses, which the early break below depends on.
			TreeMap<Integer, Color> sortedColorMap = new TreeMap<>();
			
			for( Map.Entry<Integer, Color> e: colorMap.entrySet() )
			{
				Integer i = e.getKey();
				sortedColorMap.put( i, e.getValue() );
			}

			for( Map.Entry<Integer, Color> e: sortedColorMap.entrySet() )
			{
				Integer i = e.getKey();
				if( percentOfReference >= i )
				{
					foundColor = e.getValue();
				}
				else
				{
					break;
				}
			}
		}
		
		highlightColor = foundColor;
		// The map page is repainted so the route is redrawn in the new color.
		parent.mapPage.repaint();
	}
	
	/**
	 * Refills the color-map selector after the parent's list of maps changes; if this component
	 * used oldName, it switches to newName. The flag keeps the refill from running the selector's
	 * listener.
	 */
	public void resetColormapComboBox( String oldName, String newName )
	{
		ignoreColorMapSelectorActions = true;

		if( oldName != null && colorMapName.equals( oldName ) )
		{
			colorMapName = newName;
		}
		
		colorMapSelector.removeAllItems();
		parent.getColorMapNames().forEach( s -> {
			colorMapSelector.addItem( s );
			if( s.equals( colorMapName ) )
			{
				colorMapSelector.setSelectedItem( s );
			}
		} );
		colorMapPanel.setVisible( colorMapSelector.getItemCount() > 1 );
		colorMapSelector.revalidate();
		colorMapSelector.repaint();
		ignoreColorMapSelectorActions = false;
		
		// The name may have changed above, so the unsaved status is checked after the flag is
		// cleared.
		detectChanges( savedData );
	}

	/**
	 * Picking either route mode enables the setup button and clears the current route, which has
	 * to be set up again; the setup button then starts the search or the click prompt for the
	 * current mode.
	 */
	@Override
	public void actionPerformed( ActionEvent event ) 
	{
		if( event.getSource() == autoRouteButton )
		{
			routeSelectType = 1;
			routeSetupButton.setEnabled( true );
			setRoute( null );
			detectChanges( savedData );
			parent.repaint();
			parent.mapPage.mapKit.getMainMap().repaint();
		}
		else if( event.getSource() == manualRouteButton )
		{
			routeSelectType = 2;
			routeSetupButton.setEnabled( true );
			setRoute( null );
			detectChanges( savedData );
			parent.repaint();
			parent.mapPage.mapKit.getMainMap().repaint();
		}
		else if( event.getSource() == routeSetupButton )
		{
			if( routeSelectType == 1 )
			{
				autoRoute();
			}
			else if( routeSelectType == 2 )
			{
				manualDesignateRoute();
			}
		}
	}

	/**
	 * Every route change goes through here so the route warning always matches the route.
	 */
	private void setRoute( List<GeoPosition> points )
	{
		route = points;
		calculateWarnings();
	}
	
	/**
	 * Lets a single lambda handle document changes: insert, remove and attribute events all call
	 * update.
	 */
	@FunctionalInterface
	public interface SimpleDocumentListener extends DocumentListener
	{
		void update( DocumentEvent e );
		@Override
		default void insertUpdate( DocumentEvent e )
		{
			update( e );
		}
		@Override
		default void removeUpdate( DocumentEvent e )
		{
			update( e );
		}
		@Override
		default void changedUpdate( DocumentEvent e )
		{
			update( e );
		}		
	}
	
	/**
	 * Both timer fields are changed only inside synchronized methods or blocks on this component,
	 * which serialize start, stop and polling.
	 */
	private ScheduledFuture<?> speedLimitFromUnitInitializationTimer = null;
	private ScheduledExecutorService speedLimitFromUnitInitializationExecutor = null;
	
	/**
	 * Stops any previous poll, then starts a new single-thread scheduler that runs the poller at
	 * once and then every second.
	 */
	private synchronized void startSpeedLimitFromUnitInitializationTimer()
	{
		stopSpeedLimitFromUnitInitializationTimer();

		speedLimitFromUnitInitializationExecutor = Executors.newScheduledThreadPool( 1 );
		speedLimitFromUnitInitializationTimer = speedLimitFromUnitInitializationExecutor.scheduleAtFixedRate( speedLimitFromUnitInitializationRunner, 0, 1, TimeUnit.SECONDS );
	}
	
	/**
	 * Polls while a reference unit is set and the reference speed is still below 1. Once that unit
	 * reports a positive limit, it posts the value to the field and stops the timer.
	 */
	private Runnable speedLimitFromUnitInitializationRunner = () -> 
	{
		// Inside a lambda, this is the enclosing component, so this block uses the same monitor as
		// the synchronized start and stop methods.
		synchronized (this)
		{
			if( referenceSpeedUnit != null && referenceSpeed < 1 )
			{
				PowerUnit.SpeedLimitReferenceProvider unit = (PowerUnit.SpeedLimitReferenceProvider)this.parent.mapPage.getUnitByFriendlyId( referenceSpeedUnit );
				if( unit != null && unit.getSpeedLimit() > 0 )
				{					
					// The text is set on the event dispatch thread, where the document listener
					// then parses it into referenceSpeed.
					SwingUtilities.invokeLater( () -> refSpeedField.setText( "" + unit.getSpeedLimit() ) );
					stopSpeedLimitFromUnitInitializationTimer();
				}
			}
		}
	};
		
	/**
	 * Cancels the scheduled task with interruption and shuts the executor down; both fields are
	 * nulled, so this does nothing when no timer is running and the next start creates fresh ones.
	 */
	private synchronized void stopSpeedLimitFromUnitInitializationTimer()
	{
		if( speedLimitFromUnitInitializationTimer != null )
		{
			speedLimitFromUnitInitializationTimer.cancel( true );
			speedLimitFromUnitInitializationTimer = null;
		}
		if( speedLimitFromUnitInitializationExecutor != null )
		{
			speedLimitFromUnitInitializationExecutor.shutdown();
			speedLimitFromUnitInitializationExecutor = null;
		}
	}

	/**
	 * Snapshot of the current settings. A fixed reference speed is stored only when no reference
	 * unit is set and the speed is positive. Endpoints are stored only in manual mode; the route
	 * points themselves are never stored.
	 */
	public MsgSpeedHighlightData.SpeedHighlightEntryData toMessageEntryData()
	{
		MsgSpeedHighlightData.SpeedHighlightEntryData data = new MsgSpeedHighlightData.SpeedHighlightEntryData();
		data.enabled = enableHighlight;
		data.colorMapName = colorMapName;
		data.unitSolarnetId = unit.solarnetID;
		data.aggregateSelection = aggregateType;
		data.routeSelection = routeSelectType;
		data.referenceSpeedUnit = referenceSpeedUnit;
		
		if( ( referenceSpeedUnit == null || referenceSpeedUnit.equals( "" ) ) && referenceSpeed > 0 )
		{
			data.referenceSpeedValue = referenceSpeed;
		}
		if( routeSelectType == 2 )
		{
			if( startPoint != null )
			{
				data.startPositionLatitude = startPoint.getLatitude();
				data.startPositionLongitude = startPoint.getLongitude();
			}
			if( endPoint != null )
			{
				data.endPositionLatitude = endPoint.getLatitude();
				data.endPositionLongitude = endPoint.getLongitude();
			}
		}
		return data;
	}

	/**
	 * Loads a saved entry, rebuilds the GUI and records the entry as saved. Its return value says
	 * which route to restore: endpoints for manual mode when both are known, the route type alone
	 * for auto mode, and null otherwise.
	 */
	public SpeedHighlightManagementPanel.InitializationAction applyMessageToUnit(  MsgSpeedHighlightData.SpeedHighlightEntryData msg )
	{
		SpeedHighlightManagementPanel.InitializationAction result = null;
		enableHighlight = msg.enabled;
		colorMapName = msg.colorMapName;
		aggregateType = msg.aggregateSelection;
		routeSelectType = msg.routeSelection;
		referenceSpeedUnit = msg.referenceSpeedUnit;
		// A missing reference speed leaves the previous referenceSpeed in place rather than
		// resetting it to 0.
		if( msg.referenceSpeedValue != null )
		{
			referenceSpeed = msg.referenceSpeedValue;
		}
		if( routeSelectType == 2 )
		{
			// Endpoints missing from the message keep any previously stored point, so a partial
			// message can still yield a restore action.
			if( msg.startPositionLatitude != null && msg.startPositionLongitude != null )
			{
				startPoint = new GeoPosition( msg.startPositionLatitude, msg.startPositionLongitude );
			}
			if( msg.endPositionLatitude != null && msg.endPositionLongitude != null )
			{
				endPoint = new GeoPosition( msg.endPositionLatitude, msg.endPositionLongitude );
			}
			if( startPoint != null && endPoint != null )
			{
				result = new SpeedHighlightManagementPanel.InitializationAction();
				result.highlightComponent = this;
				result.routeType = routeSelectType;
				result.startpoint = startPoint;
				result.endPoint = endPoint;
			}
		}
		else if( routeSelectType == 1 )
		{
			result = new SpeedHighlightManagementPanel.InitializationAction();
			result.highlightComponent = this;
			result.routeType = routeSelectType;
		}
		// The GUI is rebuilt before savedData changes, so listeners fired during the rebuild
		// compare against the previous saved entry.
		createGui();
		setSavedData( msg );
		return result;
	}
	
	public void setSavedData( MsgSpeedHighlightData.SpeedHighlightEntryData savedData )
	{
		this.savedData = savedData;
	}

	public boolean isUnsavedChangeStatus()
	{
		return unsavedChangeStatus;
	}

	/**
	 * Returns true only when the unsaved status flips. A null saved entry always counts as
	 * unsaved. The banner must already exist, so createGui has to run first.
	 */
	public boolean checkComponentForChange( MsgSpeedHighlightData.SpeedHighlightEntryData savedData )
	{
		boolean newChangeStatus = savedData == null || !toMessageEntryData().equals( savedData );
		if( newChangeStatus != this.unsavedChangeStatus )
		{
			unsavedChangeWarning.setVisible( newChangeStatus );
			this.unsavedChangeStatus = newChangeStatus;
			return true;
		}
		return false;
	}
	
	/**
	 * The parent is notified only on a flip, not on every edit that leaves the status unchanged.
	 */
	private void detectChanges( MsgSpeedHighlightData.SpeedHighlightEntryData savedData )
	{
		if( checkComponentForChange( savedData ) )
		{
			parent.handleUnsavedChangeStatus();
		}
	}
	

}
