/*
 * Carries traffic service sensor requests and results. Flags ask to fetch instances, providers or
 * organization settings, or to call the service with servicePayload. The reply fields hold
 * instances, updates, the deletes strings, a provider map keyed by string, organization settings
 * and a result status. invoke passes the message to the handler's trafficServiceSensorList.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.messages.MsgTrafficServiceConfiguration;
import com.seltanex.trafficservice.TrafficServiceClientInfo;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;

import java.util.Map;

public class MsgTrafficServiceSensor extends SolarNetControlMessage
{
  public static final int ID = 61;

  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.trafficServiceSensorList(this);
  }

  public TrafficServiceSensorPayload servicePayload;
  public boolean fetchInstances = false;
  public boolean fetchProviders = false;
  public boolean fetchOrganizationSettings = false;
  public boolean callService = false;
  public String resultStatus;

  public TrafficServiceSensorPayload[] instances;
  public TrafficServiceSensorPayload[] updates;
  public String[] deletes;
  public Map<String, TrafficServiceClientInfo> providerMap;
  public MsgTrafficServiceConfiguration organizationSettings;

}
