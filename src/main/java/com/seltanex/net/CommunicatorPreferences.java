package com.seltanex.net;

//default preferences: no message slot preferences
public class CommunicatorPreferences {
    /**
     * Returning null means no slot preference, so callers must check for null before using the
     * array.
     */
    public int[] getMessageSlotPreferences(){
       return null;
    }
}
