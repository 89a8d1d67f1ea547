/*
 * Persists sensor records in the smartzone_sensors collection through the Morphia datastore
 * supplied by SolarNetServer, and loads them back by id, organization or type. An instance stores
 * itself with save(). The static finders each build a filtered query that reads from the nearest
 * replica-set member, so a result may lag behind a write just made. Subclasses share the same
 * collection. equals and hashCode both key on id and organizationID.
 */
package com.seltanex.its;

import com.mongodb.ReadPreference;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.solarnet.SolarNetServer;

import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

//Parent Class for Smartzone sensors.
@Entity("smartzone_sensors")
public abstract class SmartzoneSensor{
    /**
     * Shared zero-length array passed to toArray so each finder returns a typed SmartzoneSensor[];
     * a query with no matches hands back this same shared array.
     */
    static final private SmartzoneSensor[] NULL_ARRAY = new SmartzoneSensor[0];

    @Id public String id;
    @Indexed public String organizationID;
    public MsgItsDataSources.ItsSource source;
    public MsgItsDataSources.ItsSensor sensor;
    /**
     * Stays -1 unless a subclass or caller sets it; getSensors(int) matches on this value.
     */
    @Indexed public int type = -1;

    public void save() {
        Datastore ds = SolarNetServer.getMorphiaDS();
        ds.save(this);
    }

    public MsgItsDataSources.ItsSource getSource(){
        return source;
    }

    public MsgItsDataSources.ItsSensor getSensor(){
        return sensor;
    }

    public static SmartzoneSensor getSensor(String sensorID){
        Datastore ds = SolarNetServer.getMorphiaDS();
        Query<SmartzoneSensor> query = ds.createQuery(SmartzoneSensor.class);
        query.filter("id =", sensorID);
        FindOptions options = new FindOptions();
        options.readPreference(ReadPreference.nearest());
        // get returns the first matching document, or null when no sensor has this id.
        return query.get(options);
    }

    public static SmartzoneSensor[] getSensors(String organizationID){
        Datastore ds = SolarNetServer.getMorphiaDS();
        Query<SmartzoneSensor> query = ds.createQuery(SmartzoneSensor.class);
        query.filter("organizationID =", organizationID);
        FindOptions options = new FindOptions();
        options.readPreference( ReadPreference.nearest() );
        // Returns every sensor of the organization, in the order the query yields them.
        return query.asList(options).toArray(NULL_ARRAY);
    }

    public static SmartzoneSensor[] getSensors(int type){
        Datastore ds = SolarNetServer.getMorphiaDS();
        Query<SmartzoneSensor> query = ds.createQuery(SmartzoneSensor.class);
        query.filter("type =", type);
        FindOptions options = new FindOptions();
        options.readPreference( ReadPreference.nearest() );
        return query.asList(options).toArray(NULL_ARRAY);
    }

    public boolean equals(Object o){
        if(o instanceof SmartzoneSensor){
            SmartzoneSensor ss = (SmartzoneSensor)o;
            // Expects the other sensor's id and organizationID to be non-null, since equals is
            // called on them.
            return ss.id.equals(id) && ss.organizationID.equals(organizationID);
        }
        return false;
    }

    /**
     * Hash comes from id and organizationID (each 0 when null), the same fields equals compares.
     */
    public int hashCode(){
        int h = (id != null ? id.hashCode() : 0);
        return 31 * h + (organizationID != null ? organizationID.hashCode() : 0);
    }

    public String toString(){
        return String.format("id: %s , organizationID: %s, source: %s, sensor: %s, type: %d", id, organizationID, source, sensor, type);
    }
}
