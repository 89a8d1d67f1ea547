/*
 * Holds one user account's identity, permission flags, restriction lists, terms-of-service dates
 * and SmartZone state. It does not extend SolarNetControlMessage, and accounts sort by username.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgUserAccount implements Comparable<MsgUserAccount>
{
  public static final MsgUserAccount[] NULL_ARRAY = new MsgUserAccount[0];
  
  /**
   * Defaults are empty strings and arrays rather than null, so compareTo and toString work on a
   * new object; only password starts as null.
   */
  public String id = "";
  public String username = "";
  public String fullName = "";
  public String email = "";
  public String password;
  public boolean enabled = false;
  public boolean deleted = false;
  
  public boolean canCreateAccounts = false;
  public boolean canCreateMessages = false;
  public boolean canScheduleMessages = false;
  public boolean canConfigureUnit = false;
  public boolean canCreateOrganizations = false;

  public boolean isSuperUser = false;
  public boolean ntcipAvailable = false;
  
  public String[] unitRestrictionList = new String[0];
  public String[] subOrganizationRestrictionList = new String[0];

  /**
   * transient leaves these out of Java serialization and out of serializers that honor the
   * modifier.
   */
  public transient Object tableCell;
  public transient Object tableOrgCell;
  
  public long agreedToTermsOfServiceDate;
  public long agreedToSmartZoneTermsOfServiceDate;

  public boolean canChangeArrowboardPatterns = true;

  public int notificationWindowMillis;
  
  public boolean smartzoneUser = false;
  public long becameSmartzoneUser = 0L;
  public long disabledSmartzoneUser = 0L;
  
  @Override
  public int compareTo(MsgUserAccount other)
  {
    // Uses case-sensitive String order, so "Zed" sorts before "amy"; username must be non-null.
    return this.username.compareTo(other.username);
  }
  
  @Override
  public String toString()
  {
    return String.format("{%s, %s, %s, %s}", username, fullName, email, enabled?"enabled":"disabled");
  }
  
  /**
   * Unlike the ID fields of the message classes, this one is not final.
   */
  public static int ID = 13;
}
