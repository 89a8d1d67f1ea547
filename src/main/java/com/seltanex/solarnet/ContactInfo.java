/*
 * Holds billing contacts, address, phone and fax numbers as plain strings, embedded inside a
 * parent Morphia document.
 */
package com.seltanex.solarnet;

import dev.morphia.annotations.Embedded;

@Embedded
public class ContactInfo
{
	public String primaryBillingName;
	public String primaryBillingEmail;
	public String secondaryBillingName;
	public String secondaryBillingEmail;
	public String physicalAddress;
	public String phoneNumber;
	public String faxNumber;

	public ContactInfo()
	{
	}

	/**
	 * Copies every field, so later edits to the copy leave c unchanged; a null c throws
	 * NullPointerException.
	 */
	public ContactInfo(ContactInfo c)
	{
		primaryBillingName = c.primaryBillingName;
		primaryBillingEmail = c.primaryBillingEmail;
		secondaryBillingName = c.secondaryBillingName;
		secondaryBillingEmail = c.secondaryBillingEmail;
		physicalAddress = c.physicalAddress;
		phoneNumber = c.phoneNumber;
		faxNumber = c.faxNumber;
	}
}
