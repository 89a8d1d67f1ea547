/*
 * Supplies the name, gateway hosts, ports and key that VpnConnectionManager reads to build its
 * transports.
 */
package com.seltanex.net;

public interface VpnPiercerOrganization {
	public String getName();
	public String[] getVpnGatewayHosts();
	public String getVpnGatewayHost();
	public int getVpnGatewayPort();
	public String getVpnGatewayHost2();
	public int getVpnGatewayPort2();
	public byte[] getVpnGatewayKey();

	public VpnPiercerOrganization getSolarTechOrganization();
}
