package com.seltanex.security;

import com.seltanex.info.InformationDaemon;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;

/**
 * The unit's log-in users and their passwords (PINs). Each user is one entry of a properties file
 * under the device root: the user name, then level, salt, salted SHA-256 of the password and the
 * user's roles. A unit with no user with a password needs no log-in.
 */
public class AuthCredential
{
	private static final String USERS_FILE = "/etc/solartech/users.properties";

	public final String user;
	public final int level;
	public final String[] roles;

	private AuthCredential(String user, int level, String[] roles)
	{
		this.user = user;
		this.level = level;
		this.roles = roles;
	}

	/** Whether this user may put a message on the sign. */
	public boolean canSetSequence()
	{
		return level >= 1;
	}

	/** Whether any user has a password, so the unit asks for one. */
	public static synchronized boolean requireLogin()
	{
		try
		{
			return !load().isEmpty();
		}
		catch (IOException e)
		{
			return true;
		}
	}

	/**
	 * The credential of the user whose password this is, or null when it is no user's. A unit that
	 * needs no log-in gives every caller the full credential.
	 */
	public static synchronized AuthCredential authenticate(String password) throws IOException
	{
		Properties users = load();
		if (users.isEmpty())
		{
			return new AuthCredential("", 3, new String[0]);
		}
		for (String user : users.stringPropertyNames())
		{
			String[] f = users.getProperty(user).split(";", -1);
			if (f.length >= 3 && MessageDigest.isEqual(f[2].getBytes(StandardCharsets.UTF_8), hash(f[1], password).getBytes(StandardCharsets.UTF_8)))
			{
				return new AuthCredential(user, Integer.parseInt(f[0]), f.length > 3 && !f[3].isEmpty() ? f[3].split(",") : new String[0]);
			}
		}
		return null;
	}

	public static synchronized void clearAllPasswords() throws IOException
	{
		store(new Properties());
	}

	public static synchronized void addNewUser(String user, String password, int level) throws IOException
	{
		Properties users = load();
		users.setProperty(user, entry(level, password, new String[0]));
		store(users);
	}

	/**
	 * Sets the user's password and roles, adding the user if needed. The permissions granted and
	 * taken away are not kept by the unit.
	 */
	public static synchronized void updateUser(String user, String password, String[] roles, String[] grants, String[] revocations) throws IOException
	{
		Properties users = load();
		String old = users.getProperty(user);
		int level = old != null ? Integer.parseInt(old.split(";")[0]) : 1;
		for (String r : roles)
		{
			if ("admin".equals(r))
			{
				level = 3;
			}
		}
		users.setProperty(user, entry(level, password, roles));
		store(users);
	}

	private static String entry(int level, String password, String[] roles)
	{
		byte[] salt = new byte[8];
		new SecureRandom().nextBytes(salt);
		String s = hex(salt);
		return level + ";" + s + ";" + hash(s, password) + ";" + String.join(",", roles);
	}

	private static String hash(String salt, String password)
	{
		try
		{
			return hex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
		{
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private static Properties load() throws IOException
	{
		Properties p = new Properties();
		File f = InformationDaemon.deviceFile(USERS_FILE);
		if (f.exists())
		{
			try (Reader in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8))
			{
				p.load(in);
			}
		}
		return p;
	}

	private static void store(Properties p) throws IOException
	{
		File f = InformationDaemon.deviceFile(USERS_FILE);
		f.getParentFile().mkdirs();
		try (Writer out = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8))
		{
			p.store(out, "log-in users");
		}
	}
}
