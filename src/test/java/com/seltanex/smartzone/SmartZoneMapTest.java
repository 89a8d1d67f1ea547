package com.seltanex.smartzone;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.seltanex.commandcenter.AbstractMapComponent;
import com.seltanex.commandcenter.AssetPagesTest;
import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.PartnerFeedComponent;
import com.seltanex.commandcenter.PartnerFeedIncidentProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.TrafficAwareRouteServiceProvider;
import com.seltanex.commandcenter.TrafficServiceComponent;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgSpeedHighlightData;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightComponent;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.SolarNetStandIn;
import stubs.StreetMapStandIn;

/**
 * The SmartZone map as SmartZone joins it, logged in to the SolarNet stand-in (organization
 * "Metro Work Zones": units MB-601 and MB-602), with the Overpass and route services answered by
 * the street map stand-in's road grid. Two sensors of no unit are added on Holgate Road, south of
 * the units. Runs under Xvfb.
 */
class SmartZoneMapTest
{
	static final String MB_601 = "652000000000000000000011", MB_602 = "652000000000000000000012";
	static final String[] SENSORS = { "Holgate A", "Holgate B" };
	static HttpServer streets;
	static SolarNetStandIn server;
	static CommandCenter cc;
	static SmartZoneMapPage page;
	static JXMapViewer map;

	@BeforeAll
	static void logIn() throws Exception
	{
		streets = StreetMapStandIn.start(0, "stubs/stubs/road-network.json");
		String base = "http://localhost:" + streets.getAddress().getPort();
		System.setProperty("seltanex.overpassUrl", base + "/api/interpreter");
		System.setProperty("seltanex.routeUrl", base + "/route/v1/driving/");
		server = new SolarNetStandIn(new File("stubs/solarnet-data/seed.json"), new File("stubs/solarnet-data/updates"));
		server.start(2006, 2013, AssetPagesTest.freePort());
		AssetPagesTest.agreeToTermsAndNotes();
		SmartZone.main(new String[] { "--server=127.0.0.1", "--login=Metro Work Zones:zed:zed-pass" });
		waitFor("the map page", () -> CommandCenter.getCommandCenter() != null && CommandCenter.getCommandCenter().smartZoneMapPage != null);
		cc = CommandCenter.getCommandCenter();
		page = cc.smartZoneMapPage;
		map = page.mapKit.getMainMap();
		onEdt(() -> ((JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, page)).setSelectedComponent(page));

		// Two sensors of no unit, 20 m apart, just south of Holgate Road: their labels start on top of each other.
		MsgItsDataSources add = new MsgItsDataSources();
		add.orgID = CommandCenter.currentSolarNetOrganizationID;
		List<MsgItsDataSources.ItsSensor> sensors = new ArrayList<>();
		List<MsgItsDataSources.ItsSource> sources = new ArrayList<>();
		for (int i = 0; i < SENSORS.length; i++)
		{
			MsgItsDataSources.ItsSensor s = new MsgItsDataSources.ItsSensor();
			s.id = "holgate-" + i;
			s.name = SENSORS[i];
			s.type = MsgItsDataSources.ItsSensor.DOPPLER_RADAR;
			s.latitude = 45.4900 - 0.0002 * i;
			s.longitude = -122.6150;
			sensors.add(s);
			MsgItsDataSources.ItsSource src = new MsgItsDataSources.ItsSource();
			src.id = MsgItsDataSources.ItsSource.makeQualifiedSourceId(s.id, MsgItsDataSources.ItsSource.RADAR, -1);
			src.sensorID = s.id;
			src.name = s.name + " Average Speed";
			sources.add(src);
		}
		add.sensorCreateList = sensors.toArray(new MsgItsDataSources.ItsSensor[0]);
		add.createList = sources.toArray(new MsgItsDataSources.ItsSource[0]);
		CommandCenter.sendControlMessage(add);
		waitFor("the sensors on the map", () -> onEdtGet(() -> callouts().stream().filter(c -> List.of(SENSORS).contains(c.getName())).count() == SENSORS.length));
		// The streets are matched once per organization; turning "Show All Units" off and on again
		// matches them anew, the sensors included.
		onEdt(() -> {
			AbstractButton showAll = button(page, TR.get("Show All Units"));
			if (!showAll.isSelected()) showAll.doClick();
			showAll.doClick();
			showAll.doClick();
		});
	}

	@AfterAll
	static void stop()
	{
		server.stop();
		streets.stop(0);
	}

	// ---- the jobs ----

