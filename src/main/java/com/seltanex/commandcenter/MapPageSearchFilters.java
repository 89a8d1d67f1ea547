package com.seltanex.commandcenter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * <p>
 * This class contains a Map that we use to filter all the units based on user search action. We take a string from the search
 * text area and filter out the units which do not match the particular filter.
 *
 * </p>
 */
public class MapPageSearchFilters
{
	/**
	 * Keys start with ':' as typed in the search text. The part after the colon must be the suffix
	 * of a PowerUnit subclass name.
	 */
	public static final String UNIT_TYPE_MB = ":MessageBoard";
	public static final String UNIT_TYPE_RST = ":RadarSpeedTrailer";
	public static final String UNIT_TYPE_AB = ":ArrowBoard";
	public static final String UNIT_TYPE_SLT = ":SpeedLimitTrailer";
	public static final String UNIT_TYPE_CAMERA = ":Camera";

	// Filter name(String) and the function
	public Map<String, Function<PowerUnit, Boolean>> searchFilters = new HashMap<>();
	/**
	 * Maps each lower-cased key to its canonical form, so input in any case can be turned into a
	 * searchFilters key.
	 */
	public Map<String, String> typeConverter;

	public static MapPageSearchFilters singleInstance;
	
	
	/**
	 *<p>
	 * To get the single Instance of the class for using its map of publicly available filters
	 * </p>
	 *
	 * @return single instance of the class with all the filters initialized
	 */
	public static MapPageSearchFilters getPageSearchFiltersInstance()
	{
		// Created on the first call and reused on every later call.
		if(singleInstance == null)
		{
			singleInstance = new MapPageSearchFilters();
		}

		return singleInstance;
	}

	private MapPageSearchFilters()
	{
		searchFilters.put(UNIT_TYPE_MB, (PowerUnit unit) -> filterMessageBoard(unit));
		searchFilters.put(UNIT_TYPE_RST, (PowerUnit unit) -> filterRadarSpeedTrailer(unit));
		searchFilters.put(UNIT_TYPE_AB, (PowerUnit unit) -> filterArrowBoards(unit));
		searchFilters.put(UNIT_TYPE_SLT, (PowerUnit unit) -> filterSpeedLimitTrailer(unit));
		searchFilters.put(UNIT_TYPE_CAMERA, (PowerUnit unit) -> filterCamera(unit));

		typeConverter = new HashMap<>();
		typeConverter.put(UNIT_TYPE_MB.toLowerCase(), UNIT_TYPE_MB);
		typeConverter.put(UNIT_TYPE_RST.toLowerCase(), UNIT_TYPE_RST);
		typeConverter.put(UNIT_TYPE_AB.toLowerCase(), UNIT_TYPE_AB);
		typeConverter.put(UNIT_TYPE_SLT.toLowerCase(), UNIT_TYPE_SLT);
		typeConverter.put(UNIT_TYPE_CAMERA.toLowerCase(), UNIT_TYPE_CAMERA);
	}

	/**
	 * <p>
	 * Helper function for performing all search in search bar by checking if the unit is particular sub type.
	 *</p>

	 * @param unit		Messageboard ,ArrowBoard , Raderspeedtrailer etc.
	 * @param type		their corresponding classname
	 * @return  whether desired unit or not
	 */
	private boolean filterUnitsBySearchValueAndType(PowerUnit unit,String type)
	{
		// Match the unit against the PowerUnit subclass named by type
		boolean typeMatched = false;
		try{
			// The class name is the package plus "PowerUnit" plus type. For example,
			// "MessageBoard" gives com.seltanex.commandcenter.PowerUnitMessageBoard.
			if(Class.forName("com.seltanex.commandcenter.PowerUnit"+type).isInstance(unit))
			{
				typeMatched = true;
			}
		}catch(ClassNotFoundException ex)
		{
		}
		// A class name that does not exist makes the filter fail rather than throw.
		return typeMatched;
	}

	private boolean filterMessageBoard(PowerUnit unit)
	{
		// substring(1) drops the leading ':', so ":MessageBoard" becomes "MessageBoard".
		String type = UNIT_TYPE_MB.substring(1);
		return filterUnitsBySearchValueAndType(unit,type);
	}

	private boolean filterRadarSpeedTrailer(PowerUnit unit)
	{
		String type = UNIT_TYPE_RST.substring(1);
		return filterUnitsBySearchValueAndType(unit,type);
	}

	private boolean filterArrowBoards(PowerUnit unit)
	{
		String type = UNIT_TYPE_AB.substring(1);
		return filterUnitsBySearchValueAndType(unit,type);
	}

	private boolean filterSpeedLimitTrailer(PowerUnit unit)
	{
		String type = UNIT_TYPE_SLT.substring(1);
		return filterUnitsBySearchValueAndType(unit,type);
	}

	private boolean filterCamera(PowerUnit unit)
	{
		String type = UNIT_TYPE_CAMERA.substring(1);
		return filterUnitsBySearchValueAndType(unit,type);

	}

}
