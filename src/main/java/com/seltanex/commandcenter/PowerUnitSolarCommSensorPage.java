package com.seltanex.commandcenter;

/** The "SolarComm Traffic Sensors" tab: the organization's SolarComm traffic sensors. */
public class PowerUnitSolarCommSensorPage extends PowerUnitListPage<PowerUnitSolarCommSensor>
{
	private static final long serialVersionUID = 1L;

	public PowerUnitSolarCommSensorPage(CommandCenter cs)
	{
		super(cs, false, null, 6, "SC_SENSOR");
	}

	/** The page has no side bar. */
	@Override
	protected void createSideBar() {}
}
