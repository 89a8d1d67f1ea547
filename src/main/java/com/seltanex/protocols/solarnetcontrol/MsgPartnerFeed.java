/*
 * Carries partner feed traffic for an organization: a flag to fetch instances, a refresh target
 * with a street-match option, a result status and payload, instance and update payload arrays, ids
 * to delete, and a dynamic tracking test request. invoke passes it to partnerFeed.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.PartnerFeedInstancePayload;
import com.seltanex.solarnet.messages.DtoGeoPosition;

public class MsgPartnerFeed extends SolarNetControlMessage
{
	public static final int ID = 63;

	public boolean fetchInstances = false;

	public String refresh;
	public boolean refreshForceStreetMatch;

	public String organizationId;

  	public String resultStatus;
  	public PartnerFeedInstancePayload resultData;

	public PartnerFeedInstancePayload[] instances;

	public PartnerFeedInstancePayload[] updates;

	public String[] deletes;

	public DynamicTrackingTestRequest dynamicTrackingTestRequest;


	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.partnerFeed(this);
	}

	/** Data for testing whether a dynamic tracking alert matches a unit.
	 */
	public DynamicTrackingTestRequest testMatchData;
	/**
	 * Plain data holder with no behavior; it backs both the dynamicTrackingTestRequest and
	 * testMatchData fields.
	 */
	public static class DynamicTrackingTestRequest
	{
		public MsgScenarioList.DynamicTrackingAlert dta;
		public String roleName;
		public String roleImplementerSolarnetId;
		public String roleImplementerName;
		public DtoGeoPosition unitPosition;
	}
}
