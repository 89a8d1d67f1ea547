package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.ScenarioSnapshot;

/**
 * Control message for listing, fetching, restoring and taking scenario snapshots. The query fields
 * choose the request, and summaries or snapshot carry the reply.
 */
public class MsgScenarioSnapshot extends SolarNetControlMessage
{
    static public class SnapshotSummary
    {
        public String id;
        public String scenarioId;
        public String name;
        public String description;
        public long date;
        public String accountName;
        public String accountID;
        public boolean automatic;
    }

    static public class Snapshot
    {
        public String id;
        public MsgScenarioList.ScenarioMsg scenario;
    }

    // queries
    public boolean queryList = false;    // Query summary list of snapshots for the current organization
    public String queryScenarioID = null;
    public String querySnapshotId = null;
    public String restoreSnapshotId = null;          // Restore a snapshot to a scenario.
    public String takeSnapshotOfScenarioId = null;   // Take a snapshot of the named scenario ID.
    public String takeSnapshotName;
    public String takeSnaptshotDescription;

    // responses
    public SnapshotSummary[] summaries = null;   // if result query for snapshots for the current organization
    public ScenarioSnapshot snapshot = null;      // Return complete Snapshot

    static public final int ID = 62;
    /**
     * Shared zero-length array. Because it is empty, one instance can be reused wherever an empty
     * summary list is needed.
     */
    static public final SnapshotSummary[] SUMMARY_NULL_ARRAY = new SnapshotSummary[0]; 
    
    @Override
    public void invoke( SolarNetControlPacketHandler h )
    {
        h.scenarioSnapshot( this );
    }
}
