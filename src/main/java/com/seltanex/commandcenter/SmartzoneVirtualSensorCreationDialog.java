/*
 * Builds a Swing window in which a user creates or edits a virtual sensor: a name, a type chosen
 * from a dropdown, and a type-specific panel of data sources and parameters. Picking a type runs
 * typeChange, which puts one VirtualSensorComponent subclass into the scroll pane. Editing instead
 * passes an existing ItsSource through setSources to loadSource, which builds the matching
 * component and fills it, while the edit flag stops the dropdown listener from rebuilding it. Each
 * component lists the sources the user has chosen as DataSourceComponent rows with add and remove
 * buttons, and getVirtualSensor turns its state into a new ItsSource. Save runs the component's
 * validateSensor, builds that ItsSource, keeps the old id when editing, and hands it to
 * saveAction, which by default sends it in a MsgItsDataSources create list.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.ListDialog;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNegativeAction;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNormal;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * The outer object owns the frame and the shared widgets (title, typeDropdown, helpText, window)
 * that every inner sensor component reads and writes directly. Each component therefore only works
 * while it belongs to this dialog, and each loadSource changes the dialog's dropdown as well as
 * its own fields.
 */
public class SmartzoneVirtualSensorCreationDialog implements ActionListener
{
	private final String LOG_ID = "SmartzoneVirtualSensorManagementDialog";
	private MsgItsDataSources dataSources;
	private Container virtualSensorPane;
	private JScrollPane virtualScrollPane;
	private JButtonNormal okButton;
	private JFrame window;
	private Box virtualSensorPanel;
	private VirtualSensorComponent virtualSensor;
	private JTextArea title;
	private JComboBox<String> typeDropdown;
	private JTextArea helpText;
	/**
	 * loadSource sets this before the component calls typeDropdown.setSelectedIndex. The SELECTED
	 * event that follows then only updates currentSensorType and does not call typeChange, which
	 * would throw away the panel being loaded.
	 */
	private boolean edit = false; // sometimes we don't want the dropdown help text to change. This is for when we're editing an existing sensor.
	private String defaultHelp = TR.get("Please select a virtual sensor type to get started. Use the available components to add sources and set virtual sensor parameters. The virtual sensor will be verified prior to saving to catch possible errors. Be sure to set a title and fill out all required fields.");
	/**
	 * Index i of this list pairs with SENSOR_TYPE_ID[i]. Index 0 is the prompt and maps to id 0,
	 * which saveSensor rejects. Each component's loadSource selects its own fixed index here
	 * (Average 1 through Passthrough 8), so a reorder must update those indices too.
	 */
	final static private String[] SENSOR_TYPES = { "Select a sensor type", "Average", "Maximum", "Minimum", "Speed and Distance", "Distance", "Speed to Travel Time", "Fallback", "Passthrough"};

	/**
	 * Reading type ids of the virtual sensor types, in the same order as SENSOR_TYPES
	 */
	final static private int SENSOR_TYPE_ID[] = { 0, 128, 130, 129, 131, 132, 133, 134, 135 };
	/**
	 * Reading type id of the dropdown's current choice, kept in step by the dropdown listener even
	 * in edit mode. 0 means no type is chosen.
	 */
	private int currentSensorType = 0;
	/**
	 * The sensor being edited, set by loadSource. Its id is copied onto the rebuilt ItsSource on
	 * save, and dispose clears it.
	 */
	private ItsSource currentSensor;
	/**
	 * Kept back until the data sources arrive, because every component's loadSource resolves
	 * stored ids against that list.
	 */
	private ItsSource pendingSource; // sensor given to the editing constructor, loaded once setSources runs
	/**
	 * Unit codes 0 to 3 used by convert. They are in the same order as the units arrays behind the
	 * distance components' dropdowns, so a dropdown index can be passed to convert as it is.
	 */
	private static final int MILES = 0;
	private static final int KILOMETERS = 1;
	private static final int FEET = 2;
	private static final int METERS = 3;
	
	/**
	 * Receives the built ItsSource only after validation and a non-null build. By default it sends
	 * a create message; setSaveAction can replace it.
	 */
	Consumer<ItsSource> saveAction = this::defaultSaveAction;
	
	/**
	 * Default constructor, used when we're creating a sensor
	 */
	public SmartzoneVirtualSensorCreationDialog()
	{
		createGUI();
	}

	/**
	 * Use this for editing an existing virtual sensor. 
	 * @param givenSource 
	 */
	public SmartzoneVirtualSensorCreationDialog(ItsSource givenSource)
	{
		createGUI();
		// createGUI has already shown the window at this point. Loading waits for setSources,
		// because dataSources is still null here and loadSource needs its sources array.
		pendingSource = givenSource;
	}
	
	/**
	 * Give the dialog a list of available data sources
	 * @param itsSources
	 */
	public void setSources(MsgItsDataSources itsSources)
	{
		// This must run before the user picks a type and before an edit can load, since typeChange
		// and loadSource both read dataSources.sources.
		dataSources = itsSources;
		if (pendingSource != null)
		{
			ItsSource toLoad = pendingSource;
			// Clearing the pending sensor before loading it means a later setSources call does not
			// load the same sensor into the pane a second time.
			pendingSource = null;
			loadSource(toLoad);
		}
	}
	
	public void setSaveAction(Consumer<ItsSource> action)
	{
		// The consumer is called from saveSensor on the Save button's event thread. The window is
		// disposed right after it returns without throwing.
		saveAction = action;
	}
	
	/**
	 * Generate the GUI
	 */
	public void createGUI()
	{
		// The frame is built in three regions: a north grid holding the name field and the type
		// dropdown, a central titled box with help text above a scrolling pane that holds at most
		// one sensor component, and a south footer with Cancel and Save.
		window = new JFrame(TR.get("Virtual Sensor Configuration"));
		Container mainPane = window.getContentPane();
		mainPane.setLayout(new BorderLayout());

		JPanel container = new JPanel();
		container.setLayout(new GridLayout(1, 2));
		container.setBorder(BorderFactory.createTitledBorder(TR.get("Virtual Sensor")));

		// make top row of panel with title text entry and sensor type dropdown
		JPanel top_panel = new JPanel();
		top_panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		top_panel.setLayout(new GridBagLayout());
		mainPane.add(top_panel, BorderLayout.NORTH);
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.gridx = 0;
		gbc.gridy = 0;
		top_panel.add(new JLabel(TR.get("Sensor Name:") + " "), gbc);

		title = new JTextArea();
		// Only the width is fixed at 400. The height stays the text area's own computed preferred
		// height.
		title.setPreferredSize(new Dimension(400, title.getPreferredSize().height));

		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridx = 1;

		top_panel.add(title, gbc);
		
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.gridx = 0;
		gbc.gridy = 1;

		top_panel.add(new JLabel("Sensor Type: "), gbc);

		// add our main dropdown for the different virtual sensor types
		typeDropdown = new JComboBox<String>(SENSOR_TYPES);
		// The combo box takes its width from this padded prototype string instead of measuring
		// every entry.
		typeDropdown.setPrototypeDisplayValue("   Select a sensor type   ");
		Dimension preferredSize = typeDropdown.getPreferredSize();
		// The very wide maximum lets the dropdown stretch in layouts that honor maximum size,
		// while its preferred height is kept.
		preferredSize.width = 10000;
		typeDropdown.setMaximumSize(preferredSize);

		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridx = 1;
		top_panel.add(typeDropdown, gbc);

		// update the panel when someone selects something from the dropdown
		typeDropdown.addItemListener(new java.awt.event.ItemListener() {
			@Override
			public void itemStateChanged(java.awt.event.ItemEvent e)
			{
				// Only SELECTED events act. The DESELECTED event that Swing fires for the old item
				// on each change is ignored, so one pick causes one update.
				if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED)
				{
					// The chosen index is mapped through SENSOR_TYPE_ID. For example, index 4
					// ("Speed and Distance") gives 131 and index 0 gives 0.
					currentSensorType = SENSOR_TYPE_ID[typeDropdown.getSelectedIndex()];
					// In edit mode the id is still recorded, but the loaded panel is left in
					// place.
					if (!edit)
						typeChange(currentSensorType);
				}
			}
		});

		virtualSensorPanel = Box.createVerticalBox();
		virtualSensorPanel.setBorder(BorderFactory.createTitledBorder(TR.get("Virtual Sensor")));

