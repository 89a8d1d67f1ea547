/*
 * Holds per-device behaviour defaults for a sign identified by manufacturer, model and version,
 * which callers query instead of hard-coding device differences. Subclasses override single
 * getters, and this base returns the permissive defaults. getHardCodedOidValues adds per-device
 * OID values read from a text file whose name is built from the three identity strings. Because
 * that name drops punctuation, devices whose strings differ only in stripped characters share one
 * file.
 */
package com.seltanex.net;

import com.seltanex.info.InformationDaemon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

//General class for dealing with quirks. When adding new quirks, subclass and override defaults
public class NtcipQuirks {

    String manufacturer;
    String model;
    String version;

    /**
     * Empty strings give getCleanFileName and toString non-null input to work on.
     */
    public NtcipQuirks(){
        this.manufacturer = "";
        this.model = "";
        this.version = "";
    }
    public NtcipQuirks(String manufacturer, String model, String version){
        this.manufacturer = manufacturer;
        this.model = model;
        this.version = version;
    }

    public int getDefaultChangeableSlot() {
        return 1;
    }
    public boolean isTimeSettable() {
        return true;
    }
    public ArrayList<String> getUnsupportedOids() {
        ArrayList<String> l = new ArrayList<String>();
        // Creates a fresh definitions object just to read its fake1 OID. Each call returns a new
        // list that the caller may change.
        l.add(new NtcipObjectDefinitions().fake1.oid);
        return l;
    }
    public ArrayList<Integer> getKnownValidFontNums() {
        return new ArrayList<Integer>();
    }
    public ArrayList<Integer> getBlacklistedFonts() {
        return new ArrayList<Integer>();
    }
    public ArrayList<Integer> getBlacklistedChangeableMsgs() {
        return new ArrayList<Integer>();
    }
    public ArrayList<Integer> getBlacklistedVolatileMsgs() {
        return new ArrayList<Integer>();
    }
    public boolean areVolatileCountsReversed(){
        return false;
    }
    public boolean areChangeableCountsReversed(){
        return false;
    }
    public int getFontSetupType() {
        return 0;
    }
    public int getReplacableFontSlot() {
        return 0;
    }
    public int getIllumManControlMethod() {
        return 0;
    }
    public boolean getIsClimateControlTestAvailable() {
        return true;
    }
    public double getUncertainty() {
        return 200;
    }
    /**
     * Every field counts as supported unless a subclass narrows the set.
     */
    public boolean isFieldSupported(int field) {
        return true;
    }

    public boolean mayWeReconnect() {
        return true;
    }

    public int getSignType(){
        return 0;
    }

    public boolean alwaysTrustFonts(){
        return false;
    }

    public boolean isMsgStateMachineNeedy(){
        return false;
    }

    /**
     * The base allows one PDU in flight at a time, and subclasses may raise it.
     */
    public int getMaxPdusInFlightLimit(){
        return 1;
    }
    public String toString(){
        return "["+manufacturer+", "+model+", "+version+"]";
    }

    /**
     * Type codes for the second field of each line in the quirks file.
     */
    final int TYPE_INT = 0;
    final int TYPE_STRING = 1;

    /**
     * Each part loses spaces, hyphens, parentheses, periods, commas and backslashes, then the
     * parts are joined with underscores, e.g. "Solar Technology, Inc.", "TRAFIX", "1.10.3" gives
     * "SeltaNexInc_TRAFIX_1103".
     */
    private String getCleanFileName(){
        return (manufacturer.replaceAll(" ", "")
           .replaceAll("\\-", "")
           .replaceAll("\\(", "")
           .replaceAll("\\)", "")
           .replaceAll("\\.", "")
           .replaceAll("\\,", "")
           .replaceAll("\\\\", ""))+
               "_"+(model.replaceAll(" ", "")
           .replaceAll("\\-", "")
           .replaceAll("\\(", "")
           .replaceAll("\\)", "")
           .replaceAll("\\.", "")
           .replaceAll("\\,", "")
           .replaceAll("\\\\", ""))+
               "_"+(version.replaceAll(" ", "")
           .replaceAll("\\-", "")
           .replaceAll("\\(", "")
           .replaceAll("\\)", "")
           .replaceAll("\\.", "")
           .replaceAll("\\,", "")
           .replaceAll("\\\\", ""));
    }

    //reads per-sign OID values from a file; each line is oid::::type::::value
    public HashMap<String, Object> getHardCodedOidValues(){
        HashMap<String, Object> map = new HashMap<String, Object>();
        try{
            // The file is optional: when it is absent the method returns an empty map.
            String path = InformationDaemon.deviceFile("/var/lib/quirks/"+getCleanFileName()).getPath();


            File f = new File(path);
            if(f.exists()){
                FileReader fileReader = new FileReader(path);
                BufferedReader bufferedReader = new BufferedReader(fileReader);

                String line = null;
                while((line = bufferedReader.readLine()) != null) {
                    // Each line needs at least three ::::-separated parts with a numeric type. A
                    // shorter line or a bad number throws, and the catch below ends reading and
                    // returns the entries already put in the map.
                    String[] parts = line.split("::::");
                    // Type codes other than TYPE_INT and TYPE_STRING leave the line out. A later
                    // line with the same OID replaces an earlier one.
                    switch(Integer.parseInt(parts[1])){
                        case TYPE_INT:
                            map.put(parts[0], Integer.parseInt(parts[2]));
                            break;
                        case TYPE_STRING:
                            map.put(parts[0], parts[2]);
                            break;
                    }
                }
                fileReader.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return map;
    }
    /**
     * Runs the file lookup for one sample sign and prints the OID values it yields.
     */
    public static void main(String[] args){
        // The version holds a literal backslash followed by n. Cleaning strips the hyphen, the
        // periods and the backslash, so the letter n stays on the end of the file name.
        NtcipQuirks q = new NtcipQuirks("Solar Technology, Inc.", "TRAFIX", "TRAFIX-1.10.3\\n");
        System.out.println(q.getHardCodedOidValues());
    }

    public boolean equals(Object o){
        // Equals only an Object[] of at least three non-null elements holding manufacturer, model
        // and version in that order. Another quirks object is never equal.
        if(o instanceof Object[]){
            Object[] o2 = (Object[])o;
            return o2[0].equals(manufacturer) && o2[1].equals(model) && o2[2].equals(version);
        }
        return false;
    }
    public boolean didBaseUnitDataChange(String newManufacturer, String newModel, String newVersion){
        return false;
    }
    public int charCount(int x) {
        return 255;
    }
    public ArrayList<Integer> badChars(int fontNum){
        return new ArrayList<Integer>();
    }
    public int getMaxChangeMsgLimit(){
        return 100;
    }
    public boolean noMultiTableReqs(){
            return false;
    }
}
