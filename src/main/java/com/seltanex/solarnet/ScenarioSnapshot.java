/*
 * Stores a saved copy of a scenario message with its name, description, date, flag and account,
 * and can reduce it to a summary object.
 */
package com.seltanex.solarnet;

import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioSnapshot;

import dev.morphia.annotations.Embedded;
import dev.morphia.annotations.Id;

import org.bson.types.ObjectId;

public class ScenarioSnapshot {
	@Id
	ObjectId id;

	public String                    organizationID;
	
	@Embedded
	public MsgScenarioList.ScenarioMsg scenario;
	public long date;

	public String name;
	public String description;
	public boolean automatic;

	public String accountID;

	public MsgScenarioSnapshot.SnapshotSummary toSummary() {
		MsgScenarioSnapshot.SnapshotSummary s = new MsgScenarioSnapshot.SnapshotSummary();
		// id must be non-null or this throws NullPointerException; the summary leaves out the
		// scenario itself.
		s.id          = id.toString();
		s.name        = name;
		s.description = description;
		s.date        = date;
		s.automatic   = automatic;
		s.accountID   = accountID;

		return s;
	}
}
