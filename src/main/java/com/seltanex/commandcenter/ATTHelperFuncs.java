package com.seltanex.commandcenter;

import com.seltanex.protocols.carrier.CarrierControlProtocol;

import java.awt.Color;
import java.util.HashMap;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;

/**
 * Methods which help with the ATT feature.
 */
public final class ATTHelperFuncs {

	private ATTHelperFuncs() {
		//Prevent instantiation
	}

	private static final Color ATT_UNIT_BORDER_COLOR = new Color(0xFF, 0x8C, 0x00);
	private static final String ATT_ADDRESS_PREFIX = "10.64";
	private static final String ATT_NOTICE_MESSAGE_URL = "http://updates.example/notifications/att_notification.html";

	/**
	 * Get if a UnitData is part of ATT, that is its connection address
	 * starts with 10.64
	 * 
	 * @param unit
	 *            the unit, may be null
	 * @return if the unit's address starts with "10.64"
	 */
	private static boolean isATTUnit(UnitData unit) {
		return Objects.nonNull(unit) && Objects.nonNull(unit.connectionAddress) && unit.connectionAddress.startsWith(ATT_ADDRESS_PREFIX);
	}

	/**
	 * Give a JComponent an orange border to differentiate an ATT UnitData
	 * visually. If not called on the EDT, the change is scheduled there.
	 *
	 * @param component
	 */
	private static void configureATTUnitView(final JComponent component) {
		// Swing components may only be changed on the event dispatch thread. Off that thread, this
		// method re-runs itself there and takes this branch.
		if (SwingUtilities.isEventDispatchThread()) {
			// A white outer line around a 3-pixel orange inner line.
			component.setBorder(new CompoundBorder(BorderFactory.createLineBorder(Color.WHITE),
					BorderFactory.createLineBorder(ATT_UNIT_BORDER_COLOR, 3)));
		} else {
			SwingUtilities.invokeLater(() -> configureATTUnitView(component));
		}
	}

	/**
	 * Set a JComponent as one representing an ATT UnitData if the unit's
	 * connection address is an ATT one.
	 *
	 * @param unit
	 * @param component
	 */
	static void setATTViewIfNeeded(UnitData unit, JComponent component) {
		if (isATTUnit(unit)) {
			configureATTUnitView(component);
		}
	}

	/**
	 * Pass the ATT notice URL to the message handler if any of the provided
	 * assets has an ATT connection address.
	 *
	 * @param protocol
	 * @param assets
	 * @param messageHandler
	 */
	static void displayNotificationIfNeeded(final CarrierControlProtocol protocol,
	                                        final HashMap<?, PowerUnit> assets,
	                                        final BiConsumer<CarrierControlProtocol, String> messageHandler) {

		// Every asset and its unitData must be non-null. Only a null connectionAddress is skipped.
		final boolean shouldShowATTMessage =
			      assets.values()
			            .stream()
			            .map(asset -> asset.unitData)
			            .filter(unit -> Objects.nonNull(unit.connectionAddress))
			            .anyMatch(unit -> unit.connectionAddress.startsWith(ATT_ADDRESS_PREFIX));

		// The handler runs at most once, however many units match, and never for an empty map.
		if (shouldShowATTMessage) {
			messageHandler.accept(protocol, ATT_NOTICE_MESSAGE_URL);
		}
	}
}
