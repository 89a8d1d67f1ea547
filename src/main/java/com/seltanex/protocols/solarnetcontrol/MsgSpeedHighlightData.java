/*
 * Holds an organization's speed highlight settings: a master enable, per-unit entries and named
 * color maps. Each entry names a color map and sets route, aggregation, reference speed and
 * position options; each color map pairs values with RGB colors. The nested types give content
 * equality: RGBColor compares its components, a color map compares its name and its value-to-color
 * pairs in any order, and an entry compares field by field. invoke has an empty body, so the
 * handler gets no call for this message.
 */
package com.seltanex.protocols.solarnetcontrol;

import java.util.HashMap;
import java.util.Map;

public class MsgSpeedHighlightData extends SolarNetControlMessage
{
    public final static int ID = 51;

    /**
     * Its equals takes an RGBColor parameter, so it overloads Object.equals instead of overriding
     * it; a call through an Object reference uses identity.
     */
    public static class RGBColor
    {
        public int red, green, blue;

        public boolean equals(RGBColor c)
        {
            if(c == null)
                return false;
            else
                return red == c.red && green == c.green && blue == c.blue;
        }
    };

    public static class SpeedHighlightColorMapEntry
    {
        public int value;
        public RGBColor color;
    }

    public static class SpeedHighlightColorMap
    {
        public String name;
        public SpeedHighlightColorMapEntry[] entries;

        /**
         * Also an overload taking the concrete type. Names match when both are null or equal.
         */
        public boolean equals(SpeedHighlightColorMap m)
        {
            if(m == null)
                return false;
            if(name == null)
            {
                if(m.name != null)
                    return false;
            }
            else if(!name.equals(m.name))
                return false;
            // Lengths must match before the values are looked up.
            if(entries.length != m.entries.length)
                return false;
            // The map is built from the other side's entries, so entry order does not matter; {10
            // red, 20 green} equals {20 green, 10 red}. If the other side repeats a value, its
            // last entry wins.
            Map<Integer, RGBColor> compEntries = new HashMap<Integer, MsgSpeedHighlightData.RGBColor>();
            for(SpeedHighlightColorMapEntry e : m.entries)
                compEntries.put(e.value, e.color);
            int matches = 0;
            for(SpeedHighlightColorMapEntry e : entries)
            {
                if(!compEntries.containsKey(e.value))
                    return false;
                // A null color matches only a null color; a value missing from the other map has
                // already failed above.
                if(e.color == null)
                {
                    if(compEntries.get(e.value) != null)
                        return false;
                }
                else if(!e.color.equals(compEntries.get(e.value)))
                    return false;
            }
            return true;
        }
    }

    public static class SpeedHighlightEntryData
    {
        /**
         * Route codes and aggregate codes both run 0 to 2, so a number's meaning depends on which
         * field holds it.
         */
        public static final int NO_ROUTE_SELECTION = 0;
        public static final int AUTO_ROUTE_SELECTION = 1;
        public static final int MANUAL_ROUTE_SELECTION = 2;
        public static final int AGGREGATE_MIN = 0;
        public static final int AGGREGATE_MAX = 1;
        public static final int AGGREGATE_AVG = 2;

        public String unitSolarnetId;
        public boolean enabled;
        public String colorMapName;
        public int routeSelection;
        public int aggregateSelection;
        public String referenceSpeedUnit;
        /**
         * Boxed types let these options be null.
         */
        public Integer referenceSpeedValue;
        public Double startPositionLatitude;
        public Double startPositionLongitude;
        public Double endPositionLatitude;
        public Double endPositionLongitude;

        @Override
        public boolean equals(Object obj)
        {
            if(obj == null || !(obj instanceof SpeedHighlightEntryData))
                return false;

            SpeedHighlightEntryData e = (SpeedHighlightEntryData)obj;

            // unitSolarnetId and colorMapName are compared with equals on this side, so they must
            // be non-null here. Each boxed field matches when both sides are null or both hold
            // equal values; Double.equals counts NaN as equal to NaN and 0.0 as different from
            // -0.0.
            return this.unitSolarnetId.equals(e.unitSolarnetId)
                    && this.enabled == e.enabled && this.colorMapName.equals(e.colorMapName)
                    && this.routeSelection == e.routeSelection && this.aggregateSelection == e.aggregateSelection
                    && (this.referenceSpeedValue == null && e.referenceSpeedValue == null || this.referenceSpeedValue != null && this.referenceSpeedValue.equals(e.referenceSpeedValue))
                    && (this.referenceSpeedUnit == null && e.referenceSpeedUnit == null || this.referenceSpeedUnit != null && this.referenceSpeedUnit.equals(e.referenceSpeedUnit))
                    && (this.startPositionLatitude == null && e.startPositionLatitude == null || this.startPositionLatitude != null && this.startPositionLatitude.equals(e.startPositionLatitude))
                    && (this.startPositionLongitude == null && e.startPositionLongitude == null || this.startPositionLongitude != null && this.startPositionLongitude.equals(e.startPositionLongitude))
                    && (this.endPositionLatitude == null && e.endPositionLatitude == null || this.endPositionLatitude != null && this.endPositionLatitude.equals(e.endPositionLatitude))
                    && (this.endPositionLongitude == null && e.endPositionLongitude == null || this.endPositionLongitude != null && this.endPositionLongitude.equals(e.endPositionLongitude))
                    ;
        }

    }

    public String orgID;
    public boolean masterEnable;
    public SpeedHighlightEntryData[] entries;
    public SpeedHighlightColorMap[] colorMaps;

    /**
     * Empty body: no handler method is called.
     */
    @Override
    public void invoke(SolarNetControlPacketHandler h)
    {
    }

}
