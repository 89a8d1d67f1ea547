package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.GpsPosition;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.input.PanMouseInputListener;
import org.jxmapviewer.input.ZoomMouseWheelListenerCursor;
import org.jxmapviewer.viewer.GeoPosition;

/**
 * The "Map" tab: every active unit of the organization as a pin at its position (its fixed
 * location, else its last GPS fix), labelled with its name. A click selects the unit under it
 * (Ctrl adds to the selection); the library's messages (messageManager) are shown on the units
 * selected. The search field keeps the units whose name or description holds its text, or those
 * of a kind (":MessageBoard", ":Camera", ... as MapPageSearchFilters names them).
 */
public class MapPage extends JPanel implements ControlCenterTab, UnitManagerUI
{
	private static final long serialVersionUID = 1L;
	private static final String LOG_ID = "MAP";
	private static final int PIN_RADIUS = 7;
	/** Zoom level for a single unit: a few streets around it. */
	private static final int STREET_ZOOM = 5;

	private final CommandCenter controlCenter;
	private final LibrarianProtocol librarian;
	public final JXMapKit mapKit = new JXMapKit();
	public final PowerUnitMessageBoardPage.MessageManager messageManager;
	public final JTextField searchField = new JTextField(16);
	private final List<PowerUnit> units = new CopyOnWriteArrayList<>();
	/** Whether the map has been brought to the units since they were set. */
	private boolean centered = false;
	/** Redraws the map while it is shown, so it follows the units' positions. */
	private final Timer refresh = new Timer(2000, e -> unitTransientDataChanged());

