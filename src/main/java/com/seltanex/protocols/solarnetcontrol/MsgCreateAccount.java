/*
 * Message with ID 3 carrying a user account: its identity, credentials, permission flags,
 * SmartZone timing fields, unit and sub-organization restriction lists, and a notification window.
 * It can be built from a MsgUserAccount, can list its permissions as readable text, and is
 * dispatched to the handler's createAccount.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.util.Utilities;

import java.util.ArrayList;

public class MsgCreateAccount extends SolarNetControlMessage
{
  public static final int ID = 3;
  public String organization;

  public String id;
  public boolean enabled;
  public boolean deleted;
  public String username;
  public String password;
  public String fullName;
  public String email;
  public boolean canCreateAccounts;
  public boolean canCreateMessages;
  public boolean canScheduleMessages;
  public boolean canConfigureUnit;
  public boolean isSuperUser;
  public boolean canCreateOrganizations;
  public boolean smartzoneUser = false;
  public long becameSmartzoneUser = 0L;
  public long disabledSmartzoneUser = 0L;
  public String unitRestrictionList[];
  public String subOrganizationRestrictionList[];
  public int notificationWindowMillis;

  public MsgCreateAccount(){}
  
  /**
   * Copies every field listed here from the MsgUserAccount, but leaves organization null. The
   * restriction arrays are assigned by reference, so both objects share the same arrays.
   */
  public MsgCreateAccount(MsgUserAccount a) {
    id = a.id;
    enabled = a.enabled;
    deleted = a.deleted;
    username = a.username;
    password = a.password;
    fullName = a.fullName;
    email = a.email;
    canCreateMessages = a.canCreateMessages;
    canScheduleMessages = a.canScheduleMessages;
    canConfigureUnit = a.canConfigureUnit;
    canCreateAccounts = a.canCreateAccounts;
    canCreateOrganizations = a.canCreateOrganizations;
    isSuperUser = a.isSuperUser;
    unitRestrictionList = a.unitRestrictionList;
    subOrganizationRestrictionList = a.subOrganizationRestrictionList;
    notificationWindowMillis = a.notificationWindowMillis;
    smartzoneUser = a.smartzoneUser;
    becameSmartzoneUser = a.becameSmartzoneUser;
    disabledSmartzoneUser = a.disabledSmartzoneUser;
  }
	
  /**
   * Collects labels in a fixed order and passes them to Utilities.join with ", ". For example,
   * canCreateMessages plus isSuperUser yields the labels Create Messages and Super User, and no
   * flags yields an empty list. The SmartZone fields are not included.
   */
  public String getHumanReadablePermissions() {
    ArrayList<String> permissions = new ArrayList<>();
    if( canCreateMessages ) permissions.add("Create Messages");
    if( canScheduleMessages ) permissions.add("Schedule Messages");
    if( canConfigureUnit ) permissions.add("Configure Units");
    if( canCreateAccounts ) permissions.add("Create/Modify User Accounts");
    if( canCreateOrganizations ) permissions.add("Create/Modify Organizations");
    if( isSuperUser ) permissions.add("Super User");
    return Utilities.join(", ", permissions);
  }
    

  public void invoke(SolarNetControlPacketHandler h){ h.createAccount(this); }
  
  /**
   * Lists only id, username, full name and email, so the password and the permissions stay out of
   * logged output.
   */
  public String toString() { return "{id: " + id + ", user: " + username + ", name: " + fullName + ", email: " + email + "}"; }
}
