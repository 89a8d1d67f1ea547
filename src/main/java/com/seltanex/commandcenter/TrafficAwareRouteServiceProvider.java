package com.seltanex.commandcenter;

import static com.seltanex.smartzone.SmartZoneMapDrawUtil.positionsAreEquivalent;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.smartzone.CalloutMapComponent;
import com.seltanex.smartzone.PolylineListener;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightComponent;
import com.seltanex.trafficservice.TrafficServiceClientInfo;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.seltanex.trafficservice.TrafficServiceSensorPayload.TSSPGeoPosition;
import com.seltanex.util.EasyIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * A traffic service sensor on a route: the user clicks the route's start and end on the SmartZone
 * map, SolarNet's traffic service answers with the route between them, and the sensor's readings
 * (travel time, average speed or distance along the route) come from that service. On the map it
 * is a callout at the route's start and, while selected or shown, the route itself.
 */
public class TrafficAwareRouteServiceProvider implements TrafficServiceProvider, CalloutMapComponent.Owner
{
	private static final String LOG_ID = "TrafficAwareRouteServiceProvider";

	/** The readings a route sensor can show, in the order offered. */
	private static final int[] READING_TYPES = { ItsSource.TRAFFIC_SERVICE_TRAVEL_TIME, ItsSource.TRAFFIC_SERVICE_AVERAGE_SPEED,
			ItsSource.TRAFFIC_SERVICE_DISTANCE, ItsSource.TRAFFIC_SERVICE_BASE_TRAVEL_TIME, ItsSource.TRAFFIC_SERVICE_BASE_AVERAGE_SPEED };

	private final TrafficServiceComponent parent;
	private final TrafficServiceClientInfo clientInfo;
	private String sensorName = "";
	private int readingType = ItsSource.TRAFFIC_SERVICE_TRAVEL_TIME;
	private boolean showAsUnit = true;
	private GeoPosition startPoint, endPoint;
	private List<GeoPosition> route;
	private Integer readingValue;
	private Long readingTime;
	private long nextReadTime;
	private TrafficServiceSensorPayload savePoint = new TrafficServiceSensorPayload();
	private boolean unsavedChanges;
	private CalloutMapComponent mapComponent;

	private JPanel guiPanel;
	private JButton selectButton;
	private JTextField nameField;
	private JComboBox<String> readingTypeSelector;
	private JCheckBox showOnMapCheckBox;
	private final JLabel routeLabel = new JLabel();
	private final JLabel readingLabel = new JLabel();
	private final JLabel unsavedLabel = new JLabel("\u2757 unsaved changes");

	/** A new sensor; its settings so far count as saved until they change. */
	public TrafficAwareRouteServiceProvider(TrafficServiceComponent parent, TrafficServiceClientInfo clientInfo)
	{
		this.parent = parent;
		this.clientInfo = clientInfo;
		populateMessage(savePoint);
	}

	/** A saved sensor. */
	public TrafficAwareRouteServiceProvider(TrafficServiceComponent parent, TrafficServiceSensorPayload data)
	{
		this.parent = parent;
		this.clientInfo = data.clientInfo;
		if (data.sensorName != null) sensorName = data.sensorName;
		if (data.readingType != null) readingType = data.readingType;
		if (data.showAsUnit != null) showAsUnit = data.showAsUnit;
		startPoint = toGeo(data.startPosition);
		endPoint = toGeo(data.endPosition);
		route = toGeoList(data.routePolyline);
		if (startPoint != null)
			mapComponent = new CalloutMapComponent(this, getIcon(), sensorName);
		savePoint = data;
	}

	private static GeoPosition toGeo(TSSPGeoPosition p)
	{
		return p == null ? null : new GeoPosition(p.getLatitude(), p.getLongitude());
	}

	private static TSSPGeoPosition toTssp(GeoPosition p)
	{
		return p == null ? null : new TSSPGeoPosition(p.getLatitude(), p.getLongitude());
	}

	private static List<GeoPosition> toGeoList(TSSPGeoPosition[] points)
	{
		if (points == null) return null;
		List<GeoPosition> result = new ArrayList<>();
		for (TSSPGeoPosition p : points) result.add(toGeo(p));
		return result;
	}

	private SmartZoneMapPage mapPage()
	{
		return parent.getMapPage();
	}

	@Override
	public SmartZoneMapPage getMapPage()
	{
		return mapPage();
	}