	@Test
	void theMapShowsUnitsAndSensorsWithLabelsThatDoNotOverlap() throws Exception
	{
		AbstractMapComponent mb601 = unit(MB_601).getSmartZoneMapComponent(), mb602 = unit(MB_602).getSmartZoneMapComponent();
		waitFor("the units on the map", () -> onEdtGet(() -> callouts().contains(mb601) && callouts().contains(mb602)));
		// The units' and sensors' labels; the traffic service and partner feed callouts other tests add are not placed among them.
		List<String> names = List.of("MB-601", "MB-602", SENSORS[0], SENSORS[1]);
		waitFor("labels apart", () -> onEdtGet(() -> {
			List<Rectangle> labels = new ArrayList<>();
			for (AbstractMapComponent c : callouts())
			{
				Component content = names.contains(String.valueOf(c.getName())) ? SmartZoneMapDrawUtil.findVisibleChild(c) : null;
				if (content == null) continue;
				Rectangle r = content.getBounds();
				r.translate(c.getX(), c.getY());
				for (Rectangle other : labels)
					if (other.intersects(r)) return false;
				labels.add(r);
			}
			return labels.size() == names.size();
		}));
	}

	@Test
	void aUnitShowsEachOfItsReadingsOnceAcrossRebuilds() throws Exception
	{
		JComponent lines = unit(MB_601).getSmartZoneMapComponent().getSubComponentContainer();
		for (int i = 0; i < 2; i++)
		{
			// A source reload, as the map makes every 15 minutes, rebuilds the units with fresh sources.
			List<Component> before = onEdtGet(() -> List.of(lines.getComponents()));
			MsgItsDataSources reload = new MsgItsDataSources();
			reload.query = true;
			CommandCenter.sendControlMessage(reload);
			waitFor("a rebuild", () -> onEdtGet(() -> lines.getComponentCount() > 0 && Collections.disjoint(before, List.of(lines.getComponents()))));
		}
		sleep(1000);
		assertEquals(List.of("Average Speed", "Vehicle Count"),
				onEdtGet(() -> Arrays.stream(lines.getComponents()).map(c -> ((JLabel) c).getText().split(":")[0]).toList()));
	}

	@Test
	void aUnitIsMatchedToItsNearestStreet() throws Exception
	{
		waitFor("MB-602's position", () -> CommandCenter.getAsset(MB_602) != null && CommandCenter.getAsset(MB_602).geoPosition.getLatitude() != 0);
		SmartZoneMapPage.GeoClusters.GeoCluster cluster = page.new GeoClusters().new GeoCluster();
		cluster.nominalGeoPosition = CommandCenter.getAsset(MB_602).geoPosition;
		new StreetMapMatcher(List.of(cluster), page);
		waitFor("the street match", () -> {
			synchronized (cluster)
			{
				return cluster.streetMapLookupComplete;
			}
		});
		assertEquals("Fremont Street", cluster.foundRoad.name);
	}

	@Test
	void aSpeedHighlightRouteIsSetUpAndSaved() throws Exception
	{
		waitFor("MB-601's highlight", () -> page.getSpeedHighlightManagementPanel().getHighlightsByUnitId().get(MB_601) != null);
		SpeedHighlightComponent highlight = page.getSpeedHighlightManagementPanel().getHighlightsByUnitId().get(MB_601);
		onEdt(() -> {
			button(highlight, "Auto Set Highlight Route").doClick();
			button(highlight, TR.get("Set Highlight Route")).doClick();
		});
		// The nearest road with a posted limit is Sandy Road (40 mph), 33 m north of the unit.
		waitFor("the route and its limit", () -> highlight.getRoute() != null && highlight.toMessageEntryData().referenceSpeedValue != null);
		assertTrue(highlight.getRoute().size() > 1);
		highlight.getRoute().forEach(p -> assertEquals(45.5303, p.getLatitude(), 1e-9));
		onEdt(() -> button(page.getSpeedHighlightManagementPanel(), TR.get("Save Highlight Changes")).doClick());
		MsgSpeedHighlightData saved = new Gson().fromJson(CommandCenter.preferences.get(SmartZoneMapPage.HIGHLIGHT_SPEEDS_DATA_MSG_KEY + " - "
				+ CommandCenter.currentSolarNetOrganizationID, null), MsgSpeedHighlightData.class);
		MsgSpeedHighlightData.SpeedHighlightEntryData entry = null;
		for (MsgSpeedHighlightData.SpeedHighlightEntryData e : saved.entries)
			if (MB_601.equals(e.unitSolarnetId)) entry = e;
		assertEquals(MsgSpeedHighlightData.SpeedHighlightEntryData.AUTO_ROUTE_SELECTION, entry.routeSelection);
		assertEquals(40, entry.referenceSpeedValue);
	}

