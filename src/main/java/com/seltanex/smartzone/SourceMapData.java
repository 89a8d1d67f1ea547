package com.seltanex.smartzone;

import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.SubComponentProvider;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * What the SmartZone map keeps for one ITS source: the source, the sensor that provides it, the
 * unit it sits on (if any), when its reading is next due, and the labels that show the reading.
 */
public class SourceMapData
{
	private final MsgItsDataSources.ItsSource source;
	private MsgItsDataSources.ItsSensor hostSensor;
	private PowerUnit hostUnit;
	/** When the reading is next to be fetched; 0 when none is scheduled. */
	private long nextReadTime = 0;
	private final ReadingLabels provider = new ReadingLabels();

	public SourceMapData(MsgItsDataSources.ItsSource source)
	{
		this.source = source;
	}

	public MsgItsDataSources.ItsSource getSource()
	{
		return source;
	}

	public MsgItsDataSources.ItsSensor getHostSensor()
	{
		return hostSensor;
	}

	public void setHostSensor(MsgItsDataSources.ItsSensor sensor)
	{
		hostSensor = sensor;
	}

	public PowerUnit getHostUnit()
	{
		return hostUnit;
	}

	public void setHostUnit(PowerUnit unit)
	{
		hostUnit = unit;
	}

	public long getNextReadTime()
	{
		return nextReadTime;
	}

	public void setNextReadTime(long time)
	{
		nextReadTime = time;
	}

	public ReadingLabels getMapComponentProvider()
	{
		return provider;
	}

	/**
	 * The reading's name and latest value, shown as one label in every container it was added to
	 * ("Average Speed: 42", or "--" while there is no value).
	 */
	public static class ReadingLabels implements SubComponentProvider
	{
		private String readingName = "";
		private Integer readingValue;
		private final ArrayList<JLabel> labels = new ArrayList<>();

		public void setReadingName(String name)
		{
			readingName = name == null ? "" : name.trim();
		}

		public void setReadingValue(Integer value)
		{
			readingValue = value;
		}

		public Integer getReadingValue()
		{
			return readingValue;
		}

		public String getText()
		{
			return readingName + ": " + (readingValue == null ? "--" : readingValue.toString());
		}

		@Override
		public void addSubComponents(JComponent fillPanel)
		{
			addSubComponents(fillPanel, null);
		}

		@Override
		public void addSubComponents(JComponent parent, Color colorOverride)
		{
			JLabel label = new JLabel(getText());
			if (colorOverride != null) label.setForeground(colorOverride);
			labels.add(label);
			parent.add(label);
			parent.revalidate();
		}

		@Override
		public void refresh()
		{
			for (JLabel l : labels)
			{
				l.setText(getText());
				l.repaint();
			}
		}
	}
}
