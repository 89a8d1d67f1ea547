package com.seltanex.commandcenter;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;

import java.util.Objects;

/**
 * One asset of a jobsite as the jobsite pages list it: a unit (unitData set) or an ITS sensor
 * (sensor set). Two items are the same asset when they name the same unit or sensor.
 */
public class JobsiteAssetListItem
{
	public final String name;
	public final UnitData unitData;
	public final MsgItsDataSources.ItsSensor sensor;

	public JobsiteAssetListItem(UnitData unitData)
	{
		this.name = unitData.id;
		this.unitData = unitData;
		this.sensor = null;
	}

	public JobsiteAssetListItem(MsgItsDataSources.ItsSensor sensor)
	{
		this.name = sensor.name;
		this.unitData = null;
		this.sensor = sensor;
	}

	/** The SolarNet id of the unit, or the id of the sensor. */
	public String getId()
	{
		return unitData != null ? unitData.solarnetID : sensor.id;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof JobsiteAssetListItem && Objects.equals(getId(), ((JobsiteAssetListItem) o).getId())
				&& (unitData == null) == (((JobsiteAssetListItem) o).unitData == null);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(getId());
	}

	@Override
	public String toString()
	{
		return name;
	}
}
