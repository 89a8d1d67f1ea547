/*
 * Provides a command-line tool that records a released software version as an Upgrade document
 * with a tag, critical and important flags, and the release time. It validates the four arguments
 * and turns the last one into the two flags and the choice of server. It then connects with the
 * same connection, credential and retry steps as the version-info tool and saves one document.
 */
package com.seltanex.solarnet;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.File;
import java.util.ArrayList;

import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.Morphia;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;

@Entity
public class Upgrade
{
	/**
	 * The version string is the document id, so saving the same version again replaces the earlier
	 * record instead of adding one.
	 */
	@Id
	public String version;
	
	/**
	 * Indexed together with releaseDate so upgrades can be looked up by tag and by release time.
	 */
	@Indexed
	public String tag;
	
	public boolean critical;
	public boolean important;
	
	@Indexed
	long releaseDate;
	
	private static final String LOG_ID = "Upgrade";
	
	public static void main(String[] args)
	{
		boolean critical = false;
		boolean important = false;
		boolean use_production_servers = true;

		// Exit codes: 1 for a wrong argument count, 2 for an unreadable password file, 3 for an
		// unknown tag, 4 for an unknown level, and -1 for a failure while saving.
		if (args.length != 4)
		{
			System.out.println("usage: Upgrade password_file TRAFIX|CC version critical|important|non-critical|test");
			System.exit(1);
		}
		if (!new File(args[0]).canRead())
		{
			System.out.println("Unable to read the mongo password file.");
			System.exit(2);
		}
		// The tag must exactly match one of the three strings tested here; matching is
		// case-sensitive.
		if (!"Agility".equals(args[1]) && !"TRAFIX".equals(args[1]) && !"CC".equals(args[1]))
		{
			System.out.println("The second argument (the tag) must be one of TRAFIX or CC.");
			System.exit(3);
		}
		// The levels map as follows: "critical" sets both flags, "important" sets only important,
		// "non-critical" sets neither, and "test" sets both flags and also selects the test server
		// below.
		if (("critical".equals(args[3]) || "non-critical".equals(args[3])) || "important".equals(args[3]) || "test".equals(args[3]))
		{
			if ("critical".equals(args[3]) || "test".equals(args[3]))
			{
				critical = true;
				important = true;
			}
			else if ("important".equals(args[3]))
			{
				important = true;
			}
		}
		else
		{
			System.out.println("The last argument must be critical or non-critical");
			System.exit(4);
		}
		
		if (args.length == 4)
		{
			// Only the "test" level switches away from the production servers.
			use_production_servers = !"test".equals(args[3]);
		}


		try
		{
			String db_name = "SolarNet";

			ArrayList<ServerAddress> server_addresses = new ArrayList<ServerAddress>();
			if (use_production_servers)
			{
				server_addresses.add(new ServerAddress("mongo-a.example"));
				server_addresses.add(new ServerAddress("mongo-b.example"));
			}
			else
			{
				System.out.println("Using local server for test.");
				// Setting seltanex.mongoTestHost ("host" or "host:port") names the test server.
				server_addresses.add(new ServerAddress(System.getProperty("seltanex.mongoTestHost", "localhost")));
			}

			MongoClientOptions.Builder builder = MongoClientOptions.builder();
			builder.connectionsPerHost(48);
			builder.threadsAllowedToBlockForConnectionMultiplier(256);
			MongoClientOptions options = builder.build();
			
			ArrayList<MongoCredential> credentials = new ArrayList<>();
			try
			{
				// If the password file can't be read here, the error is logged and the client is
				// built with an empty credential list.
				credentials.add(MongoCredential.createCredential("solarnet", "SolarNet", FileUtils.slurp(args[0]).toCharArray()));
			}
			catch (Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}

			MongoClient mongo = new MongoClient(server_addresses, credentials, options);

			// Read preference should be nearest.
			mongo.setReadPreference(
				ReadPreference.nearest());

			mongo.setWriteConcern(WriteConcern.MAJORITY);

			// Ensure connection to the database.
			while ( true )
			{
				// The loop repeats until this call returns without throwing, sleeping 5000 ms
				// between tries, so the tool waits indefinitely when the database can't be
				// reached.
				try
				{
					mongo.getDatabase(db_name);
					break;
				}
				catch (Exception | Error ex)
				{
					Log.error(LOG_ID, "error connection to mongo: ", ex);

					// Wait for a few seconds and try again
					Utilities.sleep(5000);
				}
			}


			// Set up morphia.
			final Morphia morphia = new Morphia();
			morphia.map(Upgrade.class);


			final Datastore morphiaDS = morphia.createDatastore(mongo, db_name);
			morphiaDS.ensureCaps();
			morphiaDS.ensureIndexes();

			Upgrade upgrade = new Upgrade();
			upgrade.version = args[2];
			upgrade.tag = args[1];
			upgrade.critical = critical;
			upgrade.important = important;
			// The release time is the moment the tool runs, in milliseconds since the epoch.
			upgrade.releaseDate = System.currentTimeMillis();
			
			morphiaDS.save(upgrade);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Unlike the validation exits, a failure here ends the process with status -1 after
			// the stack trace.
			System.exit(-1);
		}
	}

}