	public MapPage(CommandCenter cs, LibrarianProtocol librarian, DisplayFontManager fontManager)
	{
		super(new BorderLayout());
		controlCenter = cs;
		this.librarian = librarian;
		mapKit.setTileFactory(new MapTilerFactory(MapTilerFactory.streetInfo));
		mapKit.setMiniMapVisible(false);
		mapKit.setAddressLocationShown(false);
		mapKit.setZoom(16);
		mapKit.setCenterPosition(new GeoPosition(39.8, -98.6));
		JXMapViewer map = mapKit.getMainMap();
		map.setOverlayPainter((g, m, w, h) -> paintUnits(g, m));
		PanMouseInputListener pan = new PanMouseInputListener(map);
		map.addMouseListener(pan);
		map.addMouseMotionListener(pan);
		map.addMouseWheelListener(new ZoomMouseWheelListenerCursor(map));
		map.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				clicked(unitAt(e.getPoint()), (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0);
			}
		});
		add(mapKit, BorderLayout.CENTER);

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel(TR.get("Find:")));
		top.add(searchField);
		JButton all = new JButton(TR.get("Show All Units"));
		all.addActionListener(e -> recenterMap());
		top.add(all);
		JToggleButton satellite = new JToggleButton(TR.get("Satellite"));
		satellite.addActionListener(e -> mapKit.setTileFactory(new MapTilerFactory(satellite.isSelected() ? MapTilerFactory.aerialInfo
				: MapTilerFactory.streetInfo)));
		top.add(satellite);
		add(top, BorderLayout.NORTH);
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) { map.repaint(); }
			@Override public void removeUpdate(DocumentEvent e) { map.repaint(); }
			@Override public void changedUpdate(DocumentEvent e) { map.repaint(); }
		});

		messageManager = new PowerUnitMessageBoardPage.MessageManager(this, cs.powerManagementPage);
		add(messageManager, BorderLayout.EAST);
	}

	/** Where the unit is drawn: its fixed location, else its last GPS fix; null while unknown. */
	public static GeoPosition positionOf(PowerUnit unit)
	{
		UnitData d = unit.unitData;
		if (d.fixedLocation && d.latitudeOverride > -500) return new GeoPosition(d.latitudeOverride, d.longitudeOverride);
		GpsPosition p = unit.position;
		if (p == null || p.lat <= -400 || (Math.abs(p.lat) < 0.0001 && Math.abs(p.lon) < 0.0001)) return null;
		return new GeoPosition(p.lat, p.lon);
	}

	/** Whether the search field lets the unit through. */
	private boolean matches(PowerUnit unit)
	{
		String text = searchField.getText().trim().toLowerCase(Locale.ROOT);
		if (text.startsWith(":"))
		{
			MapPageSearchFilters filters = MapPageSearchFilters.getPageSearchFiltersInstance();
			Function<PowerUnit, Boolean> filter = filters.searchFilters.get(filters.typeConverter.get(text));
			return filter != null && filter.apply(unit);
		}
		String d = unit.unitData.description == null ? "" : unit.unitData.description;
		return (unit.unitData.id + " " + d).toLowerCase(Locale.ROOT).contains(text);
	}

	/** The units drawn on the map: active, found by the search, with a known position. */
	public List<PowerUnit> getVisibleUnits()
	{
		List<PowerUnit> visible = new ArrayList<>();
		for (PowerUnit u : units)
			if (u.isActive() && !u.isDeleted() && positionOf(u) != null && matches(u)) visible.add(u);
		return visible;
	}

	/** Where the position is in the map's own coordinates. */
	private Point2D toMap(JXMapViewer map, GeoPosition pos)
	{
		Point2D p = map.getTileFactory().geoToPixel(pos, map.getZoom());
		Rectangle viewport = map.getViewportBounds();
		return new Point2D.Double(p.getX() - viewport.x, p.getY() - viewport.y);
	}

	/** The unit whose pin is at the point of the map (the topmost), or null. */
	public PowerUnit unitAt(Point point)
	{
		JXMapViewer map = mapKit.getMainMap();
		List<PowerUnit> visible = getVisibleUnits();
		for (int i = visible.size() - 1; i >= 0; i--)
			if (toMap(map, positionOf(visible.get(i))).distance(point) <= PIN_RADIUS + 3) return visible.get(i);
		return null;
	}

	private void clicked(PowerUnit unit, boolean addToSelection)
	{
		boolean wasSelected = unit != null && unit.isSelected();
		if (!addToSelection) for (PowerUnit u : getSelectedUnits()) u.setSelected(false);
		if (unit != null) unit.setSelected(!wasSelected);
		mapKit.getMainMap().repaint();
	}

	private void paintUnits(Graphics2D g, JXMapViewer map)
	{
		g = (Graphics2D)g.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		FontMetrics fm = g.getFontMetrics();
		for (PowerUnit u : getVisibleUnits())
		{
			Point2D p = toMap(map, positionOf(u));
			int x = (int)p.getX(), y = (int)p.getY();
			g.setColor(u.isSelected() ? Color.YELLOW : u.isServerConnectedToUnit() && !u.lostPowerState ? Color.GREEN : PowerUnit.ORANGE);
			g.fillOval(x - PIN_RADIUS, y - PIN_RADIUS, 2 * PIN_RADIUS, 2 * PIN_RADIUS);
			g.setColor(Color.BLACK);
			g.drawOval(x - PIN_RADIUS, y - PIN_RADIUS, 2 * PIN_RADIUS, 2 * PIN_RADIUS);
			String label = u.unitData.id;
			int w = fm.stringWidth(label) + 8, h = fm.getHeight() + 2, top = y - PIN_RADIUS - h - 2;
			g.setColor(u.isSelected() ? PowerUnit.SELECTED_BACKGROUND : PowerUnit.UNSELECTED_BACKGROUND);
			g.fillRoundRect(x - w / 2, top, w, h, 8, 8);
			g.setColor(Color.WHITE);
			g.drawString(label, x - w / 2 + 4, top + 1 + fm.getAscent());
		}
		g.dispose();
	}

	/** Brings every unit drawn into view: one at street level, several zoomed to fit. */
	public void recenterMap()
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(this::recenterMap);
			return;
		}
		Set<GeoPosition> positions = new HashSet<>();
		for (PowerUnit u : getVisibleUnits()) positions.add(positionOf(u));
		if (positions.isEmpty()) return;
		centered = true;
		JXMapViewer map = mapKit.getMainMap();
		if (positions.size() > 1)
		{
			map.zoomToBestFit(positions, 0.7);
		}
		else
		{
			map.setZoom(STREET_ZOOM);
			map.setCenterPosition(positions.iterator().next());
		}
		map.repaint();
	}

	public void setUnits(ArrayList<PowerUnit> list)
	{
		Log.info(LOG_ID, "Setting %d units", list.size());
		units.clear();
		units.addAll(list);
		centered = false;
		recenterMap();
	}

	public void addAsset(PowerUnit unit)
	{
		if (!units.contains(unit)) units.add(unit);
		unitTransientDataChanged();
	}

	public void deleteUnit(String solarnetID)
	{
		units.removeIf(u -> u.solarnetID != null && u.solarnetID.equals(solarnetID));
		unitTransientDataChanged();
	}

	public void clearAssets()
	{
		units.clear();
		unitTransientDataChanged();
	}

	/** Accounts that may not schedule messages get no messages to show on the units. */
	public void adaptToAccount(MsgUserAccount account)
	{
		SwingUtilities.invokeLater(() -> messageManager.setVisible(account.canScheduleMessages));
	}

	/** A unit's position, connection or selection changed: the map is drawn again. */
	public void unitTransientDataChanged()
	{
		SwingUtilities.invokeLater(() -> {
			if (!centered) recenterMap();
			mapKit.getMainMap().repaint();
		});
	}

	public void selectUnit(PowerUnit unit)
	{
		mapKit.getMainMap().repaint();
	}

	public void unselectUnit(PowerUnit unit)
	{
		mapKit.getMainMap().repaint();
	}

	// ---- UnitManagerUI ----

	@Override
	public PowerUnit[] getSelectedUnits()
	{
		return units.stream().filter(PowerUnit::isSelected).toArray(PowerUnit[]::new);
	}

	@Override
	public void queueDisplayAction(Sequence s)
	{
		PowerUnit[] selected = getSelectedUnits();
		if (selected.length == 0) CommandCenter.alert(TR.get("You must select units to act on."));
		else queueAction(new SetDisplayingMessageAction(0, s, selected));
	}

	@Override
	public void queueDisplayAction(int arrowPattern)
	{
		Log.warn(LOG_ID, "something has called queueDisplayAction(%d)", arrowPattern);
	}

	@Override
	public void queueAction(MessageBoardAction action)
	{
		CommandCenter.executionUnit.queueAction(action);
	}

	// ---- ControlCenterTab ----

	@Override
	public void activeTab()
	{
		messageManager.setLibrary(librarian != null ? librarian : controlCenter.solarnetLibrarianProtocol);
		refresh.start();
		unitTransientDataChanged();
	}

	@Override
	public void inactiveTab()
	{
		refresh.stop();
	}

	@Override
	public boolean hasUncommittedChanges()
	{
		return false;
	}
}