	@Override
	public Component createGui()
	{
		if (guiPanel != null) return guiPanel;
		guiPanel = new JPanel();
		guiPanel.setLayout(new BoxLayout(guiPanel, BoxLayout.PAGE_AXIS));
		unsavedLabel.setForeground(Color.RED);
		unsavedLabel.setVisible(false);
		guiPanel.add(unsavedLabel);
		selectButton = new JButton(parent.isSelected() ? "deselect" : "select");
		selectButton.addActionListener(e -> parent.setSelected(!parent.isSelected()));
		guiPanel.add(selectButton);
		JButton routeButton = new JButton("Set Route");
		routeButton.addActionListener(e -> startProcess());
		guiPanel.add(routeButton);
		guiPanel.add(routeLabel);
		guiPanel.add(new JLabel("Name"));
		nameField = new JTextField(sensorName, 30);
		nameField.getDocument().addDocumentListener((SpeedHighlightComponent.SimpleDocumentListener) e -> {
			sensorName = nameField.getText().trim();
			if (mapComponent != null) mapComponent.setLabel(sensorName);
			detectChanges();
		});
		guiPanel.add(nameField);
		guiPanel.add(new JLabel("Reading"));
		readingTypeSelector = new JComboBox<>();
		for (int type : READING_TYPES)
		{
			readingTypeSelector.addItem(ItsSource.getUnits(type));
			if (type == readingType) readingTypeSelector.setSelectedIndex(readingTypeSelector.getItemCount() - 1);
		}
		readingTypeSelector.addActionListener(e -> {
			readingType = READING_TYPES[readingTypeSelector.getSelectedIndex()];
			setNewReadingValue(null, null);
			nextReadTime = System.currentTimeMillis();
			detectChanges();
		});
		guiPanel.add(readingTypeSelector);
		guiPanel.add(readingLabel);
		showOnMapCheckBox = new JCheckBox("Show on map", showAsUnit);
		showOnMapCheckBox.addActionListener(e -> {
			showAsUnit = showOnMapCheckBox.isSelected();
			mapPage().refreshTrafficServiceMapComponents();
			detectChanges();
		});
		guiPanel.add(showOnMapCheckBox);
		showRoute();
		setNewReadingValue(readingTime, readingValue);
		detectChanges();
		return guiPanel;
	}

	private void showRoute()
	{
		String text = startPoint == null ? "no route set" : route == null ? "waiting for the traffic service" : "route of " + route.size() + " points";
		SwingUtilities.invokeLater(() -> routeLabel.setText(text));
	}

	/** Selects the sensor and has the next two clicks on the map give the route's start and end. */
	@Override
	public void startProcess()
	{
		if (!parent.isSelected()) parent.setSelected(true);
		routeLabel.setText("Click the route's start, then its end, on the map");
		mapPage().mouseCapturePolyline(2, new PolylineListener()
		{
			@Override
			public void setPolyline(List<GeoPosition> points)
			{
				startPoint = points.get(0);
				endPoint = points.get(1);
				route = null;
				if (mapComponent == null)
				{
					mapComponent = new CalloutMapComponent(TrafficAwareRouteServiceProvider.this, getIcon(), sensorName);
					mapPage().addTrafficServiceMapComponent(parent.getId(), TrafficAwareRouteServiceProvider.this);
				}
				callService();
				showRoute();
				detectChanges();
				mapPage().scheduleMapUpdate(false, true);
			}

			@Override
			public void actionCanceled()
			{
				showRoute();
			}

			@Override
			public void cancelWithError(Exception errorException)
			{
				actionCanceled();
			}
		});
	}

	/** Asks SolarNet's traffic service for the route between the two ends. */
	private void callService()
	{
		MsgTrafficServiceSensor m = new MsgTrafficServiceSensor();
		m.callService = true;
		m.servicePayload = parent.toMessage();
		try
		{
			CommandCenter.sendControlMessage(m);
		} catch (IOException e)
		{
			Log.error(LOG_ID, "calling the traffic service", e);
		}
	}

	@Override
	public void makeInitialRequests()
	{
		nextReadTime = System.currentTimeMillis();
		if (startPoint != null && route == null) callService();
	}

	@Override
	public void setSelected(boolean isSelected)
	{
		if (selectButton != null) selectButton.setText(isSelected ? "deselect" : "select");
		if (mapComponent != null) mapComponent.repaint();
	}

	@Override
	public boolean isSelected()
	{
		return parent.isSelected();
	}

	@Override
	public void savePositionHint(Point arrow)
	{
		mapPage().addSensorLocationHint(parent.getId(), arrow);
	}

