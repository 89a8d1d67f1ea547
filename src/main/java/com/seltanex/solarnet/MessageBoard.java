package com.seltanex.solarnet;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;

import java.util.ArrayList;

/**
 * The server side representation of a message board.
 */
public class MessageBoard extends Asset
{
	MessageBoardInfo info;

	public MessageBoard(MessageBoardInfo info)
	{
		super(info);
		this.info = info;
	}

	@Override
	public String getMongoID()
	{
		return info.id.toString();
	}

	@Override
	public int getAssetTypeID()
	{
		return 0;
	}

	/** This host holds no connection to the sign itself. */
	@Override
	public boolean isConnected()
	{
		return false;
	}

	@Override
	public void reloadPersistentData()
	{
		MessageBoardInfo refreshed = SolarNetServer.getMorphiaDS().find(MessageBoardInfo.class).filter("_id =", info.id).get();
		info = refreshed;
		assetInfo = refreshed;
		notifyListenersOfUnitChange();
	}

	/**
	 * Describes the board's radar as a SmartZone sensor with the board's id and name. mode 0 is a
	 * doppler radar (speed, quartiles and count), mode 1 a sidefire radar with speed, volume, gap and
	 * class counts for each of the given lanes (numbered from 1).
	 */
	public MsgItsDataSources.ItsSensor getSmartzoneRadarSensorDescription(int mode, ArrayList<Integer> lanes)
	{
		MsgItsDataSources.ItsSensor s = new MsgItsDataSources.ItsSensor();
		s.id = getMongoID();
		s.name = getName();
		s.type = mode == 1 ? MsgItsDataSources.ItsSensor.SIDEFIRE_RADAR : MsgItsDataSources.ItsSensor.DOPPLER_RADAR;
		s.sourcesProvided = new ArrayList<>();
		if (mode == 1)
		{
			if (lanes != null)
				for (int lane : lanes)
				{
					addSource(s, ItsSource.RADAR, "Average Speed", lane);
					addSource(s, ItsSource.RADAR_VOLUME, "Vehicle Volume", lane);
					addSource(s, ItsSource.RADAR_GAP, "Vehicle Gap", lane);
					for (int c = 1; c <= 4; c++)
						addSource(s, ItsSource.RADAR_COUNT_CLASS1 + c - 1, "Class " + c + " Count", lane);
				}
		}
		else
		{
			addSource(s, ItsSource.RADAR, "Average Speed", -1);
			addSource(s, ItsSource.RADAR_BOTTOM_QUARTILE, "Bottom Quartile Speed", -1);
			addSource(s, ItsSource.RADAR_TOP_QUARTILE, "Top Quartile Speed", -1);
			addSource(s, ItsSource.RADAR_COUNT, "Vehicle Count", -1);
		}
		return s;
	}

	/** A source of the sensor named like "Board 1 Average Speed - Lane 2". */
	private static void addSource(MsgItsDataSources.ItsSensor s, int readingType, String label, int lane)
	{
		ItsSource src = new ItsSource();
		src.readingType = readingType;
		src.sensorType = s.type;
		src.sensorID = s.id;
		src.lane = lane;
		src.id = ItsSource.makeQualifiedSourceId(s.id, readingType, lane);
		src.name = s.name + " " + label + (lane >= 0 ? " - Lane " + lane : "");
		s.sourcesProvided.add(src);
	}
}
