package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.util.GsonFactory;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;

/**
 * A stored scenario of an organization: the scenario message as JSON.
 */
@Entity(noClassnameStored=true)
@Indexes(@Index(fields = { @Field("organizationID"), @Field("scenarioID") }))
public class ScenarioMessageDBContainer
{
	@Id
	ObjectId id;

	public String organizationID;
	public String scenarioID;
	public String json;

	/** null when the organization has no such scenario. */
	public static MsgScenarioList.ScenarioMsg getScenario(String organizationID, String scenarioID)
	{
		Query<ScenarioMessageDBContainer> query = SolarNetServer.getMorphiaDS().createQuery(ScenarioMessageDBContainer.class);
		query.useReadPreference(ReadPreference.primary());
		query.filter("organizationID =", organizationID).filter("scenarioID =", scenarioID);
		ScenarioMessageDBContainer c = query.get();
		return c == null ? null : GsonFactory.getDefaultInstance().fromJson(c.json, MsgScenarioList.ScenarioMsg.class);
	}
}