	@Override
	public void populateMessage(TrafficServiceSensorPayload msg)
	{
		msg.clientInfo = clientInfo;
		msg.sensorName = sensorName;
		msg.readingType = readingType;
		msg.showAsUnit = showAsUnit;
		msg.startPosition = toTssp(startPoint);
		msg.endPosition = toTssp(endPoint);
		if (route != null) msg.routePolyline = route.stream().map(TrafficAwareRouteServiceProvider::toTssp).toArray(TSSPGeoPosition[]::new);
	}

	@Override
	public void setSavePointData(TrafficServiceSensorPayload payload)
	{
		savePoint = payload;
		nextReadTime = System.currentTimeMillis();
		detectChanges();
	}

	@Override
	public void setServiceResponse(TrafficServiceSensorPayload payload)
	{
		if (payload.serviceStatus != null)
			Log.warn(LOG_ID, "traffic service: " + payload.serviceStatus);
		route = toGeoList(payload.routePolyline);
		SwingUtilities.invokeLater(() -> routeLabel.setText(payload.serviceStatus != null ? payload.serviceStatus : "route of " + (route == null ? 0 : route.size()) + " points"));
		mapPage().scheduleMapUpdate(false, true);
	}

	@Override
	public void setNewReadingValue(Long timestamp, Integer value)
	{
		readingTime = timestamp;
		readingValue = value;
		String text = ItsSource.getUnits(readingType) + ": " + (value == null ? "--" : value + " (" + TrafficServiceComponent.formatLastSampleTime(new Date(timestamp)) + ")");
		SwingUtilities.invokeLater(() -> {
			readingLabel.setText(text);
			if (mapComponent != null)
			{
				mapComponent.getSubComponentContainer().removeAll();
				mapComponent.getSubComponentContainer().add(new JLabel(text));
				mapComponent.revalidate();
				mapComponent.repaint();
			}
		});
	}

	/** Name, reading, display and the route's ends against the saved settings. */
	private void detectChanges()
	{
		boolean changed = !Objects.equals(sensorName, savePoint.sensorName == null ? "" : savePoint.sensorName)
				|| !Objects.equals(readingType, savePoint.readingType)
				|| showAsUnit != (savePoint.showAsUnit == null || savePoint.showAsUnit)
				|| !positionsAreEquivalent(startPoint, savePoint.startPosition)
				|| !positionsAreEquivalent(endPoint, savePoint.endPosition);
		if (changed != unsavedChanges)
		{
			unsavedChanges = changed;
			mapPage().checkTrafficServiceUnsavedChanges();
		}
		SwingUtilities.invokeLater(() -> unsavedLabel.setVisible(changed));
	}

	@Override
	public boolean hasUnsavedChanges()
	{
		return unsavedChanges;
	}

	@Override
	public boolean shouldShowUnit()
	{
		return mapComponent != null && showAsUnit;
	}

	@Override
	public boolean shouldShowPolyline()
	{
		return route != null && route.size() > 1 && (showAsUnit || parent.isSelected());
	}

	@Override
	public List<GeoPosition> getRoutePolyline()
	{
		return route;
	}

	@Override
	public GeoPosition getNominalPosition()
	{
		return mapComponent != null ? startPoint : null;
	}

	/** A quarter turn from the route's direction, so the callout keeps clear of the route. */
	@Override
	public GeoPosition getEscapeVector()
	{
		if (getNominalPosition() == null || endPoint == null) return null;
		double dLat = endPoint.getLatitude() - startPoint.getLatitude(), dLon = endPoint.getLongitude() - startPoint.getLongitude();
		return dLat == 0 && dLon == 0 ? new GeoPosition(-1, 0) : new GeoPosition(-dLon, dLat);
	}

	@Override
	public Color getHighlightColor()
	{
		return parent.isSelected() ? Color.BLUE : readingValue != null ? Color.GREEN.darker() : null;
	}

	@Override
	public Icon getIcon()
	{
		return EasyIcon.getIcon("images/icon_clock.png");
	}

	@Override
	public AbstractMapComponent getSmartZoneMapComponent()
	{
		return mapComponent;
	}

	@Override
	public String getSensorId()
	{
		return parent.getId();
	}

	@Override
	public int getReadingType()
	{
		return readingType;
	}

	@Override
	public long getNextReadTime()
	{
		return nextReadTime;
	}

	@Override
	public void setNextReadTime(long time)
	{
		nextReadTime = time;
	}
}
