package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.util.GsonFactory;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;

/**
 * A stored jobsite of an organization: the jobsite message as JSON.
 */
@Entity(noClassnameStored=true)
@Indexes(@Index(fields = { @Field("organizationID"), @Field("jobsiteID") }))
public class JobsiteMessageDBContainer
{
	@Id
	ObjectId id;

	public String organizationID;
	public String jobsiteID;
	public String json;

	/** null when the organization has no such jobsite. */
	public static MsgJobsiteList.JobsiteMsg getJobsite(String organizationID, String jobsiteID)
	{
		Query<JobsiteMessageDBContainer> query = SolarNetServer.getMorphiaDS().createQuery(JobsiteMessageDBContainer.class);
		query.useReadPreference(ReadPreference.primary());
		query.filter("organizationID =", organizationID).filter("jobsiteID =", jobsiteID);
		JobsiteMessageDBContainer c = query.get();
		return c == null ? null : GsonFactory.getDefaultInstance().fromJson(c.json, MsgJobsiteList.JobsiteMsg.class);
	}
}
