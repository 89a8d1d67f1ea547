package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.NotificationConditions;

import java.awt.Desktop;
import java.awt.Image;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** A camera: its address (connectionAddress) is the URL of its current image; it may be attached to a host unit (hostID). */
public class PowerUnitCamera extends PowerUnitOnPage<PowerUnitCamera> {

	public static final PowerUnitCamera[] NULL_ARRAY = new PowerUnitCamera[0];

	public PowerUnitCamera(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitPage<PowerUnitCamera> page, UnitData d, MessageBoardCommunicator comm) {
		super(mapPage, smartZoneMapPage, page, d, comm);
	}

	@Override
	public boolean hasSmartZoneMapComponent() {
		return smartZoneMapPage != null;
	}

	/** The host unit the camera is attached to, or null. */
	@Override
	public PowerUnit getHost() {
		CommandCenter cc = CommandCenter.getCommandCenter();
		if (cc == null || unitData.hostID == null || unitData.hostID.isEmpty()) return null;
		return CommandCenter.getAsset(unitData.hostID);
	}

	/** Attaches the camera to its host unit, once. */
	@Override
	public void acquireHostRuntime() {
		PowerUnit host = getHost();
		if (host != null && !host.getAttachedUnits().contains(this)) host.addAttachedUnit(this);
	}

	/** The camera's current image, or null when it can't be had. */
	private Image fetchImage() {
		try {
			URLConnection c = URI.create(unitData.connectionAddress).toURL().openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			try (InputStream in = c.getInputStream()) {
				return ImageIO.read(in);
			}
		} catch (Exception ex) {
			Log.warn("CAMERA", "%s: no image from %s (%s)", unitData.id, unitData.connectionAddress, ex);
			return null;
		}
	}

	/**
	 * Shows the camera's current image in the label (scaled to 160 pixels wide for a thumbnail), or
	 * says that there is none.
	 * @param whenDone run on the Swing thread once the label is set (may be null)
	 */
	public void getImage(JLabel label, boolean thumbnail, boolean inBackground, Runnable whenDone) {
		Runnable fetch = () -> {
			Image image = fetchImage();
			SwingUtilities.invokeLater(() -> {
				if (image == null) {
					label.setIcon(null);
					label.setText(TR.get("No image from the camera"));
				} else {
					label.setText(null);
					label.setIcon(new ImageIcon(thumbnail ? image.getScaledInstance(160, -1, Image.SCALE_SMOOTH) : image));
				}
				if (whenDone != null) whenDone.run();
			});
		};
		if (inBackground) new Thread(fetch, "Camera-" + unitData.id).start();
		else fetch.run();
	}

	/** Refreshes the thumbnail that the map component shows. */
	public void refreshCameraData(AbstractMapComponent component) {
		if (component == null) return;
		new Thread(() -> {
			Image image = fetchImage();
			if (image != null) SwingUtilities.invokeLater(() -> component.setThumbnailImage(image.getScaledInstance(160, -1, Image.SCALE_SMOOTH)));
		}, "Camera-" + unitData.id).start();
	}

	/** Opens the camera's own page in the browser. */
	public void manageCamera() {
		try {
			Desktop.getDesktop().browse(URI.create(unitData.connectionAddress));
		} catch (Exception ex) {
			Log.error("CAMERA", ex);
			CommandCenter.alert(TR.get("Unable to open the camera: ") + ex.getMessage());
		}
	}

	@Override
	public Set<String> getSupportedNotifications() {
		return notifications(NotificationConditions.NOTIFICATION_ID_LOW_BATTERY_VOLTAGE, NotificationConditions.NOTIFICATION_ID_UNIT_MOVES, NotificationConditions.NOTIFICATION_ID_LOST_COMMUNICATION);
	}
}