	@Test
	void aTrafficServiceInstanceIsAddedAndCommitted() throws Exception
	{
		onEdt(() -> button(page, TR.get("Add Traffic Service Sensor")).doClick());
		waitFor("a route sensor capturing its ends", () -> onEdtGet(() -> routeSensor() != null && page.isMouseCapturing()));
		TrafficServiceComponent tsc = onEdtGet(SmartZoneMapTest::routeSensor);
		TrafficAwareRouteServiceProvider sensor = (TrafficAwareRouteServiceProvider) tsc.getTrafficServiceProvider();
		GeoPosition start = new GeoPosition(45.5303, -122.6302), end = new GeoPosition(45.5352, -122.6097);
		clickMap(start);
		clickMap(end);
		waitFor("the traffic service's route", () -> sensor.getRoutePolyline() != null);
		List<GeoPosition> route = sensor.getRoutePolyline();
		assertEquals(start, route.get(0));
		assertEquals(end, route.get(route.size() - 1));
		onEdt(() -> first(tsc, JTextField.class, f -> true).setText("Sandy to Fremont"));
		waitFor("unsaved changes", sensor::hasUnsavedChanges);
		onEdt(() -> button(page, TR.get("Save Traffic Service Changes")).doClick());
		waitFor("the save", () -> !sensor.hasUnsavedChanges());
		assertEquals("Sandy to Fremont", tsc.toMessage().sensorName);
	}

	@Test
	void aPartnerFeedIncidentIsAddedPositionedAndCommitted() throws Exception
	{
		onEdt(() -> button(page, TR.get("Add Partner Feed Alert")).doClick());
		waitFor("an incident capturing its point", () -> onEdtGet(() -> incident() != null && page.isMouseCapturing()));
		PartnerFeedComponent pfc = onEdtGet(SmartZoneMapTest::incident);
		// 33 m south of Fremont Street, the only street within 90 m: the incident moves onto it.
		clickMap(new GeoPosition(45.5349, -122.6150));
		waitFor("the incident on Fremont Street", () -> pfc.getNominalPosition() != null && Math.abs(pfc.getNominalPosition().getLatitude() - 45.5352) < 1e-9);
		assertTrue(onEdtGet(() -> String.valueOf(first(pfc, JComboBox.class, b -> true).getSelectedItem())).endsWith("Fremont Street"));
		waitFor("unsaved changes", () -> Boolean.TRUE.equals(onEdtGet(pfc.getPartnerFeedProvider()::hasUnsavedChanges)));
		onEdt(() -> button(page, TR.get("Save Partner Feed Changes")).doClick());
		waitFor("the save", () -> !onEdtGet(pfc.getPartnerFeedProvider()::hasUnsavedChanges));
		assertEquals("Incident", pfc.toMessage().providerName);
	}

