package com.seltanex.solarnet.messages;

/**
 * The first thing a client sends on a new connection; the server answers with a MsgLoginResponse.
 */
public class MsgLogin
{
	public String  organization;
	public String  username;
	public String  password;
	public String  version;
	public boolean smartzone;
}
