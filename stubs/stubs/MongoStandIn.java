package stubs;

// Stand-in for the SolarNet MongoDB servers that the Upgrade and UpdateInfo tools log in to: an
// in-memory MongoDB (mongo-java-server) that answers the driver's SCRAM-SHA-1 / SCRAM-SHA-256 login
// of the user "solarnet" against the password it is given, refuses any other password, and refuses
// other commands on a connection that has not logged in. It prints each write it receives.
// Start: java stubs.MongoStandIn port password

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MongoStandIn extends MemoryBackend
{
	public static final String USER = "solarnet";
	private static final int ITERATIONS = 4096;
	private static final Set<String> OPEN_COMMANDS = Set.of("ismaster", "hello", "buildinfo", "whatsmyuri", "ping", "endsessions", "getlasterror", "saslstart", "saslcontinue");
	private static final Set<String> WRITE_COMMANDS = Set.of("insert", "update", "delete", "findandmodify");

	private final String password;
	private final SecureRandom random = new SecureRandom();
	private final Set<Channel> authenticated = ConcurrentHashMap.newKeySet();
	private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();

	/** One SCRAM login in progress. */
	private static final class Conversation
	{
		String hmac, digest, clientFirstBare, serverFirst, nonce;
		byte[] saltedPassword;
		boolean proven;
	}

	public MongoStandIn(String password)
	{
		this.password = password;
	}

	/** Serves the stand-in on host:port (port 0: any free port). */
	public static MongoServer start(String host, int port, String password)
	{
		MongoServer server = new MongoServer(new MongoStandIn(password));
		server.bind(host, port);
		return server;
	}

	public static void main(String[] args)
	{
		if (args.length != 2)
		{
			System.out.println("usage: MongoStandIn port password");
			System.exit(1);
		}
		MongoServer server = start("localhost", Integer.parseInt(args[0]), args[1]);
		System.out.println("MongoDB stand-in listening on " + server.getLocalAddress() + ", user " + USER);
	}

	@Override
	public Document handleCommand(Channel channel, String database, String command, Document query)
	{
		String c = command.toLowerCase();
		if (c.equals("saslstart")) return saslStart(channel, query);
		if (c.equals("saslcontinue")) return saslContinue(channel, query);
		if (!OPEN_COMMANDS.contains(c) && !authenticated.contains(channel))
			return error(13, "Unauthorized", "command " + command + " requires authentication");
		if (WRITE_COMMANDS.contains(c))
			System.out.println("write to " + database + ": " + query);
		Document reply = super.handleCommand(channel, database, command, query);
		if ((c.equals("ismaster") || c.equals("hello")) && query.containsKey("saslSupportedMechs"))
			reply.put("saslSupportedMechs", List.of("SCRAM-SHA-1", "SCRAM-SHA-256"));
		return reply;
	}

	@Override
	public void handleClose(Channel channel)
	{
		authenticated.remove(channel);
		conversations.remove(channel);
		super.handleClose(channel);
	}

	/** Client first message "n,,n=user,r=nonce"; answers "r=nonce+ours,s=salt,i=iterations". */
	private Document saslStart(Channel channel, Document query)
	{
		Conversation s = new Conversation();
		String mechanism = String.valueOf(query.get("mechanism"));
		if (mechanism.equals("SCRAM-SHA-1")) { s.hmac = "HmacSHA1"; s.digest = "SHA-1"; }
		else if (mechanism.equals("SCRAM-SHA-256")) { s.hmac = "HmacSHA256"; s.digest = "SHA-256"; }
		else return error(2, "BadValue", "Unsupported mechanism " + mechanism);
		String first = payload(query);
		if (!first.startsWith("n,,")) return failed();
		s.clientFirstBare = first.substring(3);
		String user = attribute(s.clientFirstBare, 'n');
		if (!USER.equals(user)) return failed();
		byte[] salt = new byte[16], ours = new byte[18];
		random.nextBytes(salt);
		random.nextBytes(ours);
		s.nonce = attribute(s.clientFirstBare, 'r') + Base64.getEncoder().encodeToString(ours);
		s.serverFirst = "r=" + s.nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
		// SCRAM-SHA-1 uses MongoDB's hashed form of the password; SCRAM-SHA-256 the password itself
		// (normalized; SASLprep leaves ordinary passwords as they are).
		String secret = s.digest.equals("SHA-1") ? hex(hash("MD5", (user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)))
				: Normalizer.normalize(password, Normalizer.Form.NFKC);
		s.saltedPassword = hi(s.hmac, secret.getBytes(StandardCharsets.UTF_8), salt);
		conversations.put(channel, s);
		return reply(s.serverFirst, false);
	}

	/**
	 * Client final message "c=biws,r=nonce,p=proof": the proof is checked and the server signature
	 * sent back; the client's empty answer to that ends the login.
	 */
	private Document saslContinue(Channel channel, Document query)
	{
		Conversation s = conversations.get(channel);
		if (s == null) return failed();
		if (s.proven)
		{
			conversations.remove(channel);
			authenticated.add(channel);
			return reply("", true);
		}
		String fin = payload(query);
		int p = fin.lastIndexOf(",p=");
		if (p < 0 || !"biws".equals(attribute(fin, 'c')) || !s.nonce.equals(attribute(fin, 'r'))) return failed();
		String authMessage = s.clientFirstBare + "," + s.serverFirst + "," + fin.substring(0, p);
		byte[] clientKey = hmac(s.hmac, s.saltedPassword, "Client Key");
		byte[] storedKey = hash(s.digest, clientKey);
		byte[] proof = Base64.getDecoder().decode(fin.substring(p + 3));
		byte[] signature = hmac(s.hmac, storedKey, authMessage);
		if (proof.length != signature.length) return failed();
		for (int i = 0; i < proof.length; i++) proof[i] ^= signature[i];
		if (!MessageDigest.isEqual(hash(s.digest, proof), storedKey))
		{
			conversations.remove(channel);
			return failed();
		}
		s.proven = true;
		byte[] serverKey = hmac(s.hmac, s.saltedPassword, "Server Key");
		return reply("v=" + Base64.getEncoder().encodeToString(hmac(s.hmac, serverKey, authMessage)), false);
	}

	/**
	 * Errors are answered, not thrown: the server closes the connection on an exception from a
	 * command sent the legacy way, which the driver does while it logs in.
	 */
	private static Document error(int code, String codeName, String message)
	{
		Document d = new Document("ok", 0.0);
		d.put("errmsg", message);
		d.put("code", code);
		d.put("codeName", codeName);
		return d;
	}

	private static Document failed()
	{
		return error(18, "AuthenticationFailed", "Authentication failed.");
	}

	private static Document reply(String payload, boolean done)
	{
		Document d = new Document("conversationId", 1);
		d.put("done", done);
		d.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
		d.put("ok", 1.0);
		return d;
	}

	private static String payload(Document query)
	{
		Object p = query.get("payload");
		byte[] b = p instanceof BinData ? ((BinData) p).getData() : p instanceof byte[] ? (byte[]) p : new byte[0];
		return new String(b, StandardCharsets.UTF_8);
	}

	/** The value of "k=value" in a comma separated SCRAM message, or null. */
	private static String attribute(String message, char k)
	{
		for (String part : message.split(","))
			if (part.length() > 1 && part.charAt(0) == k && part.charAt(1) == '=')
				return part.substring(2).replace("=2C", ",").replace("=3D", "=");
		return null;
	}

	/** PBKDF2 with one block (RFC 5802 Hi). */
	private static byte[] hi(String hmac, byte[] secret, byte[] salt)
	{
		Mac mac = mac(hmac, secret);
		byte[] u = mac.doFinal(concat(salt, new byte[] { 0, 0, 0, 1 }));
		byte[] result = u.clone();
		for (int i = 1; i < ITERATIONS; i++)
		{
			u = mac.doFinal(u);
			for (int j = 0; j < u.length; j++) result[j] ^= u[j];
		}
		return result;
	}

	private static byte[] hmac(String algorithm, byte[] key, String data)
	{
		return mac(algorithm, key).doFinal(data.getBytes(StandardCharsets.UTF_8));
	}

	private static Mac mac(String algorithm, byte[] key)
	{
		try
		{
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key, algorithm));
			return mac;
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	private static byte[] hash(String algorithm, byte[] data)
	{
		try
		{
			return MessageDigest.getInstance(algorithm).digest(data);
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
