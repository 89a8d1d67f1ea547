/*
 * Lists an organization's user accounts, and dispatches to the handler's userList.
 */
package com.seltanex.protocols.solarnetcontrol;

import java.util.Arrays;

public class MsgUserList extends SolarNetControlMessage
{
  public String organization;
  public MsgUserAccount[] users;
  
  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.userList(this);
  }
  
  @Override
  public String toString()
  {
    // Arrays.toString prints each account through MsgUserAccount.toString, and prints "null" when
    // users is null.
    return String.format("{%s: %s}", organization, Arrays.toString(users));
  }
  
  public static final int ID = 8;
  public static final MsgUserList[] NULL_ARRAY = new MsgUserList[0]; 
}
