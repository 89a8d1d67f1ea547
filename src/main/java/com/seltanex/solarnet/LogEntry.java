/*
 * Maps one log entry to the logs collection, whose compound indexes all lead with organization and
 * end with date, with account, tag or unit in between. Display names are not stored: fillInNames
 * resolves the account name and unit data from caller-supplied maps into transient fields that
 * Morphia does not persist. toString only prints what those fields already hold, so fillInNames or
 * toString(accounts, unit_map) must run first for names to appear.
 */
package com.seltanex.solarnet;

import com.seltanex.commandcenter.UnitData;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Field;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Index;
import dev.morphia.annotations.Indexed;
import dev.morphia.annotations.Indexes;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;

@Entity(value = "logs")
@Indexes({
  @Index(fields = { @Field("organization"), @Field("date") }),
  @Index(fields = { @Field("organization"), @Field("account"), @Field("date") }),
  @Index(fields = { @Field("organization"), @Field("tag"), @Field("date") }),
  @Index(fields = { @Field("organization"), @Field("unit"), @Field("date") })
})
public class LogEntry {
	public static final String TAG_SOLARNET			= "solarnet";
	public static final String TAG_ADMIN			= "admin";
	public static final String TAG_MESSAGE			= "message";
	public static final String TAG_SCHEDULE			= "schedule";
	public static final String TAG_CONFIG			= "config";
	public static final String TAG_LIBRARY			= "library";
	public static final String TAG_UNIT				= "unit";

	@Id
	public org.bson.types.ObjectId	id;
	
	@Indexed
	public long                     date;
	public ObjectId                 organization;
	public ObjectId                 account;
	public String                   accountID;
	
	public String                   tag;
	public String                   message;
	public String					unit;

	public transient UnitData unitData = null;
	public transient String accountName = null;

	public void fillInNames(Map<String,String> accounts, HashMap<String,UnitData> unit_map) {
		// The name is looked up by the accountID string, but only when the account ObjectId is
		// set; otherwise accountName keeps whatever it held before.
		if (account != null && accounts != null) {
			this.accountName = accounts.get(this.accountID);
		}

		// A unit missing from the map sets unitData to null, so toString prints N/A.
		if (unit_map != null) {
			unitData = unit_map.get(unit);
		}
	}

	public String toString(Map<String, String> accounts, HashMap<String, UnitData> unit_map) {
		fillInNames(accounts, unit_map);
		return toString();
	}

	public String toString() {
		// Uses the default time zone; output reads like yyyy-mm-dd HH:MM [unit id] <account>
		// message, and with no account name the angle brackets vanish, leaving two spaces before
		// the message.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);

		String acct_text = accountName;
		if (acct_text != null) {
			acct_text = "<" + acct_text + ">";
		} else {
			acct_text = "";
		}

		return String.format("%tF %tR [%s] %s %s",  c, c, (unitData != null ? unitData.id : "N/A"), acct_text, message);
	}
}
