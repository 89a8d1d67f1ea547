package com.seltanex.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the wrapped trust manager trusts, and also a server certificate that failed only
 * because it (or a certificate of its chain) is out of its validity period, provided the server
 * certificate's SHA-1 fingerprint is one of the pinned ones.
 */
public class IgnoreExpirationTrustManager implements X509TrustManager
{
	private final X509TrustManager delegate;
	private final Set<String> fingerprints = new HashSet<>();

	public IgnoreExpirationTrustManager(X509TrustManager delegate, String[] fingerprints)
	{
		this.delegate = delegate;
		for (String f : fingerprints)
			this.fingerprints.add(f.replace(":", "").toUpperCase(Locale.ENGLISH));
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		delegate.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		try
		{
			delegate.checkServerTrusted(chain, authType);
		}
		catch (CertificateException ex)
		{
			if (chain == null || chain.length == 0 || !isOutOfDate(chain) || !fingerprints.contains(fingerprint(chain[0])))
				throw ex;
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return delegate.getAcceptedIssuers();
	}

	private static boolean isOutOfDate(X509Certificate[] chain)
	{
		for (X509Certificate c : chain)
		{
			try
			{
				c.checkValidity();
			}
			catch (CertificateExpiredException | CertificateNotYetValidException ex)
			{
				return true;
			}
		}
		return false;
	}

	/** The certificate's SHA-1 fingerprint as upper-case hex without separators. */
	private static String fingerprint(X509Certificate c) throws CertificateException
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(c.getEncoded()))
				sb.append(String.format("%02X", b));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new CertificateException(ex);
		}
	}
}