	@Test
	void locationHintsAreSetAndCleared() throws Exception
	{
		CalloutMapComponent sensor = onEdtGet(() -> (CalloutMapComponent) callouts().stream().filter(c -> SENSORS[0].equals(c.getName())).findFirst().get());
		String key = "SmartZone Map Position Hints:" + CommandCenter.currentSolarNetOrganizationID;
		Point hint = onEdtGet(() -> {
			// Alt-drag the pointer by (20, 30): it moves the other way.
			JComponent pin = sensor.getPinContentPanel();
			Point arrow = sensor.getArrowPosition();
			pin.dispatchEvent(new MouseEvent(pin, MouseEvent.MOUSE_PRESSED, 0, InputEvent.ALT_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
			pin.dispatchEvent(new MouseEvent(pin, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.ALT_DOWN_MASK, 25, 35, 1, false, MouseEvent.BUTTON1));
			pin.dispatchEvent(new MouseEvent(pin, MouseEvent.MOUSE_RELEASED, 0, InputEvent.ALT_DOWN_MASK, 25, 35, 1, false, MouseEvent.BUTTON1));
			return new Point(arrow.x - 20, arrow.y - 30);
		});
		assertTrue(CommandCenter.preferences.get(key, "").contains("\"" + SENSORS[0] + "\""));
		zoomInAndOut();
		assertEquals(hint, onEdtGet(sensor::getArrowPosition));

		onEdt(() -> button(page, TR.get("Clear Location Hints")).doClick());
		waitFor("the hints cleared", () -> "[]".equals(CommandCenter.preferences.get(key, "")));
		zoomInAndOut();
		assertNotEquals(hint, onEdtGet(sensor::getArrowPosition));
	}

	@Test
	void theComponentMainsParseGeoPositionsAndReportTheBadOnes() throws Exception
	{
		for (Runnable main : new Runnable[] { () -> TrafficServiceComponent.main(new String[0]), () -> PartnerFeedComponent.main(new String[0]) })
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream was = System.out;
			System.setOut(new PrintStream(out, true));
			try
			{
				main.run();
			}
			finally
			{
				System.setOut(was);
			}
			String text = out.toString();
			assertTrue(text.contains("test string \"absd\" has err"), text);
			assertTrue(text.contains("gp '0,1' = " + new GeoPosition(0, 1)), text);
			assertTrue(text.contains("gp '[(0.123456789, 2)' = " + new GeoPosition(0.123456789, 2)), text);
		}
	}

	// ---- the rules ----

	@Test
	void geoPositionStringsParseOrAreRefused() throws Exception
	{
		assertEquals(new GeoPosition(45.5, -122.6), TrafficServiceComponent.parseGeoPositionString(" 45.5 -122.6 "));
		assertEquals(new GeoPosition(45.5, -122.6), PartnerFeedComponent.parseGeoPositionString("[45.5, -122.6]"));
		assertThrows(Exception.class, () -> TrafficServiceComponent.parseGeoPositionString("45.5"));
		assertThrows(NumberFormatException.class, () -> PartnerFeedComponent.parseGeoPositionString("1.2.3, 4"));
	}

	// ---- helpers ----

	static PowerUnit unit(String solarnetId) throws Exception
	{
		PowerUnit asset = CommandCenter.getAsset(solarnetId);
		waitFor("unit " + solarnetId + " on the map page (its asset: " + (asset == null ? null : asset.getClass().getSimpleName() + ", map component "
				+ asset.hasSmartZoneMapComponent()) + ")", () -> page.getAllUnitsBySolarnetId().get(solarnetId) != null);
		return page.getAllUnitsBySolarnetId().get(solarnetId);
	}

	/** The callouts on the map. */
	static List<AbstractMapComponent> callouts()
	{
		return all(map, AbstractMapComponent.class, c -> c.getParent() == map && c.isVisible());
	}

	/** The traffic service sensor with a route provider, or null. */
	static TrafficServiceComponent routeSensor()
	{
		return first(page, TrafficServiceComponent.class, t -> t.getTrafficServiceProvider() instanceof TrafficAwareRouteServiceProvider);
	}

	/** The partner feed with an incident provider, or null. */
	static PartnerFeedComponent incident()
	{
		return first(page, PartnerFeedComponent.class, t -> t.getPartnerFeedProvider() instanceof PartnerFeedIncidentProvider);
	}

	/** A click on the map where the position is shown, painted at once so the capture takes it. */
	static void clickMap(GeoPosition position) throws Exception
	{
		waitFor("the map shown", () -> onEdtGet(map::isShowing));
		// The map must hold still between the click and the paint that turns it into a position.
		Object[] view = { null };
		waitFor("the map still", () -> {
			Object now = onEdtGet(() -> map.getCenterPosition() + " " + map.getZoom() + " " + map.getSize());
			boolean still = now.equals(view[0]);
			view[0] = now;
			sleep(700);
			return still;
		});
		onEdt(() -> {
			Point2D p = SmartZoneMapDrawUtil.geoToViewport(position, map);
			map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, (int) Math.round(p.getX()),
					(int) Math.round(p.getY()), 1, false, MouseEvent.BUTTON1));
			map.paintImmediately(map.getVisibleRect());
		});
	}

	static void zoomInAndOut() throws Exception
	{
		onEdt(() -> button(page, TR.get("Zoom In")).doClick());
		onEdt(() -> button(page, TR.get("Zoom Out")).doClick());
		onEdt(() -> {});
	}

	static AbstractButton button(Container c, String text)
	{
		AbstractButton b = first(c, AbstractButton.class, x -> text.equals(x.getText()));
		assertNotNull(b, "button " + text);
		return b;
	}

	static <T extends Component> T first(Container c, Class<T> type, Predicate<T> test)
	{
		List<T> found = all(c, type, test);
		return found.isEmpty() ? null : found.get(0);
	}

	static <T extends Component> List<T> all(Container c, Class<T> type, Predicate<T> test)
	{
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && test.test(type.cast(child))) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(all((Container) child, type, test));
		}
		return found;
	}

	interface Check
	{
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!check.ok())
		{
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			sleep(100);
		}
	}

	static void onEdt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	static <T> T onEdtGet(Callable<T> c) throws Exception
	{
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result[0] = c.call();
			}
			catch (Exception e)
			{
				error[0] = e;
			}
		});
		if (error[0] != null) throw error[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