		Box centralPanel = Box.createVerticalBox();
		centralPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 0));
		mainPane.add(virtualSensorPanel, BorderLayout.CENTER); // panel for adding sources and that sort of thing
		
		// create the helpful text section initially
		helpText = new JTextArea();
		helpText.setEditable(false);
		helpText.setLineWrap(true);
		helpText.setText(defaultHelp);
		// The help text sits above the scroll pane in the vertical box. Each sensor switch
		// replaces its text with that component's getHelpText.
		virtualSensorPanel.add(helpText);
		
		// This box is the single slot for the active VirtualSensorComponent. typeChange,
		// loadSource and dispose are the places that clear or fill it.
		virtualSensorPane = Box.createVerticalBox();
		
		virtualScrollPane = new JScrollPane(virtualSensorPane);
		// The very large preferred size makes the scroll pane claim all the remaining space in the
		// central box. The scroll bars appear only when the component outgrows the view.
		virtualScrollPane.setPreferredSize(new Dimension(10000, 10000));
		virtualScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		virtualScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Scrolling moves 64 pixels per wheel notch or arrow click, instead of the default of a
		// few pixels.
		virtualScrollPane.getVerticalScrollBar().setUnitIncrement(64);
		virtualScrollPane.setBorder(BorderFactory.createEmptyBorder());
		
		virtualSensorPanel.add(virtualScrollPane);

		Box footer = Box.createHorizontalBox();
		mainPane.add(footer, BorderLayout.SOUTH);
		footer.add(Box.createHorizontalGlue());

		JButtonNegativeAction cancelButton = new JButtonNegativeAction(TR.get("Cancel"),
				SmartzoneGuiConstants.buttonLarge);
		cancelButton.addActionListener(event -> 
		{
			// Cancel goes through the same dispose as a successful save, so all edit state and the
			// pane are reset either way.
			dispose();
		});

		footer.add(cancelButton);
		footer.add(Box.createHorizontalStrut(16));

		okButton = new JButtonNormal(TR.get("Save"), SmartzoneGuiConstants.buttonLarge);
		// Save goes through saveSensor, which keeps the window open on any validation or build
		// failure.
		okButton.addActionListener(event -> saveSensor());

		footer.add(okButton);

		window.setSize(new Dimension(630, 800));
		window.setVisible(true);
		// The frame is centered relative to the main application frame.
		window.setLocationRelativeTo(CommandCenter.frame);
	}

	/**
	 * Unused; required by ActionListener
	 */
	public void actionPerformed(ActionEvent arg0)
	{ }

	/**
	 * Show the window
	 */
	public void show()
	{
		// This shows the same frame again. After dispose has reset the fields, it opens in the
		// blank state with no type chosen.
		window.setVisible(true);
	}

	/**
	 * Save off the new virtual sensor as configured
	 */
	public void saveSensor()
	{
		// This check comes first because with type 0 typeChange leaves virtualSensor null, and the
		// next call would fail on it.
		if (currentSensorType == 0)
		{
			JOptionPane.showMessageDialog(window, "Must select sensor type", TR.get("Error"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// validateSensor shows its own error dialog for the first problem it finds, so a false
		// result only needs to return here.
		if(!virtualSensor.validateSensor())
		{
			return;
		}

		try
		{
			ItsSource virtualItsSource = virtualSensor.getVirtualSensor();
			// Null comes back from the components that catch their own build errors, for example
			// unparsable speed bins in the speed and distance type or a missing anchor.
			if (virtualItsSource == null)
			{
				JOptionPane.showMessageDialog(window, TR.get("The virtual sensor could not be built. Please check the entered values."), TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			// getVirtualSensor always builds a fresh ItsSource, so the edited sensor's id has to
			// be copied onto it here for the saved data to refer to the same sensor.
			if (edit && currentSensor != null) // set the id to the current sensor, and send in the new data
				virtualItsSource.id = currentSensor.id;
			
			saveAction.accept(virtualItsSource);

			// dispose is reached only after the save action has returned normally.
			dispose();
		}
		catch (Error | Exception e)
		{
			// Exceptions from building or from a custom saveAction end up here. They are logged
			// and the window stays open with the user's input unchanged.
			Log.error("SmartzoneVirtualSensorManagementDialog", "Failed to send sensor create message ", e);
		}
	}

	/**
	 * The single source is wrapped in a create request: query is false, sources and addList are
	 * null, and createList holds only this sensor. The message takes this form whether the sensor
	 * is new or is an edit that already carries the old id.
	 */
	private void defaultSaveAction(ItsSource virtualItsSource)
	{
		try {
			MsgItsDataSources newSensorMsg = new MsgItsDataSources();
			newSensorMsg.query = false;
			newSensorMsg.sources = null;
			newSensorMsg.addList = null; // we don't need to use the addList array!
			newSensorMsg.createList = new ItsSource[1];
			newSensorMsg.createList[0] = virtualItsSource;
			
			CommandCenter.sendControlMessage(newSensorMsg);
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, ex);
			// Send failures are caught here and shown as an alert. Because nothing is rethrown,
			// saveSensor still goes on to dispose the window.
			CommandCenter.alert("Unable to save virtual sensor: " + ex.getMessage());
		}
	}
	
	/**
	 * Dispose of the window and our reference to it
	 */
	public void dispose()
	{
		// Resetting the dropdown first may fire its SELECTED listener, which sets
		// currentSensorType to 0. If edit is already false, the listener also runs typeChange(0),
		// which empties the pane. If the index was already 0, no event fires.
		typeDropdown.setSelectedIndex(0);
		edit = false;
		// This clear covers the edit case, where the listener skipped typeChange and the loaded
		// component is still in the pane.
		if (virtualSensor != null)
		{
			virtualSensorPane.removeAll();
			virtualSensor = null;
		}
		
		currentSensor = null;
		
		title.setText("");
		helpText.setText(defaultHelp);
		// This re-enables the dropdown that every component's loadSource disables.
		typeDropdown.setEnabled(true);
		
		// This releases the native frame. The Java object and its widgets remain, so show can
		// display it again.
		window.dispose();
	}

	/**
	 * Load up an existing virtual Sensor and alter it by rebuilding the virtual sensor panel.
	 * @param virtualSource
	 */
	public void loadSource(ItsSource virtualSource)
	{
		try
		{
			// edit must be set before the component's loadSource runs. That method calls
			// typeDropdown.setSelectedIndex, and the listener has to see edit as true so that it
			// skips typeChange.
			edit = true;
			
			currentSensor = virtualSource;
			
			// The component is chosen from the stored reading type. A type not listed matches no
			// case, so edit stays set, the pane stays empty and virtualSensor is unchanged.
			switch (virtualSource.readingType)
			{
				case 128: // average
					// Each case follows the same order: build the component, give it the available
					// sources, then fill it from the stored sensor. Sources must come first
					// because loadSource resolves ids against them.
					AverageVirtualSensor avg = new AverageVirtualSensor(virtualSource);
					avg.setSources(dataSources.sources);
					avg.loadSource(virtualSource);
					virtualSensorPane.add(avg);
					virtualSensor = avg;
					helpText.setText(avg.getHelpText());
					break;
				
				case 129: // minimum
					MinimumVirtualSensor min = new MinimumVirtualSensor(virtualSource);
					min.setSources(dataSources.sources);
					min.loadSource(virtualSource);
					virtualSensorPane.add(min);
					virtualSensor = min;
					helpText.setText(min.getHelpText());
					break;

				case 130: // maximum
					MaximumVirtualSensor max = new MaximumVirtualSensor(virtualSource);
					max.setSources(dataSources.sources);
					max.loadSource(virtualSource);
					virtualSensorPane.add(max);
					virtualSensor = max;
					helpText.setText(max.getHelpText());
					break;
					
				case 131: // speed and distance
					PointAnchorVirtualSensor anchor = new PointAnchorVirtualSensor(virtualSource);
					anchor.setSources(dataSources.sources);
					anchor.loadSource(virtualSource);
					virtualSensorPane.add(anchor);
					virtualSensor = anchor;
					helpText.setText(anchor.getHelpText());
					break;
					
				case 132: // distance
					DistanceVirtualSensor distance = new DistanceVirtualSensor(virtualSource);
					distance.setSources(dataSources.sources);
					distance.loadSource(virtualSource);
					virtualSensorPane.add(distance);
					virtualSensor = distance;
					helpText.setText(distance.getHelpText());
					break;
					
				case 133: // speed to travel time
					SpeedToTravelTimeVirtualSensor travel = new SpeedToTravelTimeVirtualSensor(virtualSource);
					travel.setSources(dataSources.sources);
					travel.loadSource(virtualSource);
					virtualSensorPane.add(travel);
					virtualSensor = travel;
					helpText.setText(travel.getHelpText());
					break;
					
				case 134: // fallback
					FallbackVirtualSensor fallback = new FallbackVirtualSensor(virtualSource);
					fallback.setSources(dataSources.sources);
					fallback.loadSource(virtualSource);
					virtualSensorPane.add(fallback);
					virtualSensor = fallback;
					helpText.setText(fallback.getHelpText());
					break;
					
				case 135: // passthrough
					PassthroughVirtualSensor passthrough = new PassthroughVirtualSensor(virtualSource);
					passthrough.setSources(dataSources.sources);
					passthrough.loadSource(virtualSource);
					virtualSensorPane.add(passthrough);
					virtualSensor = passthrough;
					helpText.setText(passthrough.getHelpText());
					break;
			}

			// revalidate makes the box lay out the new child, and repaint redraws the area it now
			// covers.
			virtualSensorPane.revalidate();
			virtualSensorPane.repaint();
		}
		catch (Error | Exception e)
		{
			// Any failure is logged, reported in a dialog, and closes the window through dispose.
			// This includes a null dataSources when loadSource is called before setSources.
			Log.error("SmartzoneVirtualSensorManagementDialog", "Error loading in existing virtual sensor, warning and disposing: ", e);
			JOptionPane.showMessageDialog(window, TR.get("This Virtual Sensor could not be loaded."), TR.get("Error"), JOptionPane.ERROR_MESSAGE);
			dispose();
		}
	}

	/**
	 * Rebuild the virtual sensor panel based on the user selection from the dropdown
	 * @param type
	 */
	public void typeChange(int type)
	{
		// Any current component is removed first. The listener runs this only when edit is false,
		// so in practice it replaces a panel the user built by hand.
		if (virtualSensor != null)
		{
			virtualSensorPane.removeAll();
			virtualSensor = null;
			edit = false; // just in case we're editing - stop it!
		}

		// Type 0 and any id not listed leave the pane empty and virtualSensor null, and the help
		// text keeps its last value.
		switch (type)
		{
			case 128: // average
				// The components are built with null because this starts a blank sensor. None of
				// the constructors read their argument.
				AverageVirtualSensor avg = new AverageVirtualSensor(null);
				// Each component gets its own list of the available sources, appended from the
				// message's array.
				avg.setSources(dataSources.sources);
				virtualSensorPane.add(avg);
				virtualSensor = avg;
				helpText.setText(avg.getHelpText());
				break;
				
			case 129: // minimum
				MinimumVirtualSensor min = new MinimumVirtualSensor(null);
				min.setSources(dataSources.sources);
				virtualSensorPane.add(min);
				virtualSensor = min;
				helpText.setText(min.getHelpText());
				break;

			case 130: // maximum
				MaximumVirtualSensor max = new MaximumVirtualSensor(null);
				max.setSources(dataSources.sources);
				virtualSensorPane.add(max);
				virtualSensor = max;
				helpText.setText(max.getHelpText());
				break;
				
			case 131: // speed and distance
				PointAnchorVirtualSensor anchor = new PointAnchorVirtualSensor(null);
				anchor.setSources(dataSources.sources);
				virtualSensorPane.add(anchor);
				virtualSensor = anchor;
				helpText.setText(anchor.getHelpText());
				break;
				
			case 132: // distance
				DistanceVirtualSensor distance = new DistanceVirtualSensor(null);
				distance.setSources(dataSources.sources);
				virtualSensorPane.add(distance);
				virtualSensor = distance;
				helpText.setText(distance.getHelpText());
				break;
			
			case 133: // speed to travel time
				SpeedToTravelTimeVirtualSensor travel = new SpeedToTravelTimeVirtualSensor(null);
				travel.setSources(dataSources.sources);
				virtualSensorPane.add(travel);
				virtualSensor = travel;
				helpText.setText(travel.getHelpText());
				break;
				
			case 134: // fallback
				FallbackVirtualSensor fallback = new FallbackVirtualSensor(null);
				fallback.setSources(dataSources.sources);
				virtualSensorPane.add(fallback);
				virtualSensor = fallback;
				helpText.setText(fallback.getHelpText());
				break;
			
			case 135: // passthrough
				PassthroughVirtualSensor pass = new PassthroughVirtualSensor(null);
				pass.setSources(dataSources.sources);
				virtualSensorPane.add(pass);
				virtualSensor = pass;
				helpText.setText(pass.getHelpText());
				break;
		}

		virtualSensorPane.revalidate();
		virtualSensorPane.repaint();
	}

	/**
	 * This is the base component for the different types of virtual sensors.
	 * Not all of these may be required for other implemented classes
	 */
	private abstract class VirtualSensorComponent extends JComponent
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Every source the user may pick from, filled by setSources and searched by loadSource.
		 */
		protected ArrayList<ItsSource> dataSources = new ArrayList<ItsSource>();
		/**
		 * Chosen sources for the list types (Minimum, Maximum, Average, Fallback, and the targets
		 * of Speed and Distance). The single-slot types keep their choice in their own anchor
		 * fields instead.
		 */
		protected ArrayList<ItsSource> selectedDataSources = new ArrayList<ItsSource>();
		protected ListCellRenderer<ItsSource> sourceCellRenderer;

		public VirtualSensorComponent()
		{
			// A default cap that every subclass replaces with its own 1080-wide bounds.
			setMaximumSize(new Dimension(600, 300));	
			sourceCellRenderer = new SourceCellComponentRenderer<ItsSource>();
		}
		
		abstract public ItsSource getVirtualSensor();
		abstract public void addSource(List<ItsSource> srcs, JPanel which);
		abstract public void removeSource(ItsSource s, JPanel which);
		abstract public String getHelpText();
		abstract public boolean validateSensor();
		abstract public void loadSource(ItsSource s);

		public void setSources(ItsSource[] sources)
		{
			// This appends rather than replaces, so calling it twice lists each source twice. A
			// null array throws here.
			for (ItsSource s : sources)
				dataSources.add(s);
		}
		
		/**
		 * Opens a ListDialog over every available source. When filter is true, only sources whose
		 * readingType lies in filterBottom..filterTop inclusive are offered. For example, 128 and
		 * 135 keep just the ids in SENSOR_TYPE_ID. Every caller in this file passes false. Any
		 * error is logged and null is returned, which callers treat as no selection.
		 */
		public List<ItsSource> selectSources(boolean filter, int filterBottom, int filterTop)
		{
			try
			{
				if (filter)
				{
					ArrayList<ItsSource> tempSources = new ArrayList<ItsSource>();
					
					for (ItsSource its : dataSources) {
						// Both bounds are inclusive, so a source whose readingType equals either
						// limit is offered.
						if (its.readingType >= filterBottom && its.readingType <= filterTop)
							tempSources.add(its);
					}
					
					ListDialog<ItsSource> dialog = new ListDialog<ItsSource>();
					List<ItsSource> srcs = dialog.getSelections(
							"Please select a data source for the condition",
							"Select", tempSources.toArray(new ItsSource[0]), sourceCellRenderer);
					return srcs;
				}
				else
				{
					ListDialog<ItsSource> dialog = new ListDialog<ItsSource>();
					List<ItsSource> srcs = dialog.getSelections(
							"Please select a data source for the condition",
							"Select", dataSources.toArray(new ItsSource[0]), sourceCellRenderer);
					return srcs;
				}
			}
			catch (Error | Exception e)
			{
				Log.error("SmartzoneVirtualSensorManagementDialog", "Something went wrong with data source selections ", e);
				return null;
			}
		}
	}
	
	/**
	 * Minimum Virtual Sensor component. Contains the creation area for the minimum virtual sensor.
	 */
	private class MinimumVirtualSensor extends VirtualSensorComponent
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Holds the add row first, followed by one DataSourceComponent per chosen source in the
		 * order they were added.
		 */
		JPanel sourcesPanel;
		/**
		 * Stored as tolerateAbsentSources on the built sensor and restored by loadSource.
		 */
		JCheckBox tolerateMissingSources;
		JScrollPane scrollPane;

		public MinimumVirtualSensor(ItsSource s)
		{
			super();

			BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS);
			setLayout(layout);
			// The fixed width of 1080 bounds this component inside the dialog's vertical box, and
			// its height may grow up to 5000.
			setMinimumSize(new Dimension(1080, 100));
			setMaximumSize(new Dimension(1080, 5000));

			Box line = Box.createHorizontalBox();

			sourcesPanel = new JPanel();
			sourcesPanel.setLayout(new BoxLayout(sourcesPanel, BoxLayout.PAGE_AXIS));
			sourcesPanel.setBorder(BorderFactory.createTitledBorder("Sensor Sources"));
			
			scrollPane = new JScrollPane();
			scrollPane.setPreferredSize(new Dimension(600, 200));
			scrollPane.setMaximumSize(new Dimension(600, 300));
			
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			
			scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			// The sources panel scrolls on its own inside a preferred area of 600 by 200, with a
			// vertical bar only.
			scrollPane.setViewportView(sourcesPanel);
			
			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			add(line);

			line = Box.createHorizontalBox();
			line.add(scrollPane);
			line.add(Box.createHorizontalGlue());
			add(line);

			// The add row has no source. Its + button calls addSource(null, sourcesPanel), which
			// opens the picker.
			DataSourceComponent addBtn = new DataSourceComponent(null, this, true, sourcesPanel);
			sourcesPanel.add(addBtn);
			
			 tolerateMissingSources = new JCheckBox("Tolerate Absent Data Sources");
			 tolerateMissingSources.setMargin(new Insets(0, 10, 0, 0));
			 tolerateMissingSources.setToolTipText("A missing data source will not cause an error and the sensor will function normally with the available sensors");
			 
			 line = Box.createHorizontalBox();
			 line.add(tolerateMissingSources);
			 line.add(Box.createHorizontalGlue());
			 add(line);
		}
		
		public ItsSource getVirtualSensor()
		{
			// Only the plain id of each chosen source is stored, in the order added, under reading
			// type 129. Latitude and longitude get the same fixed value that every type in this
			// dialog writes.
			ItsSource virtual = new ItsSource();
			virtual.sourceIDs = new ArrayList<String>();

			for (ItsSource s : selectedDataSources)
				virtual.sourceIDs.add(s.id);
			
			virtual.readingType = 129;
			virtual.name = title.getText();
			virtual.latitude = -2290.0;
			virtual.longitude = -2290.0;
			virtual.tolerateAbsentSources = tolerateMissingSources.isSelected();
			
			return virtual;
		}
		
		@Override
		public void addSource(List<ItsSource> srcs, JPanel which)
		{
			// A null list means the + button was pressed, so the picker is opened. loadSource
			// passes a ready list instead and skips the dialog.
			if (srcs == null)
				srcs = selectSources(false, 0, 0);
			
			// A null result from the picker, including a selectSources failure, leaves the panel
			// unchanged.
			if (srcs != null)
			{
				for (ItsSource s : srcs)
				{
					// Each source gets a row and is added to selectedDataSources. Duplicates are
					// not checked, so picking the same source twice gives two rows and two ids.
					DataSourceComponent newSource = new DataSourceComponent(s, this, false, which);
					newSource.setAlignmentX(Box.LEFT_ALIGNMENT);
					which.add(newSource);
					repaint();
					which.revalidate();
					which.repaint();
					selectedDataSources.add(s);
				}
			}
		}
		
		@Override
		public void removeSource(ItsSource s, JPanel which)
		{
			// Rows are matched by reference to the same ItsSource object, and the which argument
			// is ignored in favor of sourcesPanel. getComponents returns an array, so removing
			// during the loop is allowed. If one object was added twice, both rows match and each
			// remove call drops one matching list entry.
			for (Component c : sourcesPanel.getComponents())
			{
				if (c instanceof DataSourceComponent)
				{
					DataSourceComponent dp = (DataSourceComponent) c;
					if (s == dp.source)
					{
						sourcesPanel.remove(c);
						selectedDataSources.remove(s);
					}
				}
			}
			
			sourcesPanel.revalidate();
			sourcesPanel.repaint();
		}
		
		@Override
		public String getHelpText()
		{
			return TR.get("This virtual sensor type will report the minimum values of the data sources it is provided. "
					+ "You may provide this virtual sensor with the data from another virtual sensor or you may proceed with a physical data source.");
		}
		
		@Override
		public boolean validateSensor()
		{
			// Checks the title, then that at least one source is chosen, and shows only the first
			// failure.
			if (title.getText() == null || title.getText().isEmpty())
			{
				JOptionPane.showMessageDialog(window, "Please enter a title.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if (selectedDataSources == null || selectedDataSources.size() == 0)
			{
				JOptionPane.showMessageDialog(window, "Please provide data sources.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			return true;
		}
		
		@Override
		public void loadSource(ItsSource s)
		{
			if (s == null)
				return;
			
			// Each stored id is resolved against the available sources. An id that passes
			// ItsSource.isQualifiedSourceId is compared with each source's qualified id, and any
			// other id with its plain id. The first match is used. Unmatched ids are logged and
			// dropped, and several matches are logged but the first is still used.
			List<ItsSource> srcs = new ArrayList<ItsSource>();
			for (String sourceID: s.sourceIDs) {
				
				int numberOfMatches = 0;
				ItsSource foundSource = null;
				for(ItsSource availableSource: dataSources)
				{
				    boolean matches = false;
				    
				    if( ItsSource.isQualifiedSourceId(sourceID) )
				        matches = sourceID.equals(availableSource.getQualifiedSourceId());
				    else
				        matches = sourceID.equals(availableSource.id);
				    
				    if( matches) {
				    	if( foundSource == null )
				    		foundSource = availableSource;
				    	
				    	++numberOfMatches;
				    }
				}
				
				if( foundSource != null )
					srcs.add(foundSource);
				else
					Log.error(LOG_ID, "no source found for id="+sourceID);
				
				if( numberOfMatches > 1 )
					Log.error(LOG_ID, "found %d sources matching for id=%s", numberOfMatches, sourceID);
			}
			
			// addSource with a non-null list skips the picker and adds every resolved source as a
			// row.
			addSource(srcs, sourcesPanel);
			
			// disable the type dropdown so they know what they're actually editing
			typeDropdown.setSelectedIndex(3);
			typeDropdown.setEnabled(false);
			
			title.setText(s.name);
			// Restored after the rows, because the checkbox is independent of the source list.
			tolerateMissingSources.setSelected(s.tolerateAbsentSources);
		}
	}
	
	/**
	 * Maximum Virtual Sensor component. Contains the creation area for the maximum virtual sensor
	 */
	private class MaximumVirtualSensor extends VirtualSensorComponent
	{
		private static final long serialVersionUID = 1L;

		JPanel sourcesPanel;
		JScrollPane scrollPane;
		JCheckBox tolerateMissingSources;
		/**
		 * When checked, the spinner's value is saved as the sensor's constant.
		 */
		private JCheckBox useConstant;
		/**
		 * The constant spinner runs from 0 to 999,999,999 in steps of 0.1 and starts at 0.
		 */
		SpinnerNumberModel constantModel = new SpinnerNumberModel(0.0d,0.0d, 9.99999999E8, 0.1);
		
		public MaximumVirtualSensor(ItsSource s)
		{
			super();

			BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS);
			setLayout(layout);
			setMinimumSize(new Dimension(1080, 100));
			setMaximumSize(new Dimension(1080, 5000));

			Box line = Box.createHorizontalBox();

			sourcesPanel = new JPanel();
			sourcesPanel.setLayout(new BoxLayout(sourcesPanel, BoxLayout.PAGE_AXIS));
			sourcesPanel.setBorder(BorderFactory.createTitledBorder("Sensor Sources"));
			
			scrollPane = new JScrollPane();
			scrollPane.setPreferredSize(new Dimension(600, 200));
			scrollPane.setMaximumSize(new Dimension(600, 300));
			
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			
			scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			scrollPane.setViewportView(sourcesPanel);
			
			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			add(line);

			line = Box.createHorizontalBox();
			line.add(scrollPane);
			line.add(Box.createHorizontalGlue());
			add(line);

			DataSourceComponent addBtn = new DataSourceComponent(null, this, true, sourcesPanel);
			sourcesPanel.add(addBtn);
			
			add(Box.createVerticalStrut(12));
			
			// Here we replace their max value with a constant is they pass a value.
			line = Box.createHorizontalBox();
			add(line);
			
			useConstant = new JCheckBox(TR.get("Use Constant Value:") + " ");
			line.add(useConstant);
			
			JSpinner constant = new JSpinner(constantModel);
			// Widens the spinner's maximum width so the row can stretch it, while keeping its
			// preferred height.
			rationalize(constant);
			line.add(constant);
			

			tolerateMissingSources = new JCheckBox("Tolerate Absent Data Sources");
			tolerateMissingSources.setMargin(new Insets(0, 10, 0, 0));
			tolerateMissingSources.setToolTipText("A missing data source will not cause an error and the sensor will function normally with the available sensors");
			 
			line = Box.createHorizontalBox();
			line.add(tolerateMissingSources);
			line.add(Box.createHorizontalGlue());
			add(line);
		}
		
		public ItsSource getVirtualSensor()
		{
			ItsSource virtual = new ItsSource();
			virtual.sourceIDs = new ArrayList<String>();

			for (ItsSource s : selectedDataSources)
				virtual.sourceIDs.add(s.id);
			
			virtual.readingType = 130;
			virtual.name = title.getText();
			virtual.latitude = -2290.0;
			virtual.longitude = -2290.0;
			// When the box is unchecked, -2290.0 is written. loadSource treats any negative
			// constant as unset, so only values of 0 or more come back as a constant.
			virtual.constant = useConstant.isSelected() ? constantModel.getNumber().doubleValue() : -2290.0;
			virtual.tolerateAbsentSources = tolerateMissingSources.isSelected();
			
			return virtual;
		}
		
		@Override
		public void addSource(List<ItsSource> srcs, JPanel which)
		{
			if (srcs == null)
				srcs = selectSources(false, 0, 0);
			
			if (srcs != null)
			{
				for (ItsSource s : srcs)
				{
					DataSourceComponent newSource = new DataSourceComponent(s, this, false, which);
					newSource.setAlignmentX(Box.LEFT_ALIGNMENT);
					which.add(newSource);
					repaint();
					which.revalidate();
					which.repaint();
					// selectedDataSources keeps the same order as the rows, and getVirtualSensor
					// writes ids in that order.
					selectedDataSources.add(s);
				}
			}
		}
		
		@Override
		public void removeSource(ItsSource s, JPanel which)
		{
			for (Component c : sourcesPanel.getComponents())
			{
				if (c instanceof DataSourceComponent)
				{
					DataSourceComponent dp = (DataSourceComponent) c;
					if (s == dp.source)
					{
						sourcesPanel.remove(c);
						// ArrayList.remove drops the first entry equal to s, one per matching row.
						selectedDataSources.remove(s);
					}
				}
			}
			
			sourcesPanel.revalidate();
			sourcesPanel.repaint();
		}
		
		@Override
		public String getHelpText()
		{
			return TR.get("This virtual sensor type will report the maximum values of the data sources it is provided. "
					+ "You may provide this virtual sensor with the data from another virtual sensor or you may proceed with a physical data source.");
		}
		
		@Override
		public boolean validateSensor()
		{
			// Same checks as the other list types: title first, then at least one source.
			if (title.getText() == null || title.getText().isEmpty())
			{
				JOptionPane.showMessageDialog(window, "Please enter a title.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if (selectedDataSources == null || selectedDataSources.size() == 0)
			{
				JOptionPane.showMessageDialog(window, "Please provide data sources.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			return true;
		}
		
		@Override
		public void loadSource(ItsSource s)
		{
			if (s == null)
				return;
			
			List<ItsSource> srcs = new ArrayList<ItsSource>();
			for (String sourceID: s.sourceIDs) {
				
				int numberOfMatches = 0;
				ItsSource foundSource = null;
				for(ItsSource availableSource: dataSources)
				{
				    boolean matches = false;
				    
				    if( ItsSource.isQualifiedSourceId(sourceID) )
				        matches = sourceID.equals(availableSource.getQualifiedSourceId());
				    else
				        matches = sourceID.equals(availableSource.id);
				    
				    if( matches) {
				    	if( foundSource == null )
				    		foundSource = availableSource;
				    	
				    	++numberOfMatches;
				    }
				}
				
				if( foundSource != null )
					srcs.add(foundSource);
				else
					Log.error(LOG_ID, "no source found for id="+sourceID);
				
				if( numberOfMatches > 1 )
					Log.error(LOG_ID, "found %d sources matching for id=%s", numberOfMatches, sourceID);
			}
			
			// Resolved sources are added in stored order without opening the picker.
			addSource(srcs, sourcesPanel);
			
			// disable the type dropdown so they know what they're actually editing
			typeDropdown.setSelectedIndex(2);
			typeDropdown.setEnabled(false);
			
			title.setText(s.name);
			tolerateMissingSources.setSelected(s.tolerateAbsentSources);
			// A constant of exactly 0 counts as set. For example, a stored 0.0 checks the box and
			// shows 0, while -2290.0 leaves it unchecked at the default 0.
			useConstant.setSelected(s.constant >= 0);
			if (s.constant >= 0)
				constantModel.setValue(s.constant);
		}
	}

	/**
	 * Average Virtual Sensor component. The UI for the average virtual sensor
	 */
	private class AverageVirtualSensor extends VirtualSensorComponent
	{
		private static final long serialVersionUID = 1L;

		JPanel sourcesPanel;
		JScrollPane scrollPane;
		/**
		 * Stored as tolerateAbsentSources and restored by loadSource, as in the other list types.
		 */
		JCheckBox tolerateMissingSources;

		public AverageVirtualSensor(ItsSource s)
		{
			super();

			BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS);
			setLayout(layout);
			setMinimumSize(new Dimension(1080, 100));
			setMaximumSize(new Dimension(1080, 5000));

			Box line = Box.createHorizontalBox();

			sourcesPanel = new JPanel();
			sourcesPanel.setLayout(new BoxLayout(sourcesPanel, BoxLayout.PAGE_AXIS));
			sourcesPanel.setBorder(BorderFactory.createTitledBorder("Sensor Sources"));
			
			scrollPane = new JScrollPane();
			scrollPane.setPreferredSize(new Dimension(600, 200));
			scrollPane.setMaximumSize(new Dimension(600, 300));
			
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			
			scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			scrollPane.setViewportView(sourcesPanel);
			
			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			add(line);

			line = Box.createHorizontalBox();
			line.add(scrollPane);
			line.add(Box.createHorizontalGlue());
			add(line);

			DataSourceComponent addBtn = new DataSourceComponent(null, this, true, sourcesPanel);
			sourcesPanel.add(addBtn);
			
			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			add(line);

			 tolerateMissingSources = new JCheckBox("Tolerate Absent Data Sources");
			 tolerateMissingSources.setMargin(new Insets(0, 10, 0, 0));
			 tolerateMissingSources.setToolTipText("A missing data source will not cause an error and the sensor will function normally with the available sensors");
			 
			 line = Box.createHorizontalBox();
			 line.add(tolerateMissingSources);
			 line.add(Box.createHorizontalGlue());
			 add(line);
		}
		
		public ItsSource getVirtualSensor()
		{
			ItsSource virtual = new ItsSource();
			virtual.sourceIDs = new ArrayList<String>();

			for (ItsSource s : selectedDataSources)
				virtual.sourceIDs.add(s.id);
			
			// Reading type 128 matches index 1 of SENSOR_TYPE_ID, the "Average" entry.
			virtual.readingType = 128;
			virtual.name = title.getText();
			virtual.latitude = -2290.0;
			virtual.longitude = -2290.0;
			virtual.tolerateAbsentSources = tolerateMissingSources.isSelected();
						
			return virtual;
		}
		
		@Override
		public void removeSource(ItsSource s, JPanel which)
		{
			// Matching is by object reference, as in the other list types, and the which argument
			// is not used.
			for (Component c : sourcesPanel.getComponents())
			{
				if (c instanceof DataSourceComponent)
				{
					DataSourceComponent dp = (DataSourceComponent) c;
					if (s == dp.source)
					{
						sourcesPanel.remove(c);
						selectedDataSources.remove(s);
					}
				}
			}
			
			sourcesPanel.revalidate();
			sourcesPanel.repaint();
		}
		
		@Override
		public String getHelpText()
		{
			return TR.get("This virtual sensor type will report the average values of the data sources it is provided. "
					+ "You may provide this virtual sensor with the data from another virtual sensor or you may proceed with a physical data source.");
		}
		
		@Override
		public void addSource(List<ItsSource> srcs, JPanel which)
		{
			// A null list comes from the + button and opens the picker; loadSource supplies its
			// own list.
			if (srcs == null)
				srcs = selectSources(false, 0, 0);
			
			if (srcs != null)
			{
				for (ItsSource s : srcs)
				{
					DataSourceComponent newSource = new DataSourceComponent(s, this, false, which);
					newSource.setAlignmentX(Box.LEFT_ALIGNMENT);
					which.add(newSource);
					repaint();
					which.revalidate();
					which.repaint();
					selectedDataSources.add(s);
				}
			}
		}
		
		@Override
		public boolean validateSensor()
		{
			// Checks the title, then that at least one source is chosen, and reports only the
			// first failure.
			if (title.getText() == null || title.getText().isEmpty())
			{
				JOptionPane.showMessageDialog(window, "Please enter a title.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if (selectedDataSources == null || selectedDataSources.size() == 0)
			{
				JOptionPane.showMessageDialog(window, "Please provide data sources.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			return true;
		}
		
		@Override
		public void loadSource(ItsSource s)
		{
			if (s == null)
				return;
			
			// Stored ids are resolved the same way as in MinimumVirtualSensor: by qualified id or
			// plain id, first match wins, and misses and duplicates are logged.
			List<ItsSource> srcs = new ArrayList<ItsSource>();
			for (String sourceID: s.sourceIDs) {
				
				int numberOfMatches = 0;
				ItsSource foundSource = null;
				for(ItsSource availableSource: dataSources)
				{
				    boolean matches = false;
				    
				    if( ItsSource.isQualifiedSourceId(sourceID) )
				        matches = sourceID.equals(availableSource.getQualifiedSourceId());
				    else
				        matches = sourceID.equals(availableSource.id);
				    
				    if( matches) {
				    	if( foundSource == null )
				    		foundSource = availableSource;
				    	
				    	++numberOfMatches;
				    }
				}
				
				if( foundSource != null )
					srcs.add(foundSource);
				else
					Log.error(LOG_ID, "no source found for id="+sourceID);
				
				if( numberOfMatches > 1 )
					Log.error(LOG_ID, "found %d sources matching for id=%s", numberOfMatches, sourceID);
			}
			
			addSource(srcs, sourcesPanel);
			
			// disable the type dropdown so they know what they're actually editing
			typeDropdown.setSelectedIndex(1);
			typeDropdown.setEnabled(false);
			
			title.setText(s.name);
			tolerateMissingSources.setSelected(s.tolerateAbsentSources);
		}
	}

	/**
	 * Point Anchor Virtual Sensor. A complicated Virtual Sensor with many options and configurations
	 */
	private class PointAnchorVirtualSensor extends VirtualSensorComponent
	{
		private static final long serialVersionUID = 1L;

		JPanel sourcesPanel;
		JPanel anchorPanel;
		JScrollPane scrollPane;
		/**
		 * Putting both radio buttons in this group makes them exclusive, so exactly one of the two
		 * modes is saved.
		 */
		ButtonGroup group = new ButtonGroup();
		/**
		 * The single anchor source, written first into sourceIDs. It stays null until one is
		 * picked.
		 */
		ItsSource anchor;
		JTextField bins;
		JRadioButton distanceButton;
		JRadioButton lowButton;
		JCheckBox tolerateMissingSources;
		private JSpinner maxDistanceSpinner;
		/**
		 * The spinner's current model. unitChange and loadSource replace it with a new one rather
		 * than changing its bounds.
		 */
		private SpinnerNumberModel maxDistanceSpinnerNumberModel;
		private JComboBox<String> unitsDropdown;
		final private String[] units = {"Miles", "Kilometers", "Feet", "Meters"};
		private JLabel unitsLabel;
		
		/**
		 * The unit index that the spinner's current value is expressed in, so unitChange knows
		 * which unit to convert from.
		 */
		private int previousUnitType = 0;

		public PointAnchorVirtualSensor(ItsSource s)
		{
			super();

			BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS);
			setLayout(layout);
			setMinimumSize(new Dimension(1080, 100));
			setMaximumSize(new Dimension(1080, 5000));

			// anchor point choice panel
			anchorPanel = new JPanel() {

				private static final long serialVersionUID = 1L;

				// The fixed preferred size of 600 by 100 keeps the anchor box the same height
				// whether it shows the add row or a chosen source.
				@Override
			    public Dimension getPreferredSize() {
			        return new Dimension(600,100);
			    }
			};
			anchorPanel.setLayout(new BoxLayout(anchorPanel, BoxLayout.PAGE_AXIS));
			anchorPanel.setBorder(BorderFactory.createTitledBorder("Anchor Point"));
			
			// source selection panel
			sourcesPanel = new JPanel();
			sourcesPanel.setLayout(new BoxLayout(sourcesPanel, BoxLayout.PAGE_AXIS));
			sourcesPanel.setBorder(BorderFactory.createTitledBorder("Sensor Sources"));
			
			scrollPane = new JScrollPane();
			scrollPane.setPreferredSize(new Dimension(600, 200));
			scrollPane.setMaximumSize(new Dimension(600, 300));
			
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			
			scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			scrollPane.setViewportView(sourcesPanel);
			
			Box line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			add(line);

			line = Box.createHorizontalBox();
			line.add(anchorPanel);
			line.add(Box.createHorizontalGlue());
			line.add(Box.createVerticalStrut(12));
			line.setMinimumSize(new Dimension(1080, 100));
			add(line);

			line = Box.createHorizontalBox();
			line.add(scrollPane);
			line.add(Box.createHorizontalGlue());
			add(line);

			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(10));
			add(line);
			
			line = Box.createHorizontalBox();
			JLabel guide = new JLabel("Enter comma separated speed bins (eg: 25, 25, 45, 35)", SwingConstants.LEFT);
			line.add(guide);
			line.add(Box.createHorizontalGlue());
			guide.setBorder(new EmptyBorder(10, 10, 0, 10));
			add(line);
			
			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(6));
			add(line);
			
			line = Box.createHorizontalBox();
			bins = new JTextField(30);
			// Default bins are 25 and 55 until the user or loadSource replaces them.
			bins.setText("25,55");
			
			Dimension d = bins.getPreferredSize();
			// Caps the bins field at 100 pixels wide. The same Dimension d later caps the max
			// distance spinner.
			d.width = 100;
			bins.setMaximumSize(d);
			
			line.add(new JLabel("  "));
			line.add(bins);
			line.add(Box.createHorizontalGlue());
			
			bins.setAlignmentX(Box.LEFT_ALIGNMENT);
			add(line);
			
			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			add(line);
			
			line = Box.createHorizontalBox();
			lowButton = new JRadioButton(TR.get("Provide lowest speed of source set"));
			lowButton.setSelected(true);
			line.add(new JLabel("  "));
			line.add(lowButton);
			line.add(Box.createHorizontalGlue());
			add(line);
			
			line = Box.createHorizontalBox();
			distanceButton = new JRadioButton(TR.get("Provide distance to closest bin with given speed"));
			distanceButton.setSelected(true);
			line.add(new JLabel("  "));
			line.add(distanceButton);
			line.add(Box.createHorizontalGlue());
			add(line);

			// Both buttons were set selected above. ButtonGroup.add keeps the first selected
			// member and deselects later ones, so lowButton starts selected.
			group.add(lowButton);
			group.add(distanceButton);

			DataSourceComponent addBtn = new DataSourceComponent(null, this, true, sourcesPanel);
			sourcesPanel.add(addBtn);
			
			// The anchor box gets its own add row, so its + button calls addSource with
			// anchorPanel and fills the anchor slot.
			DataSourceComponent anchorButton = new DataSourceComponent(null, this, true, anchorPanel);
			anchorPanel.add(anchorButton);
			
			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			add(line);
			
			// Max valid distance starts at 5.0 within 0.1 to 100 with a step of 0.1, in miles, the
			// unit the dropdown starts on.
			maxDistanceSpinner = new JSpinner(maxDistanceSpinnerNumberModel=new SpinnerNumberModel(5.0d, .1d, 100d, .1d));
			maxDistanceSpinner.setMaximumSize(d);
			line = Box.createHorizontalBox();
			line.add(new JLabel(TR.get("   Max Valid Distance:") + " "));
			line.add(maxDistanceSpinner);
			unitsLabel = new JLabel("Miles");
			line.add(unitsLabel);
			line.add(Box.createHorizontalGlue());
			add(line);
			
			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			add(line);
			
			unitsDropdown = new JComboBox<String>(units);
			unitsDropdown.setPrototypeDisplayValue("XXXXXXXXXXXX");
			Dimension preferredSize = unitsDropdown.getPreferredSize();
			unitsDropdown.setMaximumSize(preferredSize);
			
			// update the field text when someone changes the units
			unitsDropdown.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						unitChange();			
					}
				}
			});
			
			line = Box.createHorizontalBox();
			line.add(new JLabel(TR.get("   Units:") + " "));
			line.add(unitsDropdown);
			line.add(Box.createHorizontalGlue());
			add(line);

			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			add(line);
			
			tolerateMissingSources = new JCheckBox("Tolerate Absent Data Sources");
			// Unlike the other types, this one starts with tolerating absent sources turned on.
			tolerateMissingSources.setSelected(true);
			tolerateMissingSources.setMargin(new Insets(0, 10, 0, 0));
			tolerateMissingSources.setToolTipText("A missing data source will not cause an error and the sensor will function normally with the available sensors");
			 
			line = Box.createHorizontalBox();
			line.add(tolerateMissingSources);
			line.add(Box.createHorizontalGlue());
			add(line);
		}
		
		/**
		 * sourceIDs is positional: index 0 is the anchor and the chosen targets follow. loadSource
		 * relies on this order when reading it back. A null anchor or an unparsable bin throws,
		 * which is logged and becomes a null return.
		 */
		public ItsSource getVirtualSensor()
		{
			try
			{
				ItsSource src = new ItsSource();
				src.readingType = 131;
				src.name = title.getText();
				
				src.latitude = -2290.0;
				src.longitude = -2290.0;
				
				src.sourceIDs = new ArrayList<String>();
				src.sourceIDs.add(anchor.id);

				for (ItsSource s : selectedDataSources)
					src.sourceIDs.add(s.id);
				
				// configure
				String binText = bins.getText();
				// For example, " 25, 45 ,35" becomes "25,45,35" and then [25, 45, 35].
				// String.split drops trailing empty strings, so "25," gives [25], but ",25" leaves
				// an empty first piece that fails to parse.
				binText = binText.replaceAll("\\s","");
				String[] binValues = binText.split(",");
				int[] binNums = new int[binValues.length];
				for (int i =0; i<binValues.length;i++)
					binNums[i] = Integer.parseInt(binValues[i]);
				
				src.speedBins = binNums;

				// true means report the lowest speed of the set; false means the distance to the
				// closest bin with the given speed.
				src.virtualReturnsSpeed = lowButton.isSelected();
				src.tolerateAbsentSources = tolerateMissingSources.isSelected();
				
				// convert the value for storage
				int unitType = unitsDropdown.getSelectedIndex();
				if (unitType == 0)src.maxSensorDistance = Double.parseDouble(maxDistanceSpinner.getValue().toString()); // if miles, we don't do anything because that's what we work in
				if (unitType == 1)
				{
					double kiloValue = convert(0, 1, Double.parseDouble(maxDistanceSpinner.getValue().toString()));
					src.maxSensorDistance = round(kiloValue, 2);
				}
				if (unitType == 2)
				{
					double feetValue = convert(0, 2, Double.parseDouble(maxDistanceSpinner.getValue().toString()));
					src.maxSensorDistance = round(feetValue, 2);
				}
				if (unitType == 3)
				{
					double meterValue = convert(0, 3, Double.parseDouble(maxDistanceSpinner.getValue().toString()));
					src.maxSensorDistance = round(meterValue, 2);
				}
				
				return src;
			}
			catch (Error | Exception e)
			{
				Log.error("SmartzoneVirtualSensorManagementDialog", "Error generating point anchor virtual sensor source ", e);
			}
			
			return null;
		}
		
		@Override
		public void removeSource(ItsSource s, JPanel which)
		{
			// The which argument picks the slot: the target list, or the anchor box whose add row
			// must be restored.
			if (which == sourcesPanel)
			{
				for (Component c : sourcesPanel.getComponents())
				{
					if (c instanceof DataSourceComponent)
					{
						DataSourceComponent dp = (DataSourceComponent) c;
						if (s == dp.source)
						{
							sourcesPanel.remove(c);
							selectedDataSources.remove(s);
						}
					}
				}
				
				sourcesPanel.revalidate();
				sourcesPanel.repaint();
			}
			
			if (which == anchorPanel)
			{
				for (Component c : anchorPanel.getComponents())
				{
					if (c instanceof DataSourceComponent)
					{
						DataSourceComponent dp = (DataSourceComponent) c;
						if (s == dp.source)
						{
							// addSource cleared the anchor box with removeAll, so removing the
							// anchor row puts a fresh add row back and clears anchor.
							anchorPanel.remove(c);
							
							DataSourceComponent anchorButton = new DataSourceComponent(null, this, true, anchorPanel);
							anchorPanel.add(anchorButton);
							
							anchor = null;
						}
					}
				}
				
				anchorPanel.revalidate();
				anchorPanel.repaint();
			}
		}
		
		@Override
		public String getHelpText()
		{
			return TR.get("This Speed and Distance virtual sensor uses one data source as an anchor point as well as a set of other data "
					+ "sources to provide either the distance to the closest bin with the given speed, or the lowest speed of the source set.");
		}
		
		@Override
		public void addSource(List<ItsSource> srcs, JPanel which)
		{
			if (srcs == null)
			{
				srcs = selectSources(false, 0, 0);
			}
			
			if (srcs != null)
			{
				// An empty selection changes nothing in either panel.
				if (srcs.size() > 0)
				{
					for(ItsSource s: srcs)
					{
						if (which == sourcesPanel)
						{
							DataSourceComponent newSource = new DataSourceComponent(s, this, false, which);
							newSource.setAlignmentX(Box.LEFT_ALIGNMENT);
							which.add(newSource);
							repaint();
							which.revalidate();
							which.repaint();
							selectedDataSources.add(s);
						}
						
						// removeAll drops the add row and any earlier anchor, so if several
						// sources are chosen at once, the last one in the list stays as the
						// anchor.
						if (which == anchorPanel)
						{
							anchorPanel.removeAll();
							
							DataSourceComponent newSource = new DataSourceComponent(s, this, false, which);
							newSource.setAlignmentX(Box.LEFT_ALIGNMENT);
							which.add(newSource);
							repaint();
							which.revalidate();
							which.repaint();
							
							anchor = s;
						}
					}
				}
			}
		}
		
		@Override
		public boolean validateSensor()
		{
			if (title.getText() == null || title.getText().isEmpty())
			{
				JOptionPane.showMessageDialog(window, "Please enter a title.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			// Checks run in order: title, anchor, at least one target, then non-empty bins text.
			// Whether the bins parse is found only when getVirtualSensor runs.
			if (anchor == null)
			{
				JOptionPane.showMessageDialog(window, "Please select an anchor point data source.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if (selectedDataSources == null || selectedDataSources.size() == 0)
			{
				JOptionPane.showMessageDialog(window, "Please provide data sources.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if (bins.getText() == null || bins.getText().isEmpty())
			{
				JOptionPane.showMessageDialog(window, "Please enter bin values.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			return true;
		}
		
		@Override
		public void loadSource(ItsSource s)
		{
			if (s == null)
				return;
			
			List<ItsSource> srcs = new ArrayList<ItsSource>();
			List<ItsSource> srcsAnchor = new ArrayList<ItsSource>();
			// The first stored id that resolves becomes the anchor and every later one a target,
			// matching getVirtualSensor's order. If the first stored id has no match, the next id
			// that does match takes the anchor slot.
			boolean first = true;
			for (String sourceID: s.sourceIDs) {
				int numberOfMatches = 0;
				ItsSource foundSource = null;
				for(ItsSource availableSource: dataSources)
				{
				    boolean matches = false;
				    
				    if( ItsSource.isQualifiedSourceId(sourceID) )
				        matches = sourceID.equals(availableSource.getQualifiedSourceId());
				    else
				        matches = sourceID.equals(availableSource.id);
				    
				    if( matches) {
				    	if( foundSource == null )
				    		foundSource = availableSource;
				    	
				    	++numberOfMatches;
				    }
				}
				
				if( foundSource != null )
				{
					// the first found source is the anchor, the rest are the targets
					if (first)
					{
						srcsAnchor.add(foundSource);
						first = false;
					}
					else
						srcs.add(foundSource);
				}
				else
					Log.error(LOG_ID, "no source found for id="+sourceID);
				
				if( numberOfMatches > 1 )
					Log.error(LOG_ID, "found %d sources matching for id=%s", numberOfMatches, sourceID);
			}
			
			if (s.speedBins != null)
			{
				// Rebuilds the bins text; for example, [25, 45, 35] becomes "25,45,35". With null
				// speedBins, the default "25,55" stays.
				StringBuilder speedBins = new StringBuilder();
				for (int i = 0; i < s.speedBins.length; i++)
				{
					speedBins.append(Integer.toString(s.speedBins[i]));
					if (i < s.speedBins.length - 1)
						speedBins.append(",");
				}
				
				bins.setText(speedBins.toString());
			}
			
			if (s.virtualReturnsSpeed)
				lowButton.setSelected(true);
			else
				distanceButton.setSelected(true);
			
			// The anchor loads before the targets. Both calls skip the picker because the lists
			// are non-null, and an empty anchor list leaves the add row in place.
			addSource(srcsAnchor, anchorPanel);
			addSource(srcs, sourcesPanel);
			
			// disable the type dropdown so they know what they're actually editing
			typeDropdown.setSelectedIndex(4);
			typeDropdown.setEnabled(false);
			
			title.setText(s.name);
			tolerateMissingSources.setSelected(s.tolerateAbsentSources);
			
			// The stored distance is in miles, and a freshly built component's units dropdown is
			// still on Miles, so the value goes straight into a new 0.1 to 100 model after
			// clamping. For example, 250 shows as 100 and 0 shows as 0.1.
			double maxValue = s.maxSensorDistance;
			if (maxValue <= 0.0)		
				maxValue = 0.1;
			
			if (maxValue >= 100.0)
				maxValue = 100.0;
			
			maxDistanceSpinnerNumberModel = new SpinnerNumberModel(maxValue, 0.1, 100.0, 0.1);
			maxDistanceSpinner.setModel(maxDistanceSpinnerNumberModel);
		}
	
		/**
		 * The spinner value is converted from previousUnitType to the new unit, and a model with
		 * that unit's bounds is swapped in: 0.1 to 100 in steps of 0.1 for miles and kilometers, 1
		 * to 20000 in steps of 1 for feet and meters. For example, 5 miles to feet is 26400,
		 * clamped to 20000; switching back gives 20000 / 5280 = 3.79, rounded to 3.8 miles.
		 */
		private void unitChange()
		{
			int unitType = unitsDropdown.getSelectedIndex();
			// The label follows the dropdown index, since units and the dropdown items are the
			// same array.
			unitsLabel.setText(units[unitType]);
			double currentValue = Double.parseDouble(maxDistanceSpinner.getValue().toString());
			double conversion = convert(unitType, previousUnitType, currentValue); // get the conversion to the new units
			
			if (unitType == 0) // miles
			{
				double startValue = round(conversion, 1);
				if (startValue >= 100)
					startValue = 100;
				if (startValue <= .1)
					startValue = .1;
				maxDistanceSpinnerNumberModel = new SpinnerNumberModel(startValue, 0.1, 100d, 0.1);
			}
			
			if (unitType == 1) // kilometer
			{
				double startValue = round(conversion, 1);
				if (startValue >= 100)
					startValue = 100;
				if (startValue <= .1)
					startValue = .1;
				maxDistanceSpinnerNumberModel = new SpinnerNumberModel(startValue, 0.1, 100d, 0.1);
			}
			
			if (unitType == 2) // feet
			{
				double startValue = round(conversion, 0);
				if (startValue >= 20000)
					startValue = 20000;
				if (startValue <= 1)
					startValue = 1;
				maxDistanceSpinnerNumberModel = new SpinnerNumberModel(startValue, 1d, 20000d, 1d);
			}
			
			if (unitType == 3) // meter
			{
				double startValue = round(conversion, 0);
				if (startValue >= 20000)
					startValue = 20000;
				if (startValue <= 1)
					startValue = 1;
				maxDistanceSpinnerNumberModel = new SpinnerNumberModel(startValue, 1d, 20000d, 1d);
			}
			
			// The new value is now in this unit, so the next change converts from here.
			previousUnitType = unitType;
			maxDistanceSpinner.setModel(maxDistanceSpinnerNumberModel);
		}
	}
	
	/**
	 * Distance Virtual Sensor component. The UI for the distance virtual sensor
	 */
	private class DistanceVirtualSensor extends VirtualSensorComponent
	{
		private static final long serialVersionUID = 1L;
		JPanel sourcesPanel;
		/**
		 * Labelled "First Source". It holds either its add row or one chosen source, and that
		 * choice goes into anchor.
		 */
		JPanel anchorPanel;
		private ItsSource anchor;
		/**
		 * The second source, shown in sourcesPanel and written second into sourceIDs.
		 */
		private ItsSource finish;

		public DistanceVirtualSensor(ItsSource s)
		{
			super();

			BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS);
			setLayout(layout);
			setMinimumSize(new Dimension(1080, 100));
			setMaximumSize(new Dimension(1080, 5000));

			// anchor point choice panel
			anchorPanel = new JPanel() {
				private static final long serialVersionUID = 1L;

				@Override
				public Dimension getPreferredSize() {
					return new Dimension(600, 100);
			    }
			};
			anchorPanel.setLayout(new BoxLayout(anchorPanel, BoxLayout.PAGE_AXIS));
			anchorPanel.setBorder(BorderFactory.createTitledBorder("First Source"));
			
			// source selection panel
			sourcesPanel = new JPanel()
			{
				private static final long serialVersionUID = 1L;
				
				@Override
				public Dimension getPreferredSize() {
			        // Both boxes have the same fixed preferred size of 600 by 100, so they keep
			        // their height whether empty or filled.
			        return new Dimension(600,100);
			    }
			};
			sourcesPanel.setLayout(new BoxLayout(sourcesPanel, BoxLayout.PAGE_AXIS));
			sourcesPanel.setBorder(BorderFactory.createTitledBorder("Second Source"));		
			
			Box line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			add(line);

			line = Box.createHorizontalBox();
			line.add(anchorPanel);
			line.add(Box.createHorizontalGlue());
			line.add(Box.createVerticalStrut(12));
			line.setMinimumSize(new Dimension(1080, 100));
			add(line);
			
			line = Box.createHorizontalBox();
			line.add(sourcesPanel);
			line.add(Box.createHorizontalGlue());
			line.add(Box.createVerticalStrut(12));
			line.setMinimumSize(new Dimension(1080, 100));
			add(line);

			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(10));
			add(line);
			
			// Each of the two boxes gets its own add row, which fills that box's single slot.
			DataSourceComponent addBtn = new DataSourceComponent(null, this, true, sourcesPanel);
			sourcesPanel.add(addBtn);
			
			DataSourceComponent anchorButton = new DataSourceComponent(null, this, true, anchorPanel);
			anchorPanel.add(anchorButton);
			
			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			add(line);
		}
		
		/**
		 * Exactly two ids are stored, the first source and then the second, under reading type
		 * 132. If either is missing, reading .id throws, which is logged and gives null.
		 */
		public ItsSource getVirtualSensor()
		{
			try
			{
				ItsSource src = new ItsSource();
				src.readingType = 132;
				src.name = title.getText();
				
				src.latitude = -2290.0;
				src.longitude = -2290.0;
				
				src.sourceIDs = new ArrayList<String>();
				src.sourceIDs.add(anchor.id);
				src.sourceIDs.add(finish.id);
				
				return src;
			}
			catch (Error | Exception e)
			{
				Log.error("SmartzoneVirtualSensorManagementDialog", "Error generating point anchor virtual sensor source ", e);
			}
			
			return null;
		}
		
		@Override
		public void removeSource(ItsSource s, JPanel which)
		{
			// Each box restores its own add row after its source row is removed, and clears the
			// matching field (finish or anchor).
			if (which == sourcesPanel)
			{
				for (Component c : sourcesPanel.getComponents())
				{
					if (c instanceof DataSourceComponent)
					{
						DataSourceComponent dp = (DataSourceComponent) c;
						if (s == dp.source)
						{
							sourcesPanel.remove(c);
							
							DataSourceComponent sourcesButton = new DataSourceComponent(null, this, true, sourcesPanel);
							sourcesPanel.add(sourcesButton);
							
							finish = null;
						}
					}
				}
				
				sourcesPanel.revalidate();
				sourcesPanel.repaint();
			}
			
			if (which == anchorPanel)
			{
				for (Component c : anchorPanel.getComponents())
				{
					if (c instanceof DataSourceComponent)
					{
						DataSourceComponent dp = (DataSourceComponent) c;
						if (s == dp.source)
						{
							anchorPanel.remove(c);
							
							DataSourceComponent anchorButton = new DataSourceComponent(null, this, true, anchorPanel);
							anchorPanel.add(anchorButton);
							
							anchor = null;
						}
					}
				}
				
				anchorPanel.revalidate();
				anchorPanel.repaint();
			}
		}
		
		@Override
		public String getHelpText()
		{
			return TR.get("This virtual sensor computes the distance between two data sources."
					+"Both fields must be populated.");
		}
		
		@Override
		public void addSource(List<ItsSource> srcs, JPanel which)
		{
			// Unlike the other types, this calls ListDialog directly rather than selectSources, so
			// an exception from the picker is not caught here.
			if (srcs == null)
			{
				ListDialog<ItsSource> dialog = new ListDialog<ItsSource>();
				srcs = dialog.getSelections(
						"Please select a data source for the condition",
						"Select", dataSources.toArray(new ItsSource[0]), sourceCellRenderer);
			}
			
			if (srcs != null)
			{
				for (ItsSource s : srcs)
				{
					// Each box holds one source. removeAll clears the add row and any earlier
					// pick, so with several selections the last one stays.
					if (which == sourcesPanel)
					{
						sourcesPanel.removeAll();
						
						DataSourceComponent newSource = new DataSourceComponent(s, this, false, which);
						newSource.setAlignmentX(Box.LEFT_ALIGNMENT);
						which.add(newSource);
						repaint();
						which.revalidate();
						which.repaint();
						finish = s;
					}
					
					if (which == anchorPanel)
					{
						anchorPanel.removeAll();
						
						DataSourceComponent newSource = new DataSourceComponent(s, this, false, which);
						newSource.setAlignmentX(Box.LEFT_ALIGNMENT);
						which.add(newSource);
						repaint();
						which.revalidate();
						which.repaint();
						anchor = s;
					}
				}
			}
		}
		
		@Override
		public boolean validateSensor()
		{
			// Checks the title, then the first source, then the second, and stops at the first one
			// missing.
			if (title.getText() == null || title.getText().isEmpty())
			{
				JOptionPane.showMessageDialog(window, "Please enter a title.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if (anchor == null)
			{
				JOptionPane.showMessageDialog(window, "Please provide a starting data source.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if (anchor == null && finish == null)
			{
				JOptionPane.showMessageDialog(window, "Please provide two data sources.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if (finish == null)
			{
				JOptionPane.showMessageDialog(window, "Please provide an end point data source.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			return true;
		}
		
		@Override
		public void loadSource(ItsSource s)
		{
			if (s == null)
				return;
			
			List<ItsSource> srcs = new ArrayList<ItsSource>();
			List<ItsSource> srcsAnchor = new ArrayList<ItsSource>();
			boolean first = true;
			
			for (String sourceID: s.sourceIDs) {
				int numberOfMatches = 0;
				ItsSource foundSource = null;
				for(ItsSource availableSource: dataSources)
				{
					// Sources with a null id are printed to standard output. The plain-id
					// comparison still works for them because it calls equals on sourceID.
					if( availableSource.id == null) {
						System.out.printf("WTF????? A null ID? %s\n", availableSource);
					}
				    boolean matches = false;
				    
				    if( ItsSource.isQualifiedSourceId(sourceID) )
				        matches = sourceID.equals(availableSource.getQualifiedSourceId());
				    else
				        matches = sourceID.equals(availableSource.id);
				    
				    if( matches) {
				    	if( foundSource == null )
				    		foundSource = availableSource;
				    	
				    	++numberOfMatches;
				    }
				}
				
				// The first id that resolves goes to the first box and later ones to the second. A
				// second box given several sources keeps the last.
				if( foundSource != null )
				{
					// the first found source is the start point, the next one is the end point
					if (first)
					{
						srcsAnchor.add(foundSource);
						first = false;
					}
					else
						srcs.add(foundSource);
				}
				else
					Log.error(LOG_ID, "no source found for id="+sourceID);
				
				if( numberOfMatches > 1 )
					Log.error(LOG_ID, "found %d sources matching for id=%s", numberOfMatches, sourceID);
			}
			
			// No picker opens, because both lists are non-null. An empty list leaves that box's
			// add row in place.
			addSource(srcsAnchor, anchorPanel);
			addSource(srcs, sourcesPanel);
			
			// disable the type dropdown so they know what they're actually editing
			typeDropdown.setSelectedIndex(5);
			typeDropdown.setEnabled(false);
			
			title.setText(s.name);
		}
	}

	/**
	 * Speed To Travel Time Virtual Sensor component. The UI for the speed to travel time virtual sensor
	 */
	private class SpeedToTravelTimeVirtualSensor extends VirtualSensorComponent
	{
		private static final long serialVersionUID = 1L;
		
		JPanel anchorPanel;
		/**
		 * The single speed source. It is null until picked, and it is the only id this type
		 * stores.
		 */
		ItsSource anchor;
		private JSpinner spinner;
		private SpinnerNumberModel spinnerModel;
		private JComboBox<String> unitsDropdown;
		final private String[] units = {"Miles", "Kilometers", "Feet", "Meters"};
		private JLabel unitLabel;
		
		/**
		 * The unit the spinner's value is currently in, used by unitChange as the unit to convert
		 * from.
		 */
		private int previousUnitType = 0;

		public SpeedToTravelTimeVirtualSensor(ItsSource s)
		{
			super();

			BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS);
			setLayout(layout);
			setMinimumSize(new Dimension(1080, 100));
			setMaximumSize(new Dimension(1080, 5000));

			// anchor point choice panel
			anchorPanel = new JPanel() {
				private static final long serialVersionUID = 1L;

				@Override
			    public Dimension getPreferredSize() {
			        return new Dimension(600,100);
			    }
			};
			anchorPanel.setLayout(new BoxLayout(anchorPanel, BoxLayout.PAGE_AXIS));
			anchorPanel.setBorder(BorderFactory.createTitledBorder("Anchor Point"));
		
			Box line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			add(line);

			line = Box.createHorizontalBox();
			line.add(anchorPanel);
			line.add(Box.createHorizontalGlue());
			line.add(Box.createVerticalStrut(12));
			line.setMinimumSize(new Dimension(1080, 100));
			add(line);

			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(10));
			add(line);

			DataSourceComponent anchorButton = new DataSourceComponent(null, this, true, anchorPanel);
			anchorPanel.add(anchorButton);
			
			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			add(line);
			
			unitsDropdown = new JComboBox<String>(units);
			unitsDropdown.setPrototypeDisplayValue("XXXXXXXXXXXX");
			Dimension preferredSize = unitsDropdown.getPreferredSize();
			unitsDropdown.setMaximumSize(preferredSize);
			
			// update the field text when someone changes the units
			unitsDropdown.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						unitChange();			
					}
				}
			});
			
			line = Box.createHorizontalBox();
			line.add(new JLabel(TR.get("   Units:") + " "));
			line.add(unitsDropdown);
			line.add(Box.createHorizontalGlue());
			add(line);

			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			add(line);
			
			// The distance starts at 1.0 mile, within 0.1 to 100 in steps of 0.1, matching the
			// initial Miles selection.
			spinner = new JSpinner(spinnerModel=new SpinnerNumberModel(1.0d, .1d, 100d, .1d));
			Dimension d = spinner.getPreferredSize();
			spinner.setMaximumSize(d);
			line = Box.createHorizontalBox();
			line.add(new JLabel(TR.get("   Distance:") + " "));
			line.add(spinner);
			unitLabel = new JLabel("Miles");
			line.add(unitLabel);
			line.add(Box.createHorizontalGlue());
			add(line);
		}
		
		/**
		 * One id and the road distance converted to miles are stored, without the rounding the
		 * speed and distance type applies. For example, 1000 feet gives 1000 / 5280 = 0.18939
		 * miles.
		 */
		public ItsSource getVirtualSensor()
		{
			try
			{
				ItsSource src = new ItsSource();
				src.readingType = 133;
				src.name = title.getText();
				
				src.latitude = -2290.0;
				src.longitude = -2290.0;
				
				src.sourceIDs = new ArrayList<String>();
				
				src.sourceIDs.add(anchor.id);
				
				// convert the value for storage
				int unitType = unitsDropdown.getSelectedIndex();
				if (unitType == 0)src.roadDistance = Double.parseDouble(spinner.getValue().toString()); // if miles, we don't do anything because that's what we work in
				if (unitType == 1)
				{
					double kiloValue = convert(0, 1, Double.parseDouble(spinner.getValue().toString()));
					src.roadDistance = kiloValue;
				}
				if (unitType == 2)
				{
					double feetValue = convert(0, 2, Double.parseDouble(spinner.getValue().toString()));
					src.roadDistance = feetValue;
				}
				if (unitType == 3)
				{
					double meterValue = convert(0, 3, Double.parseDouble(spinner.getValue().toString()));
					src.roadDistance = meterValue;
				}
				
				return src;
			}
			catch (Error | Exception e)
			{
				Log.error("SmartzoneVirtualSensorManagementDialog", "Error generating point anchor virtual sensor source ", e);
			}
			
			return null;
		}
		
		@Override
		public void removeSource(ItsSource s, JPanel which)
		{
			// Only the anchor box exists here, so any other which value does nothing.
			if (which == anchorPanel)
			{
				for (Component c : anchorPanel.getComponents())
				{
					if (c instanceof DataSourceComponent)
					{
						DataSourceComponent dp = (DataSourceComponent) c;
						if (s == dp.source)
						{
							anchorPanel.remove(c);
							
							DataSourceComponent anchorButton = new DataSourceComponent(null, this, true, anchorPanel);
							anchorPanel.add(anchorButton);
							
							anchor = null;
						}
					}
				}
				
				anchorPanel.revalidate();
				anchorPanel.repaint();
			}
		}
		
		@Override
		public String getHelpText()
		{
			return TR.get("The Speed to Travel Time virtual sensor uses a single data source providing speed to "
					+ "provide the time to travel a given distance. Provide a data source and distance in the given "
					+ "fields, as well as a maximum distance to consider a point correctly deployed. "
					+ "Select feet/meter units for short distance precise measurements or mile/kilometer units for longer distances.");
		}
		
		@Override
		public void addSource(List<ItsSource> srcs, JPanel which)
		{
			if (srcs == null)
			{
				srcs = selectSources(false, 0, 0);
			}
			
			if (srcs != null)
			{
				for (ItsSource s : srcs)
				{
					// Sources are only placed in the anchor box. removeAll means the last of
					// several selections stays.
					if (which == anchorPanel)
					{
						anchorPanel.removeAll();
						
						DataSourceComponent newSource = new DataSourceComponent(s, this, false, which);
						newSource.setAlignmentX(Box.LEFT_ALIGNMENT);
						which.add(newSource);
						repaint();
						which.revalidate();
						which.repaint();
						anchor = s;
					}
				}
			}
		}
		
		@Override
		public boolean validateSensor()
		{
			// Checks the title, then that a speed source is chosen. The spinner's bounds keep the
			// distance in range.
			if (title.getText() == null || title.getText().isEmpty())
			{
				JOptionPane.showMessageDialog(window, "Please enter a title.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if (anchor == null)
			{
				JOptionPane.showMessageDialog(window, "Please select a speed data source.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}

			return true;
		}
		
		@Override
		public void loadSource(ItsSource s)
		{
			if (s == null)
				return;

			// Only plain ids are matched, the first hit wins, and misses are not logged. Any
			// exception here reaches the dialog's loadSource, which logs it, shows an error and
			// disposes the window.
			List<ItsSource> srcs = new ArrayList<ItsSource>();
			for (String sourceID: s.sourceIDs) {
				for (ItsSource availableSource : dataSources)
				{
					if (availableSource.id.equals(sourceID))
					{
						srcs.add(availableSource);
						break;
					}
				}
			}
			
			addSource(srcs, anchorPanel);
			
			// disable the type dropdown so they know what they're actually editing
			typeDropdown.setSelectedIndex(6);
			typeDropdown.setEnabled(false);
			
			title.setText(s.name);

			// the stored distance is in miles
			double distanceValue = s.roadDistance;
			// The value is clamped into the miles model's range; for example, 0 shows as 0.1 and
			// 150 shows as 100.
			if (distanceValue <= 0.0)
				distanceValue = .1;
			
			if (distanceValue >= 100.0)
				distanceValue = 100.0;
			
			spinnerModel = new SpinnerNumberModel(distanceValue, .1d, 100d, .1d);
			spinner.setModel(spinnerModel);
		}	
		
		/**
		 * This follows the same steps as the speed and distance type. For example, 1.0 mile
		 * switched to kilometers gives 1.609344, rounded to 1.6; switched to meters it gives
		 * 1609.344, rounded to 1609.
		 */
		private void unitChange()
		{
			int unitType = unitsDropdown.getSelectedIndex();

			unitLabel.setText(units[unitType]);
			double currentValue = Double.parseDouble(spinner.getValue().toString());
			double conversion = convert(unitType, previousUnitType, currentValue); // get the conversion to the new units

			if (unitType == 0) // miles
			{
				double startValue = round(conversion, 1);
				if (startValue >= 100)
					startValue = 100;
				if (startValue <= .1)
					startValue = .1;
				spinnerModel = new SpinnerNumberModel(startValue, .1d, 100d, .1d);
			}
			
			if (unitType == 1) // kilometer
			{
				double startValue = round(conversion, 1);
				if (startValue >= 100)
					startValue = 100;
				if (startValue <= .1)
					startValue = .1;
				spinnerModel = new SpinnerNumberModel(startValue, .1d, 100d, .1d);
			}
			
			if (unitType == 2) // feet
			{
				double startValue = round(conversion, 0);
				if (startValue >= 20000)
					startValue = 20000;
				if (startValue <= 1)
					startValue = 1;
				spinnerModel = new SpinnerNumberModel(startValue, 1d, 20000d, 1d);
			}
			
			if (unitType == 3) // meter
			{
				double startValue = round(conversion, 0);
				if (startValue >= 20000)
					startValue = 20000;
				if (startValue <= 1)
					startValue = 1;
				spinnerModel = new SpinnerNumberModel(startValue, 1d, 20000d, 1d);
			}
			previousUnitType = unitType;
			spinner.setModel(spinnerModel);
		}
	}
	
	/**
	 * Fall back Virtual Sensor component. The UI for the Fall Back virtual sensor
	 */
	private class FallbackVirtualSensor extends VirtualSensorComponent
	{
		private static final long serialVersionUID = 1L;

		JPanel sourcesPanel;
		JScrollPane scrollPane;
		/**
		 * Saved as detectErrorsInSecondarySources and restored by loadSource.
		 */
		JCheckBox detectErrors;

		public FallbackVirtualSensor(ItsSource s)
		{
			super();

			BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS);
			setLayout(layout);
			setMinimumSize(new Dimension(1080, 100));
			// The height cap is 500 here, lower than the 5000 used by the other types.
			setMaximumSize(new Dimension(1080, 500));

			Box line = Box.createHorizontalBox();

			sourcesPanel = new JPanel();
			sourcesPanel.setLayout(new BoxLayout(sourcesPanel, BoxLayout.PAGE_AXIS));
			sourcesPanel.setBorder(BorderFactory.createTitledBorder("Sensor Sources"));
			
			scrollPane = new JScrollPane();
			scrollPane.setPreferredSize(new Dimension(600, 200));
			scrollPane.setMaximumSize(new Dimension(600, 300));
			
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			
			scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			scrollPane.setViewportView(sourcesPanel);
			
			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			add(line);

			line = Box.createHorizontalBox();
			line.add(scrollPane);
			line.add(Box.createHorizontalGlue());
			add(line);

			DataSourceComponent addBtn = new DataSourceComponent(null, this, true, sourcesPanel);
			sourcesPanel.add(addBtn);
			
			detectErrors = new JCheckBox("Detect errors on fallback sources");
			detectErrors.setMargin(new Insets(0, 10, 0, 0));
			 
			line = Box.createHorizontalBox();
			line.add(detectErrors);
			line.add(Box.createHorizontalGlue());
			add(line);
		}
		
		public ItsSource getVirtualSensor()
		{
			ItsSource virtual = new ItsSource();
			virtual.sourceIDs = new ArrayList<String>();

			// The ids are written in the order the sources were added, which is the order the help
			// text describes for falling back.
			for (ItsSource s : selectedDataSources)
				virtual.sourceIDs.add(s.id);
			
			virtual.readingType = 134;
			virtual.name = title.getText();
			virtual.latitude = -2290.0;
			virtual.longitude = -2290.0;
			virtual.detectErrorsInSecondarySources = detectErrors.isSelected();
			
			return virtual;
		}
		
		@Override
		public void addSource(List<ItsSource> srcs, JPanel which)
		{
			if (srcs == null)
				srcs = selectSources(false, 0, 0);
			
			if (srcs != null)
			{
				for (ItsSource s : srcs)
				{
					DataSourceComponent newSource = new DataSourceComponent(s, this, false, which);
					newSource.setAlignmentX(Box.LEFT_ALIGNMENT);
					which.add(newSource);
					repaint();
					which.revalidate();
					which.repaint();
					selectedDataSources.add(s);

					// The scroll pane is also refreshed so its vertical bar appears as soon as the
					// rows overflow the 200-pixel view.
					scrollPane.revalidate();
					scrollPane.repaint();
				}
			}
		}
		
		@Override
		public void removeSource(ItsSource s, JPanel which)
		{
			// Matching is by object reference against sourcesPanel, and the which argument is not
			// used.
			for (Component c : sourcesPanel.getComponents())
			{
				if (c instanceof DataSourceComponent)
				{
					DataSourceComponent dp = (DataSourceComponent) c;
					if (s == dp.source)
					{
						sourcesPanel.remove(c);
						selectedDataSources.remove(s);
					}
				}
			}
			
			sourcesPanel.revalidate();
			sourcesPanel.repaint();
		}
		
		@Override
		public String getHelpText()
		{
			return TR.get("This virtual sensor type will run through the list of provided data sources in the order they are added. They will report the "
					+ "data from the first one in the set that is reporting the data. It will skip data sources that are either missing and non functioning "
					+ "without error unless all the data sources in the list fail.");
		}
		
		@Override
		public boolean validateSensor()
		{
			// Checks the title, then that at least one source is chosen.
			if (title.getText() == null || title.getText().isEmpty())
			{
				JOptionPane.showMessageDialog(window, "Please enter a title.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if (selectedDataSources == null || selectedDataSources.size() == 0)
			{
				JOptionPane.showMessageDialog(window, "Please provide data sources.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			return true;
		}
		
		@Override
		public void loadSource(ItsSource s)
		{
			if (s == null)
				return;

			List<ItsSource> srcs = new ArrayList<ItsSource>();
			// Only plain ids are matched and the first hit wins. Ids with no match are skipped
			// without logging.
			for (String sourceID: s.sourceIDs) {
				for (ItsSource availableSource : dataSources)
				{
					if (availableSource.id.equals(sourceID))
					{
						srcs.add(availableSource);
						break;
					}
				}
			}
			
			addSource(srcs, sourcesPanel);
			
			// disable the type dropdown so they know what they're actually editing
			typeDropdown.setSelectedIndex(7);
			typeDropdown.setEnabled(false);
			
			title.setText(s.name);
			detectErrors.setSelected(s.detectErrorsInSecondarySources);
		}
	}
	
	/**
	 * Passthrough Virtual Sensor component. Displays the UI for the pass through virtual sensor
	 */
	private class PassthroughVirtualSensor extends VirtualSensorComponent
	{
		private static final long serialVersionUID = 1L;
		JPanel anchorPanel;
		/**
		 * The one source this sensor passes through. It is null until picked.
		 */
		ItsSource anchor;

		public PassthroughVirtualSensor(ItsSource s)
		{
			super();

			BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS);
			setLayout(layout);
			setMinimumSize(new Dimension(1080, 100));
			setMaximumSize(new Dimension(1080, 5000));

			// anchor point choice panel
			anchorPanel = new JPanel() {
				private static final long serialVersionUID = 1L;

				@Override
			    public Dimension getPreferredSize() {
			        return new Dimension(600,100);
			    }
			};
			anchorPanel.setLayout(new BoxLayout(anchorPanel, BoxLayout.PAGE_AXIS));
			anchorPanel.setBorder(BorderFactory.createTitledBorder("Data Source"));
		
			Box line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(12));
			add(line);

			line = Box.createHorizontalBox();
			line.add(anchorPanel);
			line.add(Box.createHorizontalGlue());
			line.add(Box.createVerticalStrut(12));
			line.setMinimumSize(new Dimension(1080, 100));
			add(line);

			line = Box.createHorizontalBox();
			line.add(Box.createVerticalStrut(10));
			add(line);

			DataSourceComponent anchorButton = new DataSourceComponent(null, this, true, anchorPanel);
			anchorPanel.add(anchorButton);
		}		
		
		/**
		 * Stores a single id under reading type 135. A missing anchor throws here, and saveSensor
		 * logs the exception.
		 */
		public ItsSource getVirtualSensor()
		{
			ItsSource virtual = new ItsSource();
			virtual.sourceIDs = new ArrayList<String>();

			virtual.sourceIDs.add(anchor.id);
			
			virtual.readingType = 135;
			virtual.name = title.getText();
			virtual.latitude = -2290.0;
			virtual.longitude = -2290.0;
			
			return virtual;
		}
		
		@Override
		public void removeSource(ItsSource s, JPanel which)
		{
			// Only the single source box exists, so any other which value does nothing.
			if (which == anchorPanel)
			{
				for (Component c : anchorPanel.getComponents())
				{
					if (c instanceof DataSourceComponent)
					{
						DataSourceComponent dp = (DataSourceComponent) c;
						if (s == dp.source)
						{
							anchorPanel.remove(c);
							
							DataSourceComponent anchorButton = new DataSourceComponent(null, this, true, anchorPanel);
							anchorPanel.add(anchorButton);
							
							anchor = null;
						}
					}
				}
				
				anchorPanel.revalidate();
				anchorPanel.repaint();
			}
		}
		
		@Override
		public String getHelpText()
		{
			return TR.get("The Passthrough Virtual Sensor allows for the assignment of a single data source. The single "
					+ "data source can be easily changed allowing for quick substitutions when sensors and sources change "
					+ "within an organization.");
		}
		
		@Override
		public void addSource(List<ItsSource> srcs, JPanel which)
		{
			if (srcs == null)
			{
				srcs = selectSources(false, 0, 0);
			}
			
			if (srcs == null || srcs.size() == 0) // selection failed or was canceled, so no sources are selected
				return;
			
			if (srcs != null)
			{
				for (ItsSource s : srcs)
				{
					// removeAll clears the add row or the previous source, so the last of several
					// selections is kept.
					if (which == anchorPanel)
					{
						anchorPanel.removeAll();
						
						DataSourceComponent newSource = new DataSourceComponent(s, this, false, which);
						newSource.setAlignmentX(Box.LEFT_ALIGNMENT);
						which.add(newSource);
						repaint();
						which.revalidate();
						which.repaint();
						anchor = s;
					}
				}
			}
		}
		
		@Override
		public boolean validateSensor()
		{
			// Checks the title, then that a source is chosen.
			if (title.getText() == null || title.getText().isEmpty())
			{
				JOptionPane.showMessageDialog(window, "Please enter a title.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if (anchor == null)
			{
				JOptionPane.showMessageDialog(window, "Please select a data source.", TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			return true;
		}
		
		@Override
		public void loadSource(ItsSource s)
		{
			if (s == null)
				return;

			List<ItsSource> srcsAnchor = new ArrayList<ItsSource>();
			for (String sourceID: s.sourceIDs) {
				for (ItsSource availableSource : dataSources)
				{
					// Sources with a null id are printed before the comparison. Any exception from
					// that comparison reaches the dialog's loadSource, which reports it and
					// disposes the window.
					if (availableSource.id == null) {
						System.out.printf("WTF????? A null ID? %s\n", availableSource);
					}
					if (availableSource.id.equals(sourceID))
					{
						srcsAnchor.add(availableSource);
						break;
					}
				}
			}
			
			addSource(srcsAnchor, anchorPanel);
			
			// disable the type dropdown so they know what they're actually editing
			typeDropdown.setSelectedIndex(8);
			typeDropdown.setEnabled(false);
			
			title.setText(s.name);
		}
	}

	/**
	 * Used for rounding decimal values to particular places
	 */
	public double round(double value, int places)
	{
		// Negative places return 0 instead of rounding to the left of the decimal point.
		if (places < 0)
			return 0; // we can't round past zero

		// BigDecimal.valueOf works from the double's shortest decimal string, so round(2.345, 2)
		// sees 2.345 and, under HALF_UP, returns 2.35.
		BigDecimal bd = BigDecimal.valueOf(value);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}

	/**
	 * Do lots of basic distance conversions based on what we pass it
	 * @param to - Unit to convert to
	 * @param from - Unit we're converting from
	 * @param value - value of those units
	 * @return the correct value in the to unit
	 */
	private double convert(int to, int from, double value)
	{
		// Unit codes 0 to 3 follow MILES, KILOMETERS, FEET and METERS; any other pair falls
		// through to return 0. Conversions through miles use 1.609344 km per mile and 5280 feet
		// per mile, while feet and meters convert directly at 3.281. For example, 1000 meters is
		// 3281 feet directly, and 3280.84 feet by way of miles.
		if (to == 0) // <- miles
		{
			if (from == 0) // miles ->
			{
				return value;
			}
			else if (from == 1) // kilometers ->
			{
				double miles = (value/1.609344);
				return miles;
			}
			else if (from == 2) // feet ->
			{
				double miles = (value/5280);
				return miles;
			}
			else if (from == 3) // meters ->
			{
				// Meters are turned into kilometers first, so 1000 meters gives 1 / 1.609344 =
				// 0.6214 miles.
				double miles = ((value/1000)/1.609344);
				return miles;
			}
		}
		
		if (to == 1) // <- kilometers
		{
			if (from == 0) // miles ->
			{
				double kilos = value*1.609344;
				return kilos;
			}
			
			else if (from == 1) // kilometers ->
			{
				return value;
			}
			
			else if (from == 2) // feet ->
			{
				double kilos = (value/5280)*1.609344;
				return kilos;
			}
			
			else if (from == 3) // meters ->
			{
				double kilos = (value/1000);
				return kilos;
			}
		}
		
		if (to == 2) // <- feet
		{
			if (from == 0) // miles ->
			{
				double feet = value*5280;
				return feet;
			}
			
			else if (from == 1) // kilometers ->
			{
				double feet = (value/1.609344)*5280;
				return feet;
			}
			
			else if (from == 2) // feet ->
			{
				return value;
			}
			
			else if (from == 3) // meters ->
			{
				// Uses the direct factor, so 100 meters gives 328.1 feet.
				double feet = value*3.281;
				return feet;
			}
		}
		
		if (to == 3) // <- meters
		{
			if (from == 0) // miles ->
			{
				double meters = (value*1.609344)*1000;
				return meters;
			}
			
			else if (from == 1) // kilometers ->
			{
				return value*1000;
			}
			
			else if (from == 2) // feet ->
			{
				double meters = value/ 3.281;
				return meters;
			}
			
			else if (from == 3) // meters ->
			{
				return value;
			}
		}
		
		return 0;
	}
	
	/**
	 * One row inside a sensor panel. It is either a chosen source with an X that calls the
	 * parent's removeSource, or an add row whose + calls the parent's addSource(null, ...) to open
	 * the picker. Both kinds keep the panel they were built for, so the parent knows which slot to
	 * change.
	 */
	private class DataSourceComponent extends JComponent
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Null for add rows. For source rows it is the exact object the parent matches by
		 * reference on removal.
		 */
		public ItsSource source;
		VirtualSensorComponent parent;
		public JPanel sourcePanel;
		
		public DataSourceComponent(ItsSource s, VirtualSensorComponent parent, boolean addButton, JPanel which)
		{
			if (!addButton)
			{
				source = s;
				this.parent = parent;
				sourcePanel = which;
				
				// Rows have a fixed height of 35 and stretch to any width within their BoxLayout
				// panel.
				setMaximumSize(new Dimension(10000, 35));
				setMinimumSize(new Dimension(10000, 35));
				setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2),
						BorderFactory.createLoweredBevelBorder()));
				setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

				Box line = Box.createHorizontalBox();
				line.setAlignmentX(Box.LEFT_ALIGNMENT);
				
				// The row's icon comes from the source's reading type.
				JLabel icon = new JLabel(SmartZoneIcons.getSourceIcon(s.readingType));
				icon.setAlignmentX(Box.LEFT_ALIGNMENT);
				line.add(icon);

				line.add(Box.createHorizontalStrut(8));
				
				JLabel name = new JLabel(s.name);
				name.setAlignmentX(Box.LEFT_ALIGNMENT);
				line.add(name);
				
				JButtonNegativeAction deleteActionButton = new JButtonNegativeAction(TR.get("X"),
						SmartzoneGuiConstants.buttonSmall);
				deleteActionButton.addActionListener(event -> removeSource());
				deleteActionButton.setToolTipText("Delete this source");
				deleteActionButton.setAlignmentX(Box.RIGHT_ALIGNMENT);
				
				line.add(Box.createHorizontalGlue());
				line.add(deleteActionButton);
				
				add(line);
			}
			else
			{
				// this code is used by the add button
				this.parent = parent;
				sourcePanel = which;
				
				setMaximumSize(new Dimension(10000, 35));
				setMinimumSize(new Dimension(10000, 35));
				setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2),
						BorderFactory.createLoweredBevelBorder()));
				setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

				Box line = Box.createHorizontalBox();
				line.setAlignmentX(Box.LEFT_ALIGNMENT);
				
				JLabel icon = new JLabel("Add a data source");
				icon.setAlignmentX(Box.RIGHT_ALIGNMENT);
				line.add(icon);
				
				JButtonNormal addSourceBtn = new JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonSmall);
				addSourceBtn.addActionListener(event -> addSource());
				addSourceBtn.setToolTipText("Add Data Source");
				addSourceBtn.setAlignmentX(Box.RIGHT_ALIGNMENT);
				
				line.add(Box.createHorizontalGlue());
				line.add(addSourceBtn);
				add(line);
			}
		}
		
		public void removeSource()
		{
			// Passes this row's own source and panel, so a parent with several boxes removes from
			// the right one.
			parent.removeSource(source, sourcePanel);
		}
		
		public void addSource()
		{
			// The null list tells the parent to open the picker for this row's panel.
			parent.addSource(null, sourcePanel);
		}
	}
	
	private static void rationalize(JComponent c)
	{
		// Lets the component stretch horizontally in a BoxLayout row while keeping its preferred
		// height.
		setWidth(c, 10000);
	}

	private static void setWidth(JComponent c, int w)
	{
		Dimension d = c.getPreferredSize();
		// Math.max keeps a preferred width that is already wider than w; for example, a preferred
		// width of 12000 stays 12000.
		d.width = Math.max(d.width, w);
		c.setMaximumSize(d);
	}
}
