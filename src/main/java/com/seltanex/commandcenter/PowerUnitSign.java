package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.NotificationConditions;

import java.io.IOException;
import java.util.Set;
import java.util.function.Supplier;

/** A unit that shows messages: its row tells the message it shows, as its communicator hears of it. */
public abstract class PowerUnitSign<T extends PowerUnitSign<T>> extends PowerUnitOnPage<T> {

	final DisplayedMessage displayed;

	PowerUnitSign(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitPage<T> page, UnitData d, MessageBoardCommunicator comm) {
		super(mapPage, smartZoneMapPage, page, d, comm);
		displayed = new DisplayedMessage(this);
	}

	/**
	 * Keeps the message a sign unit shows, as its communicator hears of it, and repaints the unit
	 * when it changes.
	 */
	static class DisplayedMessage extends MessageBoardManager {
		private final PowerUnit unit;
		volatile String title;
		volatile Sequence message;

		DisplayedMessage(PowerUnit unit) {
			super(unit.communicator, true);
			this.unit = unit;
		}

		@Override
		public void displayingMessage(String title, Sequence message) {
			this.title = title;
			this.message = message;
			unit.repaint();
		}

		/** The message's title for the unit's row ("" while unknown). */
		String describe() {
			return title == null ? "" : "_blank".equals(title) ? TR.get("Blank") : title;
		}
	}

	@Override
	public void makeInitialRequests() throws IOException {
		super.makeInitialRequests();
		communicator.requestDisplayingMessage();
	}

	@Override
	Supplier<String> rowDetail() {
		return displayed::describe;
	}

	/** The notifications of a sign: all but NTCIP's, which only NTCIP units have. */
	@Override
	public Set<String> getSupportedNotifications() {
		Set<String> s = notifications(NotificationConditions.NOTIFICATION_ID_DISPLAY_ERROR, NotificationConditions.NOTIFICATION_ID_LED_FAILURE,
				NotificationConditions.NOTIFICATION_ID_BAD_PHOTOCELL, NotificationConditions.NOTIFICATION_ID_LOW_BATTERY_VOLTAGE,
				NotificationConditions.NOTIFICATION_ID_DIGI_RADIO_MODEM_NOT_FUNCTIONAL, NotificationConditions.NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME,
				NotificationConditions.NOTIFICATION_ID_MESSAGE_CHANGED, NotificationConditions.NOTIFICATION_ID_UNIT_MOVES,
				NotificationConditions.NOTIFICATION_ID_LOST_COMMUNICATION);
		if (isNtcipUnit()) s.add(NotificationConditions.NOTIFICATION_ID_NTCIP);
		return s;
	}
}
