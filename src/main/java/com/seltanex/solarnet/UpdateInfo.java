/*
 * Provides a command-line tool that sets the software version for one hardware revision in a
 * single shared "info" document. It validates the arguments and connects to the production
 * servers, or to the test server when the fourth argument is "test". It retries until the database
 * responds, then loads the document from the primary, creating a default one if none exists.
 * Finally it replaces the version slot for that revision and saves the document.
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
import org.mongodb.morphia.query.Query;

@Entity
public class UpdateInfo
{
	@Id
	String id = "info";
	
	/**
	 * Indexed by hardware revision from 1 to 3; slot 0 is unused and set to "" in the default
	 * table.
	 */
	public String[] traffix;
	
	private static final String LOG_ID = "UpdateInfo";
	
	public static void main(String[] args)
	{
		boolean use_production_servers = true;

		// Exit codes: 1 for a bad argument count, 2 for an unreadable password file, 3 for a
		// revision outside 1 to 3, and 4 for an empty version.
		if (args.length < 3 || args.length > 4)
		{
			System.out.println("usage: UpdateInfo password_file hardware_version version [test]");
			System.exit(1);
		}
		if (!new File(args[0]).canRead())
		{
			System.out.println("Unable to read the mongo password file.");
			System.exit(2);
		}
		int hardware_revision = Integer.parseInt(args[1]);
		if (hardware_revision < 1 || hardware_revision > 3)
		{
			System.out.println("Invalid hardware revision "+hardware_revision);
			System.exit(3);
		}
		final String version = args[2];
		if (version.isEmpty())
		{
			System.out.println("You must specify a valid software version.");
			System.exit(4);
		}

		
		if (args.length == 4)
		{
			// Any fourth argument other than exactly "test" keeps the production servers.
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
				System.out.println("Uploading information to test server");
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
			morphia.map(UpdateInfo.class);


			final Datastore morphiaDS = morphia.createDatastore(mongo, db_name);
			morphiaDS.ensureCaps();
			morphiaDS.ensureIndexes();

			Query<UpdateInfo> query = morphiaDS.createQuery(UpdateInfo.class).filter("_id = ", "info");
			// Reads from the primary so the update starts from the latest saved table.
			query.queryPrimaryOnly();

			UpdateInfo info = query.get();

			if (info == null)
			{
				System.out.println("WARNING: unable to find info object, creating new...");
				info = new UpdateInfo();
				info.traffix = new String[]{"", "TRAFIX-1.10.4", "TRAFIX-2.8.2", "TRAFIX-3.1.4"};
			}
						
			// For example, arguments "pw 2 TRAFIX-2.9.0" replace only traffix[2] and leave the
			// other slots as they were.
			info.traffix[hardware_revision] = version;
			
			morphiaDS.save(info);
		}
		catch (Exception ex)
		{
			// Any failure after validation is printed, and main then returns normally.
			ex.printStackTrace();
		}
	}

}
