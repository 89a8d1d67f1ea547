/*
 * Defines a chain of quirk subclasses. The outer class raises the in-flight PDU limit. A nested
 * class also changes time setting, field support, font setup, illumination control, the climate
 * test and the sign type. Two classes nested inside that one each supply their own list of known
 * valid font numbers, and one of them also trusts fonts. Each level inherits every override of the
 * levels above it and takes the base defaults for the rest.
 */
package com.seltanex.net;

import java.util.ArrayList;

public class NtcipSolartechQuirks extends NtcipQuirks{
    public NtcipSolartechQuirks(String manufacturer, String model, String version){
        super(manufacturer, model, version);
    }
    /**
     * Allows five PDUs in flight at once instead of the base limit of one.
     */
    public int getMaxPdusInFlightLimit(){
        return 5;
    }

    public static class NtcipSolartechTrafixQuirks extends NtcipSolartechQuirks{
        public NtcipSolartechTrafixQuirks(String manufacturer, String model, String version){
            super(manufacturer, model, version);
        }

        public boolean isTimeSettable() {
            return false;
        }

        public boolean isFieldSupported(int field) {
            switch(field){
                // Only fields 1 through 13 are supported, and any other number returns false.
                case 1:case 2:case 3:case 4:case 5:case 6:case 7:case 8:case 9:case 10:case 11:case 12:case 13:
                    return true;
            }
            return false;
        }
        public int getFontSetupType(){
            return 1;
        }
        public int getReplacableFontSlot(){
            return 255;
        }
        public int getIllumManControlMethod() {
            return 5;
        }
        public boolean getIsClimateControlTestAvailable(){
            return false;
        }
        public int getSignType(){
            return 134;
        }

        public static class NtcipSolartechTrafix3Quirks extends NtcipSolartechTrafixQuirks{
            public NtcipSolartechTrafix3Quirks(String manufacturer, String model, String version){
                super(manufacturer, model, version);
            }
            public ArrayList<Integer> getKnownValidFontNums(){
                ArrayList<Integer> goodFontNums = new ArrayList<Integer>();
                // Lists fonts 1–13 and 232–255; each call returns a new list.
                int[] nums = new int[]{1,2,3,4,5,6,7,8,9,10,11,12,13,232,233,234,235,236,237,238,239,240,241,242,243,244,245,246,247,248,249,250,251,252,253,254,255};
                for(int i=0; i<nums.length; i++){
                    goodFontNums.add(nums[i]);
                }
                return goodFontNums;
            }
        }
        public static class NtcipSolartechTrafix1Quirks extends NtcipSolartechTrafixQuirks{
            public NtcipSolartechTrafix1Quirks(String manufacturer, String model, String version){
                super(manufacturer, model, version);
            }
            public ArrayList<Integer> getKnownValidFontNums(){
                ArrayList<Integer> goodFontNums = new ArrayList<Integer>();
                // Lists font 1 and fonts 237–255 except 246.
                int[] nums = new int[]{1,237,238,239,240,241,242,243,244,245,247,248,249,250,251,252,253,254,255};
                for(int i=0; i<nums.length; i++){
                    goodFontNums.add(nums[i]);
                }
                return goodFontNums;
            }
            /**
             * Unlike its sibling, this level returns true here.
             */
            public boolean alwaysTrustFonts(){return true;}
        }
    }

}
