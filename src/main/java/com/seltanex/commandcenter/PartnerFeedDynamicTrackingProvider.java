package com.seltanex.commandcenter;

import static com.seltanex.smartzone.SmartZoneMapDrawUtil.toGeoPosition;

import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeedResponse;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.smartzone.CalloutMapComponent;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.solarnet.PartnerFeedInstancePayload;
import com.seltanex.solarnet.messages.DtoGeoPosition;
import com.seltanex.streetmatch.OpenStreetMapHelper.PolylineMatchingResult;
import com.seltanex.util.SvgIcon;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * A Waze alert that a scenario raises where a unit in one of its roles is (dynamic tracking). It is
 * defined in the scenario, so here it is only shown: the alert's settings, and from SolarNet's
 * latest tracking of the unit, where the alert stands and on which street and direction.
 */
public class PartnerFeedDynamicTrackingProvider implements PartnerFeedProvider, CalloutMapComponent.Owner
{
	static
	{
		PartnerFeedProviderFactory.registerProvider("Dynamic Tracking", PartnerFeedDynamicTrackingProvider.class, false);
	}

	private final PartnerFeedComponent parent;
	private final MsgScenarioList.DynamicTrackingAlert alert;
	private PartnerFeedInstancePayload latest;
	private SmartZoneMapComponent mapComponent;
	private JPanel guiPanel;
	private JButton selectButton;
	private final JLabel statusLabel = new JLabel("waiting for the unit's position");

	/** The map callout, with the stretch of street the alert covers. */
	public class SmartZoneMapComponent extends CalloutMapComponent
	{
		private static final long serialVersionUID = 1L;

		SmartZoneMapComponent()
		{
			super(PartnerFeedDynamicTrackingProvider.this, PartnerFeedDynamicTrackingProvider.this.getIcon(), alert.name);
		}

		/** The street from the alert's position along its direction, and back when it covers both. */
		public Collection<PolylineMatchingResult> getMatchingRoads()
		{
			List<PolylineMatchingResult> result = new ArrayList<>();
			PartnerFeedInstancePayload p = latest;
			if (p == null || p.streetName == null || p.nominalPosition == null || p.exitVector == null)
				return result;
			for (int sign : p.bothDirections ? new int[] { 1, -1 } : new int[] { 1 })
			{
				PolylineMatchingResult r = new PolylineMatchingResult();
				r.polyline = Arrays.asList(p.nominalPosition, new DtoGeoPosition(p.nominalPosition.getLatitude() + sign * p.exitVector.getLatitude(),
						p.nominalPosition.getLongitude() + sign * p.exitVector.getLongitude()));
				result.add(r);
			}
			return result;
		}
	}

	public PartnerFeedDynamicTrackingProvider(PartnerFeedComponent parent, Object data)
	{
		this.parent = parent;
		this.alert = (MsgScenarioList.DynamicTrackingAlert) data;
	}

	@Override
	public SmartZoneMapPage getMapPage()
	{
		return parent.getMapPage();
	}

	@Override
	public Component createGui()
	{
		if (guiPanel != null) return guiPanel;
		guiPanel = new JPanel();
		guiPanel.setLayout(new BoxLayout(guiPanel, BoxLayout.PAGE_AXIS));
		selectButton = new JButton(parent.isSelected() ? "deselect" : "select");
		selectButton.addActionListener(e -> parent.setSelected(!parent.isSelected()));
		guiPanel.add(selectButton);
		guiPanel.add(new JLabel(alert.name));
		guiPanel.add(new JLabel("role: " + alert.roleId));
		String directions = (alert.matchNorth ? "N" : "") + (alert.matchSouth ? "S" : "") + (alert.matchEast ? "E" : "") + (alert.matchWest ? "W" : "");
		guiPanel.add(new JLabel("street: " + alert.streetNameSubstring + " " + directions + " within " + alert.maximumDistanceFeet + " ft"));
		guiPanel.add(statusLabel);
		return guiPanel;
	}

	/** Asks SolarNet for its latest tracking of the alert. */
	@Override
	public void makeInitialRequests()
	{
		MsgPartnerFeed m = new MsgPartnerFeed();
		m.refresh = getSensorId();
		CommandCenter.sendControlMessage(m, response -> setRefresh(((MsgPartnerFeedResponse) response).mostRecentHistory));
	}

	/** The latest tracking (a PartnerFeedInstancePayload): where the alert stands, and its street. */
	@Override
	public void setRefresh(Object msg)
	{
		PartnerFeedInstancePayload p = (PartnerFeedInstancePayload) msg;
		SwingUtilities.invokeLater(() -> {
			latest = p;
			mapComponent = position() == null ? null : mapComponent != null ? mapComponent : new SmartZoneMapComponent();
			statusLabel.setText(p == null ? "no tracking yet" : p.statusMessage != null ? p.statusMessage : p.streetName != null ? p.streetName : "no street matched");
			getMapPage().refreshPartnerFeedMapComponents();
		});
	}

	private DtoGeoPosition position()
	{
		PartnerFeedInstancePayload p = latest;
		return p == null ? null : p.nominalPosition != null ? p.nominalPosition : p.lastUnitPosition;
	}

	@Override
	public GeoPosition getNominalPosition()
	{
		return mapComponent != null ? toGeoPosition(position()) : null;
	}

	@Override
	public GeoPosition getEscapeVector()
	{
		if (mapComponent == null) return null;
		DtoGeoPosition v = latest.exitVector;
		return v == null ? new GeoPosition(-1, 0) : new GeoPosition(-v.getLongitude(), v.getLatitude());
	}

	@Override
	public void startProcess()
	{
	}

	@Override
	public void setSelected()
	{
		if (selectButton != null) selectButton.setText(parent.isSelected() ? "deselect" : "select");
	}

	@Override
	public boolean isSelected()
	{
		return parent.isSelected();
	}

	@Override
	public void setSelected(boolean selected)
	{
		parent.setSelected(selected);
	}

	@Override
	public void savePositionHint(Point arrow)
	{
		getMapPage().addSensorLocationHint(parent.getId(), arrow);
	}

	@Override
	public String getName()
	{
		return alert.name;
	}

	@Override
	public AbstractMapComponent getSmartZoneMapComponent()
	{
		return mapComponent;
	}

	/** Dynamic tracking is saved with its scenario, not from here. */
	@Override
	public void populateMessage(PartnerFeedInstancePayload payload)
	{
	}

	@Override
	public boolean shouldShowUnit()
	{
		return mapComponent != null;
	}

	@Override
	public Icon getIcon()
	{
		return SvgIcon.getIcon("images/at-work.svg", 30, null);
	}

	@Override
	public boolean hasUnsavedChanges()
	{
		return false;
	}

	@Override
	public String getSensorId()
	{
		return alert.instanceId;
	}

	@Override
	public void setSavePointData(PartnerFeedInstancePayload msg)
	{
	}
}
