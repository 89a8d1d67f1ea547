/*
 * Reports a login attempt's outcome, the account and organization IDs, and a protocolVersion that
 * starts at 13.
 */
package com.seltanex.solarnet.messages;

import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;

public class MsgLoginResponse
{
	public boolean success;
	public String  explanation;
	
	public MsgUserAccount account;

	public boolean enterprise;
	public String  organizationID;
	public String  masterOrganizationID;
	public int protocolVersion = 13;
}
