/*
 * Shows the known ITS sensor sources as two scrolling lists, physical and virtual, each row with a
 * name label, a recent-history chart and buttons for history and archives. sources() rebuilds the
 * rows when the source list changes and fills two lookup maps, one by qualified source ID and one
 * by sensor ID. Replies then come back through those maps: sensorHistory() by qualified ID,
 * sensorArchive() by sensor ID and sensorRecords() by qualified ID, the last one writing a CSV
 * file. activeTab() makes every row send its history and archive queries, but only once a source
 * list has been received. The configuration dialogs are created on first use and get the current
 * source and traffic service lists each time they open or the lists change.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.SimpleGraph;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.its.ArchivedSensorMetadata;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgSensorArchive;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSensorRecords;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.solarnet.ItsSensorRecord;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.RunnableWithParameter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class SmartZoneSensorsPage extends JPanel implements ControlCenterTab
{
	private static final long serialVersionUID = 1L;
	public static final String LOG_ID = "SmartZoneSensorsPage";
	
	JPanel toolbar;
	JPanel mainPane;
	JPanel physicalPane;
	JPanel virtualPane;
	
	SmartzoneSensorConfigurationDialog confDialog;
	
	JPanel physicalListPanel;
	JScrollPane physicalScrollPane;
	
	/**
	 * Last source message received; null before the first one and after clearSources().
	 * activeTab() queries only when it is set, and sources() compares against it to decide whether
	 * to rebuild the rows.
	 */
	private MsgItsDataSources itsSources = null; 
	/**
	 * Rows in the sorted order of the last rebuild; activeTab() walks this list to send each row's
	 * queries.
	 */
	private final ArrayList<SensorComponent> sensorComponents = new ArrayList<SensorComponent>();
	/**
	 * Routes history and record replies to a row by the key from getQualifiedSourceId(); a
	 * repeated key replaces the earlier row.
	 */
	private final HashMap<String,SensorComponent> sensorComponentsById = new HashMap<String,SensorComponent>();
	
	private JPanel virtualListPanel;
	private JScrollPane virtualScrollPane;
	private SmartzoneVirtualSensorConfigurationDialog virtualConfDialog = null;
	
	/**
	 * Rebuilt with every row rebuild to hold the physical traffic service sources; the same list
	 * object is handed to the physical configuration dialog.
	 */
	private List<ItsSource> trafficServiceSelectedSources = new ArrayList<ItsSource>();
	/**
	 * Replaced wholesale by trafficServiceMessage(); the same list object is passed to the
	 * configuration dialog.
	 */
	private List<TrafficServiceSensorPayload> trafficServiceSensors = new ArrayList<TrafficServiceSensorPayload>();

	/**
	 * One sensor ID can map to several rows, such as different lanes or reading types, and all of
	 * them get the same archive list in sensorArchive().
	 */
	private final HashMap<String,ArrayList<SensorComponent>> sensorComponentsBySensorID = new HashMap<String,ArrayList<SensorComponent>>();

	public SmartZoneSensorsPage()
	{
		createGUI();
	}
	
	private void createGUI()
	{
		this.setLayout(new BorderLayout());
		
		toolbar = new JPanel();
		this.add(toolbar, BorderLayout.NORTH);
		createToolbar(toolbar);
		
		mainPane = new JPanel();
		mainPane.setLayout(new GridLayout(1, 2));
		this.add(mainPane, BorderLayout.CENTER);
		
		physicalPane = new JPanel();
		physicalPane.setLayout(new BoxLayout(physicalPane, BoxLayout.PAGE_AXIS));
		physicalPane.setBorder(BorderFactory.createTitledBorder("Physical Sensors"));
		mainPane.add(physicalPane);
		
		Box physicalToolbar = Box.createHorizontalBox();
		physicalPane.add(physicalToolbar);
		JButton b = new JButton(TR.get("Configure Sensors"));
		physicalToolbar.add(b);
		b.addActionListener(this::configurePhysicalSensors);
		
		physicalToolbar.add(Box.createHorizontalGlue());
		
		physicalListPanel = new JPanel();
		physicalListPanel.setLayout(new BoxLayout(physicalListPanel,BoxLayout.PAGE_AXIS));
		physicalScrollPane = new JScrollPane(physicalListPanel);
		physicalScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		physicalScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// The oversized preferred size makes the scroll pane take all the height and width the
		// titled pane can give it, so the list fills its half of the grid.
		physicalScrollPane.setPreferredSize(new Dimension(50000,50000));
		// One scroll step moves 32 pixels, half the fixed 64-pixel row height.
		physicalScrollPane.getVerticalScrollBar().setUnitIncrement(32);
		physicalPane.add(physicalScrollPane);
		physicalPane.add(Box.createVerticalGlue());
		
		virtualPane = new JPanel();
		virtualPane.setLayout(new BoxLayout(virtualPane, BoxLayout.PAGE_AXIS));
		virtualPane.setBorder(BorderFactory.createTitledBorder("Virtual Sensors"));
		mainPane.add(virtualPane);
		
		Box virtualToolbar = Box.createHorizontalBox();
		virtualPane.add(virtualToolbar);
		b = new JButton(TR.get("Configure Sensors"));
		virtualToolbar.add(b);
		b.addActionListener(this::configureVirtualSensors);
		
		virtualToolbar.add(Box.createHorizontalGlue());

		virtualListPanel = new JPanel();
		virtualListPanel.setLayout(new BoxLayout(virtualListPanel,BoxLayout.PAGE_AXIS));
		virtualScrollPane = new JScrollPane(virtualListPanel);
		virtualScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		virtualScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		virtualScrollPane.setPreferredSize(new Dimension(50000,50000));
		virtualScrollPane.getVerticalScrollBar().setUnitIncrement(32);
		virtualPane.add(virtualScrollPane);
	}
	
	private void createToolbar(JPanel panel)
	{
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
	}
	
	public void configurePhysicalSensors(ActionEvent ev)
	{
		// The dialog is built once and reused; each opening pushes the current sources and both
		// traffic service lists so it shows the latest state.
		if(confDialog == null){
			confDialog = new SmartzoneSensorConfigurationDialog();
		}
		confDialog.setSources(itsSources);
		confDialog.setTrafficServiceSensors(trafficServiceSensors);
		confDialog.setTrafficServiceSelectedSources(trafficServiceSelectedSources);
		confDialog.show();
	}
	
	public void configureVirtualSensors(ActionEvent ev)
	{
		
		if(virtualConfDialog == null){
			virtualConfDialog = new SmartzoneVirtualSensorConfigurationDialog();
		}
		virtualConfDialog.setSources(itsSources);
		virtualConfDialog.show();
	}
	
	
	//------------------------//-  Container Stuffs  -//------------------------//
	
	@Override
	public void activeTab()
	{
		
		// Rows exist only after a source list has arrived, so nothing is queried before the first
		// sources() call or right after clearSources().
		if(itsSources != null) {
			for(SensorComponent s: sensorComponents) s.requestData();
		}
	}
	
	@Override
	public void inactiveTab()
	{
	}
	
	@Override
	public boolean hasUncommittedChanges()
	{
		// Nothing is edited on this page directly, so leaving the tab never needs a confirmation.
		return false;
	}
	
	public void clearSources()
	{
		sensorComponents.clear();
		// Forgotten with the rows, so the next list is shown even when it equals the cleared one.
		itsSources = null;
		ArrayList<ItsSource> physical_sources = new ArrayList<ItsSource>();
		ArrayList<ItsSource> virtual_sources = new ArrayList<ItsSource>();
		SwingUtilities.invokeLater(()->{
			physicalListPanel.removeAll();
			virtualListPanel.removeAll();
			
			physicalListPanel.revalidate();
			virtualListPanel.revalidate();
			
			physicalListPanel.repaint();
			virtualListPanel.repaint();
		});
	}
	
	public void sources(MsgItsDataSources msg)
	{
		ArrayList<ItsSource> physical_sources = new ArrayList<ItsSource>();
		ArrayList<ItsSource> virtual_sources = new ArrayList<ItsSource>();
		
		if(msg.sources != null){
			// Sorting in place by name, ignoring case, orders the rows alphabetically and leaves
			// the stored array sorted for the equality check on the next message.
			Arrays.sort(msg.sources, (ItsSource first, ItsSource second) -> first.name.compareToIgnoreCase(second.name));
			
			for(ItsSource s: msg.sources){
				if(s.isVirtual()){
					virtual_sources.add(s);
				}else{
					physical_sources.add(s);
				}
			}
		}
		
		// Arrays.equals compares element by element in order, which works here because both arrays
		// were sorted the same way; an unchanged list keeps the existing rows and their loaded
		// data.
		if(itsSources == null || !Arrays.equals(itsSources.sources, msg.sources)){
			// The rebuild touches Swing panels, so it runs on the event thread; the row list and
			// the selected traffic service list are cleared there too, just before they are
			// refilled.
			SwingUtilities.invokeLater(()->{
				physicalListPanel.removeAll();
				virtualListPanel.removeAll();
				sensorComponents.clear();
				trafficServiceSelectedSources.clear();
				
				// A message with no sources yields empty panels.
				for(ItsSource s: msg.sources != null ? msg.sources : new ItsSource[0]){
					SensorComponent sensorComponent = new SensorComponent(s);
					sensorComponents.add(sensorComponent);

					// The maps are keyed by the qualified source IDs.
					String mapKey = s.getQualifiedSourceId();
					
					// Check for duplicate qualified ids.
					if(sensorComponentsById.containsKey(mapKey))
					{
						Log.info(LOG_ID, "#######ABC ###### %s already exists in sensorComponentsById", mapKey);
					}
					
					sensorComponentsById.put(mapKey, sensorComponent);
					if(!sensorComponentsBySensorID.containsKey(s.getSensorId())) {
						sensorComponentsBySensorID.put(s.getSensorId(), new ArrayList<SensorComponent>());
					}
					sensorComponentsBySensorID.get(s.getSensorId()).add(sensorComponent);
					
					if(s.isVirtual()){
						virtualListPanel.add(sensorComponent);
					}else{
						physicalListPanel.add(sensorComponent);
						
						// Only physical traffic service sources count as selected; virtual ones
						// are never added.
						if(s.isTrafficServiceSource())
						{
							trafficServiceSelectedSources.add(s);
						}
					}
				}
				
				physicalListPanel.revalidate();
				virtualListPanel.revalidate();
				
				physicalListPanel.repaint();
				virtualListPanel.repaint();
			});

		}
		
		// Stored whether or not the rows were rebuilt, so the next comparison and activeTab() use
		// the newest message.
		itsSources = msg;
		
		if(confDialog != null)
		{
			confDialog.setSources(msg);
		}
		
		if(virtualConfDialog != null) {
			virtualConfDialog.setSources(msg);
		}
	}
	
	public void trafficServiceMessage(MsgTrafficServiceSensor msg)
	{
		// A status of "S" takes the sensor list from updates, any other status from instances; if
		// the chosen array is null the previous list is kept.
		if("S".equals(msg.resultStatus))
		{
			if(msg.updates!=null)
			{
				trafficServiceSensors.clear();
				trafficServiceSensors.addAll(Arrays.asList(msg.updates));
			}
		}
		else
		{
			if(msg.instances!=null)
			{
				trafficServiceSensors.clear();
				trafficServiceSensors.addAll(Arrays.asList(msg.instances));
			}
		}
		
		if(confDialog != null)
		{
			confDialog.setTrafficServiceSensors(trafficServiceSensors);
		}
	}
	
	
	/**
	 * One row of the source lists: a fixed 64-pixel-high component whose children are placed by
	 * hand in layoutComponents(), and which keeps its own latest history message and archive list
	 * for its two buttons.
	 */
	public class SensorComponent extends JComponent implements ComponentListener
	{
		
		private static final long serialVersionUID = 1L;

		private final ItsSource source;
		private JLabel sensorName;
		private SimpleGraph historicalChart;
		private JButton historyButton;
		private SmartZoneSensorHistoryDialog historyDialog;
		private MsgSensorHistory sensorHistoryMessage;
		private JButton archivesButton;
		private ArrayList<ArchivedSensorMetadata> archives;
		
		// Puts the traffic service provider's icon on the sensor label once the provider is available.
		private class TrafficServiceProviderWork implements RunnableWithParameter<TrafficServiceProvider>
		{
			private TrafficServiceProvider tsp;
			@Override
			public void run()
			{
				// The icon and size changes are handed to the event thread. The preferred size
				// grows to fit the icon: for example a 100x16 label with a 24x24 icon and a
				// 4-pixel gap becomes 128x24.
				SwingUtilities.invokeLater(() ->
				{
					Dimension dim = sensorName.getPreferredSize();
					if (dim.height<tsp.getIcon().getIconHeight())
					{
						dim.height = tsp.getIcon().getIconHeight();
					}
					dim.width+= tsp.getIcon().getIconWidth() + sensorName.getIconTextGap();

					sensorName.setIcon(tsp.getIcon());
					sensorName.setPreferredSize(dim);
					
					SensorComponent.this.revalidate();
				});
			}

			@Override
			public void setRuntimeParameter(TrafficServiceProvider runtimeParam)
			{
				tsp = runtimeParam;
			}
			
		}
		
		public SensorComponent(ItsSource s){
			this.source = s;
			this.setLayout(null);
			createComponents();
			// The fixed height of 64 in all three sizes keeps every row the same height in the
			// vertical BoxLayout of the list panel.
			this.setMinimumSize(new Dimension(600, 64));
			this.setPreferredSize(new Dimension(1400, 64));
			this.setMaximumSize(new Dimension(10000, 64));
		}
		
		/**
		 * Sends two independent queries, each in its own try block so a failure sending the
		 * history request still lets the archive request go out; replies arrive later through
		 * sensorHistory() and sensorArchive().
		 */
		public void requestData(){
			try {
				MsgSensorHistory msg = new MsgSensorHistory();
				msg.query = true;
				msg.sensorID = source.getSensorId();
				msg.lane = source.lane;
				msg.readingType = source.readingType;
				msg.endDate = System.currentTimeMillis();
				// Seven days back from now: 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, which still
				// fits in an int before being widened to the long.
				msg.startDate = msg.endDate - 1000 * 60 * 60 * 24 * 7;
				CommandCenter.sendControlMessage(msg);
				Log.info(LOG_ID, "request data for %s:%s: %s", source.id, source.name, msg);
			} catch(Exception | Error ex) {
				Log.error(LOG_ID, ex);
			}
			try {
				MsgSensorArchive msg = new MsgSensorArchive();
				msg.queryMetadata = true;
				// The archive query is not tied to this row; its reply is spread by sensor ID to
				// every matching row in sensorArchive().
				msg.orgID = "[current]";
				CommandCenter.sendControlMessage(msg);
			} catch(Exception | Error ex) {
				Log.error(LOG_ID, ex);
			}
		}
		
		private void createComponents(){
			this.setBorder(BorderFactory.createLineBorder(Color.WHITE));
			this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

			Icon labelIcon = SmartZoneIcons.getSourceIcon(source.readingType);
			
			if(labelIcon != null) {
				sensorName = new JLabel(source.name, labelIcon, SwingConstants.LEADING);
			} else {
				sensorName = new JLabel(source.name, SwingConstants.LEADING);
				// A provider icon is fetched only for traffic service sources that have no icon
				// for their reading type; it is added later by TrafficServiceProviderWork.
				if(source.isTrafficServiceSource())
				{
					CommandCenter.getCommandCenter().smartZoneMapPage.
						executeWithTrafficServiceProviderWhenAvailable(
							source.getSensorId(), new TrafficServiceProviderWork());
				}
			}

			if(source.description!=null && !source.description.isEmpty())
			{
				sensorName.setToolTipText(source.description);
			}
			
			this.add(sensorName);
			
			historicalChart = new SimpleGraph("date", source.getUnits());
			this.add(historicalChart);
			historicalChart.setForeground(Color.BLACK);
			
			historyButton = new JButton(TR.get("Sensor Data"));
			this.add(historyButton);
			historyButton.setVisible(false);
			historyButton.addActionListener(this::launchHistoryDialog);
			
			archivesButton = new JButton(TR.get("Archives"));
			this.add(archivesButton);
			archivesButton.setVisible(false);
			archivesButton.addActionListener(this::launchArchivesDialog);
		}
		
		@Override
		public void componentResized(ComponentEvent event) {
			layoutComponents();
		}
		
		@Override
		public void doLayout(){
			layoutComponents();
		}
		
		public void launchHistoryDialog(ActionEvent ev){
			// Reached only through the history button, which data() shows only after a message
			// with readings, so sensorHistoryMessage is set by then.
			if(historyDialog == null){
				historyDialog = new SmartZoneSensorHistoryDialog(source);
			}
			historyDialog.setData(sensorHistoryMessage.dates, sensorHistoryMessage.values);
		}
		public void launchArchivesDialog(ActionEvent ev) {
			// archives stays null until a reply for this sensor ID has been routed here by
			// sensorArchive().
			if(archives != null){
				new SmartZoneSensorArchivesDialog(archives).show();
			}
			else{
				CommandCenter.info("Something has gone wrong and the archives are not available at present. Please try again later.");
			}
		}
		
		/**
		 * Places children left to right: the label vertically centred, then the chart, then both
		 * buttons at the top padding. With a 1400-wide row, 1-pixel border insets and a 120-wide
		 * label, the chart starts at x 163 and is min(300, 1400-163-20-1) = 300 wide and 64-1-32-1
		 * = 30 high, and the history button starts at x 479.
		 */
		private void layoutComponents(){
			
			int width = this.getWidth();
			int height = this.getHeight();
			Insets i = this.getInsets();
			int h_padding = 10;
			int v_padding = 16;
			int second_line = 46;
			
			int x_pos = i.left + h_padding;
			
			boolean needAdjustment = width < 1200;
			double widthAdjustment = width / 1200.0;			
			Dimension d;
			
			Rectangle containerBounds = this.getBounds();

			d = sensorName.getPreferredSize();
			sensorName.setBounds(x_pos,(containerBounds.height-d.height)/2,d.width,d.height);

			x_pos += d.width + 32;
			d = historicalChart.getPreferredSize();
			
			d.width = Math.min(300, width - x_pos - h_padding*2 - i.right);
			d.height = height - i.top - v_padding*2 - i.bottom;
			historicalChart.setBounds(x_pos , i.top + v_padding, d.width, d.height);
			
			// The gap after the chart and after each button uses v_padding, 16 pixels.
			x_pos += d.width + v_padding;
			d = historyButton.getPreferredSize();
			historyButton.setBounds(x_pos, i.top + v_padding, d.width, d.height);
			
			x_pos += d.width + v_padding;
			d = archivesButton.getPreferredSize();
			archivesButton.setBounds(x_pos, i.top + v_padding, d.width, d.height);
			x_pos += d.width + v_padding;
		}
		
		@Override
		public void componentHidden(ComponentEvent event) {}
		@Override
		public void componentMoved(ComponentEvent event) {}
		@Override
		public void componentShown(ComponentEvent event) {}
		
		/**
		 * Updates the chart, the tooltip and the history button from a reply; the loop indexes
		 * values by the length of dates, so values must be at least as long as dates.
		 */
		public void data(MsgSensorHistory msg) {
			Log.debug(LOG_ID, "%s:%s got dataset of length %s", msg.sensorID, source.name, msg.values.length);
			if(msg.values.length > 0){
				String[] x_values = new String[msg.dates.length];

				// Negative readings are clamped to -1.
				for(int i = 0; i < x_values.length; i++) {
					// The clamp writes into the message's own array, so the history dialog later
					// gets the clamped values too.
					if(msg.values[i] < 0) {
						msg.values[i] = -1;
					}
					// %tc formats each timestamp as a full date and time string for the chart's x
					// labels.
					x_values[i] = String.format("%tc", msg.dates[i]);
				}
				historicalChart.setXValues(x_values);
				historicalChart.setData(msg.values);
				
				if(source.description!=null && !source.description.isEmpty())
				{
					// The tooltip shows dates[0] as the last reading time.
					sensorName.setToolTipText(source.description + ". Last reading: " + new Date(msg.dates[0]));
				}
				else
				{
					sensorName.setToolTipText("Last reading: " + new Date(msg.dates[0]));
				}

				// The button is shown only when readings exist, which is what keeps
				// launchHistoryDialog() from reading a message without data.
				SwingUtilities.invokeLater(()->historyButton.setVisible(true));
			}else{
				SwingUtilities.invokeLater(()->historyButton.setVisible(false));
			}
			
			// Kept even when empty, so the dialog always uses the newest reply.
			sensorHistoryMessage = msg;
		}
		
		public void archives(ArrayList<ArchivedSensorMetadata> archiveList) {
			Log.debug(LOG_ID, "archives(%s)", archiveList);
			archives = archiveList;
			// An empty list hides the button while still replacing the stored archives.
			SwingUtilities.invokeLater(()->archivesButton.setVisible(archiveList.size() > 0));
		}
		
	}
	
	public void sensorHistory(MsgSensorHistory msg){
		// Builds the same kind of key that sources() used to fill sensorComponentsById, from
		// sensor ID, reading type and lane.
		String qualifiedId = ItsSource.makeQualifiedSourceId(msg.sensorID, msg.readingType, msg.lane);
		Log.info(LOG_ID, "Got sensor history for sensor: %s of type %d:%d  qualified=%s", msg.sensorID, msg.readingType, msg.lane, qualifiedId);
		SensorComponent sensor = sensorComponentsById.get(qualifiedId);
		if(sensor == null){
			// Unknown IDs are logged only when CommandCenter.SMARTZONE is set; otherwise the reply
			// is dropped silently.
			if(CommandCenter.SMARTZONE)
			{
				Log.error(LOG_ID, "Got sensor history for unknown sensor: %s of type %d (%s)", msg.sensorID, msg.readingType, sensorComponentsById.keySet());
			}
			return;
		}
		sensor.data(msg);
	}
	
	public void sensorArchive(MsgSensorArchive msg) {
		// Groups the metadata by sensor ID so each row receives only the archives of its own
		// sensor; sensor IDs with no row are skipped.
		HashMap<String,ArrayList<ArchivedSensorMetadata>> map = new HashMap<String,ArrayList<ArchivedSensorMetadata>>();
		for(ArchivedSensorMetadata r : msg.metadata){
			ArrayList<ArchivedSensorMetadata> list = map.get(r.sensorID);
			if(list == null){
				list = new ArrayList<ArchivedSensorMetadata>();
				map.put(r.sensorID, list);
			}
			
			list.add(r);
		}
		
		for(String id :map.keySet()){
			ArrayList<SensorComponent> componentList = sensorComponentsBySensorID.get(id);
			if(componentList != null){
				for(SensorComponent component : componentList){
					if(component != null){
						component.archives(map.get(id));
					}
				}
			}
		}
	}
	
	public void sensorRecords(MsgSensorRecords msg){

		SensorComponent sensor = sensorComponentsById.get(ItsSource.makeQualifiedSourceId(msg.sensorID, msg.readingType, msg.lane));
		if(sensor != null){
			// Only the first non-empty record array is exported, checked in the order doppler,
			// sidefire, bluetooth, traffic service; if all are empty or null the user is told no
			// records are available.
			if(msg.doppler_records != null && msg.doppler_records.length > 0){
				exportToCsv(sensor.sensorName.getText(), msg.sensorType, msg.doppler_records);
			}
			else if(msg.sidefire_records != null && msg.sidefire_records.length > 0){
				exportToCsv(sensor.sensorName.getText(), msg.sensorType, msg.sidefire_records);
			}
			else if(msg.bluetooth_records != null && msg.bluetooth_records.length > 0){
				exportToCsv(sensor.sensorName.getText(), msg.sensorType, msg.bluetooth_records);
			}
			else if(msg.traffic_service_records != null && msg.traffic_service_records.length > 0){
				exportToCsv(sensor.sensorName.getText(), msg.sensorType, msg.traffic_service_records);
			} else {
				CommandCenter.alert("No records currently available for this sensor.");
			}
		}else{
			Log.warn(LOG_ID,"Couldn't find a sensor component for incoming records.");
		}
	}
	
	
	/**
	 * A negative value marks a missing reading and leaves an empty field; every field ends in a
	 * comma, for example a_avg -1 and sd_avg 3.456 give ",3.46,".
	 */
	private void formatLineFromDopplerRecord(PrintStream out, ItsSensorRecord.PeriodicDopplerRadarRecord r){
		if(r.a_avg >= 0) out.format("%d,", r.a_avg); else out.format(",");
		if(r.sd_avg >= 0) out.format("%.2f,", r.sd_avg); else out.format(",");
		if(r.a_bq >= 0) out.format("%d,", r.a_bq); else out.format(",");
		if(r.sd_bq >= 0) out.format("%.2f,", r.sd_bq); else out.format(",");
		if(r.a_tq >= 0) out.format("%d,", r.a_tq); else out.format(",");
		if(r.sd_tq >= 0) out.format("%.2f,", r.sd_tq); else out.format(",");
		if(r.a_ct >= 0) out.format("%d,", r.a_ct); else out.format(",");
		if(r.sd_ct >= 0) out.format("%.2f,", r.sd_ct); else out.format(",");
	}
	
	private void formatLineFromSidefireRecord(PrintStream out, ItsSensorRecord.PeriodicSidefireRadarRecord r){
		// Each lane appends its number and ten value fields to the same line, so a record with two
		// lanes produces 22 fields after the shared columns, while the header names one lane's
		// columns.
		for(ItsSensorRecord.PeriodicSidefireRadarRecord.Lane l : r.lanes){
			out.format("%d,", l.lane_num);
			if(l.a_avg >= 0) out.format("%d,", l.a_avg); else out.format(",");
			if(l.sd_avg >= 0) out.format("%.2f,", l.sd_avg); else out.format(",");
			if(l.a_85 >= 0) out.format("%d,", l.a_85); else out.format(",");
			if(l.sd_85 >= 0) out.format("%.2f,", l.sd_85); else out.format(",");
			if(l.a_vol >= 0) out.format("%d,", l.a_vol); else out.format(",");
			if(l.sd_vol >= 0) out.format("%.2f,", l.sd_vol); else out.format(",");
			if(l.a_occ >= 0) out.format("%.2f,", l.a_occ); else out.format(",");
			if(l.sd_occ >= 0) out.format("%.2f,", l.sd_occ); else out.format(",");
			if(l.a_gap >= 0) out.format("%.2f,", l.a_gap); else out.format(",");
			if(l.sd_gap >= 0) out.format("%.2f,", l.sd_gap); else out.format(",");
		}
	}

	private void formatLineFromBluetoothRecord(PrintStream out, ItsSensorRecord.PeriodicTravelTimeRecord r){
		if(r.a_avg >= 0) out.format("%d,", r.a_avg); else out.format(",");
		if(r.sd_avg >= 0) out.format("%.2f,", r.sd_avg); else out.format(",");
		if(r.a_t >= 0) out.format("%.2f,", r.a_t); else out.format(",");
		if(r.sd_t >= 0) out.format("%.2f,", r.sd_t); else out.format(",");
	}

	/**
	 * Fixed widths pad the numbers with spaces inside the field, for example 42.0 with %5.1f
	 * becomes " 42.0".
	 */
	private void formatLineFromTrafficServiceRecord(PrintStream out, ItsSensorRecord.PeriodicTrafficServiceRecord r){
		if(r.a_averageSpeed >= 0) out.format("%5.1f,", r.a_averageSpeed); else out.format(",");
		if(r.sd_averageSpeed >= 0) out.format("%6.2f,", r.sd_averageSpeed); else out.format(",");
		if(r.a_trafficTime >= 0) out.format("%4.0f,", r.a_trafficTime); else out.format(",");
		if(r.sd_trafficTime >= 0) out.format("%7.2f,", r.sd_trafficTime); else out.format(",");
		if(r.a_distance >= 0) out.format("%10.3f,", r.a_distance); else out.format(",");
		if(r.sd_distance >= 0) out.format("%10.3f,", r.sd_distance); else out.format(",");
		if(r.a_baseSpeed >= 0) out.format("%4.0f,", r.a_baseSpeed); else out.format(",");
		if(r.sd_baseSpeed >= 0) out.format("%5.1f,", r.sd_baseSpeed); else out.format(",");
		if(r.a_baseTime >= 0) out.format("%4.0f,", r.a_baseTime); else out.format(",");
		if(r.sd_baseTime >= 0) out.format("%7.2f,", r.sd_baseTime); else out.format(",");
	}
	
	/**
	 * Asks the user for a target file, then writes one header line chosen by sensorType and one
	 * line per record with date, quarter-hour time, reading count and the type-specific fields.
	 */
	private void exportToCsv(String unitName, int sensorType, ItsSensorRecord[] records){
		Calendar calendar = Calendar.getInstance();
		JFileChooser c = new JFileChooser();
		c.setFileSelectionMode(JFileChooser.FILES_ONLY);
		c.setMultiSelectionEnabled(false);
		c.setFileFilter(new ExtensionFilter(TR.get("CSV Files"),new String[]{"csv"}));
		c.setCurrentDirectory(new File(CommandCenter.preferences.get("EMS Data Export Directory", ".")));
		// The default name pads month and day with spaces, not zeros, so month 3 and day 5 appear
		// as "- 3- 5".
		c.setSelectedFile(new File(String.format("%s Sensor Records %4d-%2d-%2d.csv", unitName, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH))));
		int ret = c.showSaveDialog(this);
		if(ret == JFileChooser.APPROVE_OPTION) {
			// The chosen folder is remembered as the starting folder for the next export, even if
			// writing the file then fails.
			CommandCenter.preferences.put("EMS Data Export Directory", c.getCurrentDirectory().getAbsolutePath());
			File file = c.getSelectedFile();
			PrintStream out = null;
			FileOutputStream fout = null;
			boolean success = false;
			try {
				fout = new FileOutputStream(file, false /* bAppend */ );
				out = new PrintStream(new BufferedOutputStream(fout, 65536), false /* don't autoflush */, "UTF-8");
				
				// Types 0, 1, 2 and 4 each get their own header; any other value writes the rows
				// without a header line.
				if(sensorType == 0){
					out.println("Date,Time,Readings Averaged,Average Speed (average),Average Speed (std dev),Bottom Quartile (average),Bottom Quartile (std dev),Top Quartile (average),Top Quartile (std dev),Count (average),Count (std dev)");
				}else if(sensorType == 1){
					out.println("Date,Time,Readings Averaged,Lane,Average Speed(average),Average Speed(std dev),85 Speed(average),85 Speed(std dev),Volume(average),Volume(std dev),Occupancy(average),Occupancy(std dev),Gap(average),Gap(std dev)");
				} else if(sensorType == 2){
					out.println("Date,Time,Readings Averaged,Speed KPH(average),Speed KPH(std dev),Travel Time(average),Travel Time(std dev)");
				} else if(sensorType == 4){
					out.println("Date,Time,Readings Averaged,Average Speed(average),Average Speed(std dev),Traffic Time(average),Traffic Time(std dev),Distance(average),Distance(std dev),Base Average Speed(average),Base Average Speed(std dev),Base Travel Time(average),Base Travel Time(std dev)");
				}
				for(int i = 0; i < records.length; i++){
					calendar.setTimeInMillis(records[i].timestamp);
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH) + 1;
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					// Minutes are rounded down to the quarter hour: minute 47 gives 47/15 = 3,
					// written as 45.
					int minute = calendar.get(Calendar.MINUTE) / 15;
					out.format("%d-%02d-%02d,%02d:%02d,", year, month, day, hour, minute * 15);
					out.format("%d,", records[i].n);
					if(records[i] instanceof ItsSensorRecord.PeriodicDopplerRadarRecord){
						formatLineFromDopplerRecord(out, (ItsSensorRecord.PeriodicDopplerRadarRecord)records[i]);
					}else if(records[i] instanceof ItsSensorRecord.PeriodicSidefireRadarRecord){
						formatLineFromSidefireRecord(out, (ItsSensorRecord.PeriodicSidefireRadarRecord)records[i]);
					}else if(records[i] instanceof ItsSensorRecord.PeriodicTravelTimeRecord){
						formatLineFromBluetoothRecord(out, (ItsSensorRecord.PeriodicTravelTimeRecord)records[i]);
					}else if(records[i] instanceof ItsSensorRecord.PeriodicTrafficServiceRecord){
						formatLineFromTrafficServiceRecord(out, (ItsSensorRecord.PeriodicTrafficServiceRecord)records[i]);
					}
					// Lines end in CRLF after the trailing comma of the last field.
					out.format("\r\n");
				}
				success = true;
			} catch(Exception ex) {
				Log.warn(LOG_ID, ex);
				CommandCenter.alert(TR.get("Unable to export sensor records:") + " " + ex);
				// The finally block still runs after this return, flushing and closing what was
				// opened, but success stays false so no success message appears.
				return;
			} finally {
				// Flushing before the sync pushes the 64 KiB buffer into the file so the sync
				// covers all written rows; errors from sync and close are ignored.
				if(out != null) out.flush();
				if(fout != null) {
					try {
						fout.getFD().sync();
					} catch(Exception ex) {}
				}
				if(out != null) {
					try {
						out.close();
					} catch(Exception ex) {}
				}
				if (success) CommandCenter.info(TR.get("Exported the sensor records."));
			}
		}
	}
}
