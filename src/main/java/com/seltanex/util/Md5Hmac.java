package com.seltanex.util;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-MD5 under a shared key. Connectionless packets carry the first 8 bytes of it as their
 * signature.
 */
public class Md5Hmac
{
	private final Mac mac;
	
	public Md5Hmac(byte[] key)
	{
		try
		{
			mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key, "HmacMD5"));
		}
		catch(GeneralSecurityException | IllegalArgumentException ex)
		{
			throw new IllegalArgumentException("Unusable HMAC key", ex);
		}
	}
	
	/** The 16-byte HMAC of data. */
	public synchronized byte[] get(byte[] data)
	{
		return mac.doFinal(data);
	}
}
