package com.seltanex.commandcenter;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.librarian.LocalLibrarianProtocol;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.security.IgnoreExpirationTrustManager;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.RateLimitPool;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;
import java.util.prefs.Preferences;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
	/**
	 * Copied and shuffled on every connection attempt, then matched by prefix against the
	 * organization's preferred server.
	 */
	public static String SOLARNET_SERVERS[] =
	{
		"solarnet1.servers.example",
		"solarnet2.servers.example",
		"solarnet3.servers.example",
		"solarnet4.servers.example",
	};
	
	/**
	 * Passed to IgnoreExpirationTrustManager for the bundled trust store.
	 */
	public static String SOLARNET_FINGERPRINTS[] =
	{
		"A980306754CF1A5ED68D0355780365AE0603F6E2",
		"1164C27A88C6B6F91B4445BF5A8FF4628881360D"
	};

	public static boolean SMARTZONE = false;

	final Vector<InputComponents>				messageComponents;
	final String								controlCenterGraphicsDirectory;

	public static int connectionTimeout = 120;
	
	private final CmsUnitsData					unitsData;
	
	List<UnitData> openCmsUnits;

	public transient boolean initiallyLoggedInWithMasterOrganization = false;

	public final LocalDisplayFontManager localFontManager;

	private static boolean noAutomaticLogin = false;

	/** If set to true, asks user to enter password even if auto login is set. */
	private static boolean manualPassword = false;

	private static boolean use_login_flag_values = false;

	public static LocalDisplayFontManager displayFontManager;

	private int localBoardWidth = 48;

	private int localBoardHeight = 27;

	private String localModuleType = "V3/V4/V5";

	private String localSizeString = "3x8";

	final LibrarianProtocol localLibraries;

	private final DirectConnectionManager connectionManager;

	public static Preferences preferences;

	public WaitLock unitsLoadedLock = new WaitLock();

	private WaitLock initialRequestLock = new WaitLock();

	public volatile ServerCredential serverCredential;

	public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;

	public static volatile CarrierProtocol solarnetCarrierProtocol;

	public static volatile CarrierControlProtocol carrierControlProtocol;

	private static boolean rememberLoginCredentials;

	HashMap<String, PowerUnit> assets = new HashMap<String, PowerUnit>();

	private static String loginOrganizationOverride;

	private static String loginUsernameOverride;

	private static String loginPasswordOverride;

	protected static long checkingForUpdateStartTime;

	private static final Object checkingForUpdateLock;

	/**
	 * Host name to the protocol objects of the connection made to it.
	 */
	private final HashMap<String, ServerConnectionVariables> solarnetConnectionVariables = new HashMap<String, ServerConnectionVariables>();

	/**
	 * Limits how many passes over the server pool connectToSolarNet may make.
	 */
	private final RateLimitPool connectionPool = new RateLimitPool(16, 60000L, 16, 0L);

	private StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;

	/**
	 * Password may be null until the user is prompted.
	 */
	public static class ServerCredential
	{
		public String organization;
		public String username;
		public String password;
	}

	public volatile StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;

	public volatile SolarNetControlProtocol solarnetControlProtocol;

	public MsgUserAccount solarnetAccount;

	private String currentServer;

	public static String currentSolarNetOrganizationID;

	public static String currentSolarNetMasterOrganizationID;

	public static String currentSolarNetOrganizationName;
	
	private static boolean isOSX()
	{
		// Lowercasing with Locale.ENGLISH keeps the match independent of the default locale.
		String os = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
		Log.info("CC3000", "OS: "+os);
		return os.contains("mac") || os.contains("darwin");
	}
	
	private static void setupTrustStore()
	{
		Log.info("CC3000", "Setting up the trust store.");
		
		try
		{
			/* Set up the default SSL context... */
			
			// default system trust manager...
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);
			X509TrustManager defaultTM = null;
			for (TrustManager tm : tmf.getTrustManagers())
			{
			   if (tm instanceof X509TrustManager) 
			   {
			      defaultTM = (X509TrustManager)tm;
			      break;
			   }
			}
			// Custom trust manager built from the bundled public keys...
            InputStream myKeyStream = CommandCenter.class.getClassLoader().getResourceAsStream("solarnet_public_keys.jks");
			// The class path is tried first, then the working directory. A missing file makes
			// FileInputStream throw, which exits the process.
			if (myKeyStream == null)
			{
			    // not found as a class path resource, so look in the working directory
				myKeyStream = new FileInputStream("solarnet_public_keys.jks");
		    }			
            KeyStore myTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                // A null password loads the store without an integrity check.
                myTrustStore.load(myKeyStream, null);
            } finally {
                myKeyStream.close();
            }

            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(myTrustStore);
            X509TrustManager myTM = null;
            TrustManager[] trustManagers = tmf.getTrustManagers();
            for (int i = 0; i < trustManagers.length; i++)
            {
                if (trustManagers[i] instanceof X509TrustManager)
                {
                    // Each X509 manager built from the bundled store is wrapped with the
                    // fingerprint list. If several are found, the last one is the fallback used
                    // below.
                    myTM = new IgnoreExpirationTrustManager((X509TrustManager) trustManagers[i], SOLARNET_FINGERPRINTS);
                    trustManagers[i] = myTM;
                }
            }
            
            final X509TrustManager finalDefaultTrustManager = defaultTM;
            final X509TrustManager finalMyTrustManager = myTM;
            // first, check the system's default trust manager.  If it trusts the cert, great.  Otherwise, check the custom trust manager.
            X509TrustManager customTrustManager = new X509TrustManager()
            {
				@Override
				public X509Certificate[] getAcceptedIssuers()
				{
				    return finalDefaultTrustManager.getAcceptedIssuers();
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
					try
					{
						finalDefaultTrustManager.checkServerTrusted(chain, authType);
					}
					catch (CertificateException e)
					{
						finalMyTrustManager.checkServerTrusted(chain, authType);
					}
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
					finalDefaultTrustManager.checkClientTrusted(chain, authType);
				}
            };
            
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { customTrustManager }, null);
            
            // Replaces the JVM-wide default SSL context, so this must run before any connection
            // that relies on SSLContext.getDefault().
            SSLContext.setDefault(sslContext);
		}
		catch (Exception| Error ex) 
		{
			Log.error("CC3000", ex);
			// Any failure while building trust, including a missing key store, ends the process
			// with status -1.
			System.exit(-1);
		}
	}
	
	public CommandCenter() throws IOException
	{
		// Requires the static preferences to be set before construction.
		connectionTimeout = preferences.getInt("Connection Timeout", 120);
		
		messageComponents = new Vector<InputComponents>();
		
		openCmsUnits = new Vector<UnitData>();
		
		String controlCenterGraphics = "C:\\SolarTech\\ControlCenter2000\\Graphics\\";

		controlCenterGraphicsDirectory = controlCenterGraphics;
		
		connectionManager = new DirectConnectionManager("localhost", 0, null, false);

		Log.info("CC3000", "Checking for updates to Command Center.");
		
		synchronized(checkingForUpdateLock)
		{
			// A non-negative start time marks an update check in progress. The background thread
			// sets it to -1 when done or skipped.
			checkingForUpdateStartTime = System.currentTimeMillis();
		}
		
		// do this check in the background so that it doesn't
		// block the rest of the start-up process
		new Thread()
		{
			public void run()
			{
				// The presence of this file in the working directory turns off the update check.
				if(!new File("no_auto_upgrade").exists())
				{
					checkForApplicationUpdates(false);
					synchronized(checkingForUpdateLock)
					{
						checkingForUpdateStartTime = -1;
						checkingForUpdateLock.notifyAll();
					}
				}
				else
				{
					Log.info("CC3000", "Skipping upgrade check because file no_auto_upgrade exists.");
					synchronized(checkingForUpdateLock)
					{
						checkingForUpdateStartTime = -1;
					}
				}
			}
		}.start();

		localFontManager = new LocalDisplayFontManager( null, "allFonts.txt" );

		File fontDirFile = new File( "local_fonts" + File.separator + "fontList.txt" );

		if( fontDirFile.exists() )
		{
			// Static and replaced on every construction. It stays null when no font list exists.
			displayFontManager = new LocalDisplayFontManager("local_fonts");
		}
		else
		{
			displayFontManager = null;
		}
		
		Log.info("CC3000", "Reading Local Librarian board size.");

		// Retrieve existing local board dimensions if any
		try
		{
			String lines[] = readLines( "local_board.cfg" );
			// The file holds module type, size string, width and height, one per line. With fewer
			// lines the defaults stay. A bad number leaves module type and size already
			// overwritten while width and height keep earlier values, and adjustLocalDimensions is
			// skipped.
			if( lines.length >= 4 )
			{
				try
				{
					localModuleType = lines[0].trim();
					localSizeString = lines[1].trim();
					localBoardWidth = Integer.parseInt( lines[2].trim() );
					localBoardHeight = Integer.parseInt( lines[3].trim() );
					adjustLocalDimensions();
				}
				catch( NumberFormatException ex ) {}
				catch( ArrayIndexOutOfBoundsException ex ) {}
			}
		}
		catch( IOException ex ) // expected
		{
		}

		// Start the local library
		if( new File( "master.inf" ).exists() &&
			new File( "0,000,000,000.0.data" ).exists() &&
			new File( "imported_library_into_command_center.txt" ).exists() == false )
		{
			Log.info("CC3000", "===> file exists: " + new File("imported_library_into_command_center.txt").exists());

			if(preferences.getBoolean("Don't import cc3000 local library", false) == false)
			{
				localLibraries = new LocalLibrarianProtocol( "." );
				localLibraries.start();
			}
			else
			{
				localLibraries = null;
			}
		}
		else
		{
			localLibraries = null;
		}
		
		unitsData = new CmsUnitsData();
		
		serverCredential = new ServerCredential();
		
		serverCredential.organization = preferences.get("SolarNet Organization", "");
		serverCredential.username = preferences.get("SolarNet Username", "");
		
		boolean auto_connect = preferences.getBoolean("Remember SolarNet Login", false);
		
		Log.info("CC3000", "Remember SolarNet Login=%b", auto_connect);
		
		// The stored password and the command-line overrides apply only on this path.
		// Manual-password or no-automatic-login modes leave password null, which forces the
		// prompt.
		if( (auto_connect || use_login_flag_values) && manualPassword==false && noAutomaticLogin==false )
		{
			serverCredential.password = preferences.get("SolarNet Password", "");
			// An empty stored password still leads to the login prompt later.
			if("".equals(serverCredential.password)==false)
			{
				Log.info("CC3000", "Going with stored password.");
			}
			
			if(loginOrganizationOverride!=null)
			{
				serverCredential.organization = loginOrganizationOverride;
			}
			
			if(loginUsernameOverride!=null)
			{
				serverCredential.username = loginUsernameOverride;
			}
			
			if(loginPasswordOverride!=null)
			{
				serverCredential.password = loginPasswordOverride;
			}
		}
	}

	/**
	 * Snapshot of the protocol objects live for one server connection.
	 */
	private static final class ServerConnectionVariables
	{
		CarrierProtocol carrierProtocol;
		CarrierControlProtocol carrierControlProtocol;
		StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;
		StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;
		SolarNetControlProtocol solarnetControlProtocol;
		EmbededLibrarianProtocol solarnetLibrarianProtocol;
	}
	
	private void connectToSolarNet() throws IOException
	{		
		ConnectingToServerDialog dialog = new ConnectingToServerDialog();
		SwingUtilities.invokeLater(dialog::showStatus);

		boolean havent_connected_yet = true;
		String organization = serverCredential.organization;
		String username = serverCredential.username;
		String password = serverCredential.password;
		
		Random random = new Random();
		String hosts[] = new String[SOLARNET_SERVERS.length];
		for(String server : SOLARNET_SERVERS)
		{
			int i;
			while(hosts[i=random.nextInt(hosts.length)] != null);
			hosts[i] = server;
		}

		// Built once per call and reused by every host attempt in it.
		solarnetCarrierProtocol		= new CarrierProtocol(this);
		carrierControlProtocol		= new CarrierControlProtocol(solarnetCarrierProtocol, false);

		carrierControlProtocol.addListener(new MyCarrierControlPacketHandler());

		statelessUnitMultiplexer		= new StatelessUnitMultiplexerProtocol();
		mainSolarnetConnection		= new StatelessUnitMultiplexedSecureProtocol("");
		solarnetControlProtocol		= new SolarNetControlProtocol(mainSolarnetConnection, 4);

		solarnetControlProtocol.addListener(new MySolarnetControlPacketHandler());

		mainSolarnetConnection.setSolarNetControlProtocol(solarnetControlProtocol);
		solarnetLibrarianProtocol		= new EmbededLibrarianProtocol(mainSolarnetConnection, 5);
		mainSolarnetConnection.setSolarNetLibrarianProtocol(solarnetLibrarianProtocol);

		boolean havent_rearranged_the_servers = true;
		int try_count = 0;

		boolean rememberLogin = false;
		
		connecting:
		while(havent_connected_yet && connectionPool.consumeAttempt())
		{
			HashSet<String> connection_errors = new HashSet<String>();
			for(String host : hosts)
			{
				try
				{
					try_count++;

					System.out.println("=================================================================\n"
							+ "Connection attempt:");

					// A prompt appears whenever any credential is empty. The dialog runs on the
					// event thread while this thread blocks on the lock, so this method must not
					// run on the event thread. Cancelling exits with status 0.
					if("".equals(organization) || "".equals(username) || password == null || "".equals(password))
					{
						WaitLock lock = new WaitLock();
						String current_organization = organization;
						String current_username = username;
						SolarNetLoginDialog d = new SolarNetLoginDialog(false);
						SwingUtilities.invokeLater(() -> {d.createGui(null);
							d.getLogin(current_organization, current_username);

							if(d.canceled) System.exit(0);
							lock.finish();
						});
						lock.waitUntilFinished();
						
						organization = d.getOrganization();
						username = d.getUsername();
						password = d.getPassword();
						rememberLogin = d.getRememberLogin();

						// Organization and username are saved only when remembering is enabled and
						// either automatic login is still allowed or the user ticked remember.
						if(rememberLoginCredentials && (noAutomaticLogin == false || rememberLogin==true))
						{
							preferences.put("SolarNet Organization", organization);
							preferences.put("SolarNet Username", username);
						}
					}

					// on the first attempt, move the organization's preferred server to the front of the pool
					if(havent_rearranged_the_servers) {
						havent_rearranged_the_servers = false;

						// Runs only on the first pass. Whenever hosts[0] does not start with the
						// preferred name, the outer loop restarts, even if no host matched and
						// nothing was swapped. The refunded try keeps the restart from counting
						// against the pool.
						String preferred_server = queryOrganizationServer(organization, hosts);
						if(hosts[0].startsWith(preferred_server) == false) {
							Log.info("CC3000", "rearranging servers. (preferred server = %s, current server pool = %s)", preferred_server, Arrays.toString(hosts));

							// make the preferred server the first one on the list
							for(int i = 0; i < hosts.length; i++) {
								if(hosts[i].startsWith(preferred_server)) {
									// swap 'i' with 0
									String tmp = hosts[0];
									hosts[0] = hosts[i];
									hosts[i] = tmp;
									break;
								}
							}

							Log.info("CC3000", "new server pool: %s", Arrays.toString(hosts));

							// don't count this attempt against the rate limit pool.
							connectionPool.addTries(1.0);

							// we must break and start over.
							continue connecting;
						}
					}

					System.out.println("username: " + username);

					Log.info("CC3000", "attempting connection to " + host);

					dialog.setLabel(String.format("Contacting Servers (attempt %d)", try_count));
					dialog.setProgress(0);

					DirectConnectionManager cm = new DirectConnectionManager(host, 5, null, false);
					cm.connect(null);
					ConnectionManagerConnection c = cm.getConnection(2006);

					dialog.setProgress(1);
					
					MsgLoginResponse loginResponse = solarnetCarrierProtocol.authenticate(
							organization, username, password, "1.1.38", SMARTZONE, c.getInputStream(), c.getOutputStream() );

					// A rejected login disables automatic login and blanks the password, so the
					// restarted pass goes back to the prompt. The restart uses up another
					// rate-limit attempt.
					if( !loginResponse.success )
					{
						noAutomaticLogin = true;
						password = "";
						rememberLogin = false;
						alert(TR.get("Unable to log in:") + " " + loginResponse.explanation);
						continue connecting;
					}

					solarnetAccount = loginResponse.account;

					if("SolarTech".equals(organization))
					{
						App.hasThePower = true;
					}

					// Order matters: the carrier connects and starts before the control channel is
					// attached and started. The multiplexer is registered on it, and the secure
					// protocol version is set before the main connection is registered and
					// connected.
					solarnetCarrierProtocol.connect(c, true);
					solarnetCarrierProtocol.start();
					solarnetCarrierProtocol.setControlChannel(carrierControlProtocol);
					carrierControlProtocol.start();
					if(carrierControlProtocol.registerChannel(statelessUnitMultiplexer)) 
					{
						Log.info("CC3000", "Registered the Stateless Unit Multiplexer protocol.");
					}
					else
					{
						Log.error("CC3000", "Unable to register ");
					}

					Log.info("CC3000", "Registering the stateless unit mulitplexed secure protocol");

					statelessUnitMultiplexer.setSecureProtocolVersion(loginResponse.protocolVersion);
					statelessUnitMultiplexer.registerUnit(mainSolarnetConnection);
					mainSolarnetConnection.connect();

					ServerConnectionVariables scv = new ServerConnectionVariables();
					scv.carrierProtocol = solarnetCarrierProtocol;
					scv.carrierControlProtocol = carrierControlProtocol;
					scv.statelessUnitMultiplexer = statelessUnitMultiplexer;
					scv.mainSolarnetConnection = mainSolarnetConnection;
					scv.solarnetControlProtocol = solarnetControlProtocol;
					scv.solarnetLibrarianProtocol = solarnetLibrarianProtocol;
					// Keeps the protocol stack of each host that connected, keyed by host name.
					solarnetConnectionVariables.put(host, scv);

					// we had a successful connection. let's remember these values.
					serverCredential.organization = organization;
					serverCredential.username = username;
					serverCredential.password = password;
					currentSolarNetOrganizationID = loginResponse.organizationID;
					currentSolarNetMasterOrganizationID = loginResponse.masterOrganizationID;
					currentSolarNetOrganizationName = organization;
					// Counts as a master-organization login when no master ID is given or it
					// equals the organization ID.
					initiallyLoggedInWithMasterOrganization = (loginResponse.masterOrganizationID == null) ||
							""	.equals(loginResponse.masterOrganizationID) ||
							loginResponse.organizationID.equals(loginResponse.masterOrganizationID);
					Log.setRemoteLog(carrierControlProtocol);
					

					if(rememberLoginCredentials && rememberLogin)
					{
						Log.info("CC3000", "Storing password for auto-login.");
						preferences.putBoolean("Remember SolarNet Login", true);
						preferences.put("SolarNet Password", password);
						preferences.flush();
					}
					else
					{
						Log.info("CC3000", "Not storing password for auto-login (rememberLoginCredentials==%b, rememberLogin==%b)",
								rememberLoginCredentials, rememberLogin);
					}

					havent_connected_yet = false;
					
					currentServer = host;
					
					// A fresh lock is made before the requests so that their reply finishes this
					// lock rather than an old, already finished one. The wait is bounded.
					initialRequestLock = new WaitLock();
					
					Log.info("CC3000", "Making initial request");
					makeInitialRequests();
					
					initialRequestLock.waitUntilFinished(15 * 1000);
					
					Log.info("CC3000", "Initial request received");
					
					SwingUtilities.invokeLater(this::createGUIComponentsIfNecessary);
					// Leaves only the host loop. The outer loop then stops because
					// havent_connected_yet is now false.
					break;
				}
				catch(IOException ex)
				{
					connection_errors.add(ex.getClass().getCanonicalName());
					Log.info("CC3000", "IO exception connecting to server, trying again (%s)", ex.getMessage());
				}
				catch(Exception ex)
				{
					connection_errors.add(ex.getClass().getCanonicalName());
					Log.error("CC3000", ex);
				}
			}
			// The HashSet lists each exception class once, whichever hosts raised it. Rejected
			// logins skip this summary because they restart the outer loop.
			if(havent_connected_yet)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("<html>");
				sb.append(TR.get("Unable to connect to any servers in the server pool. The follow error types were encountered:"));
				sb.append("<ul>");
				for(String err : connection_errors)
				{
					sb.append("<li>");
					sb.append(err);
					sb.append("</li>");
				}
				sb.append("</ul></html>");
				alert(sb.toString());
				Utilities.sleep(1000);
			}
		}
		if(havent_connected_yet)
		{
			Log.error("CC3000", "Unable to connect. Giving up");
			alert("Unable to connect to SolarNet server pool. Please try again later, and if the problem persists, contact SolarTech customer support.");
			System.exit(0);
		}

		dialog.setProgress(2);

		// Replaced before adaptToNewAccount is queued, so the finish signal for this account lands
		// on the lock being waited on.
		unitsLoadedLock = new WaitLock();
		
		Log.info("CC3000", "Fetching unit info.");

		SwingUtilities.invokeLater(this::adaptToNewAccount);

		unitsLoadedLock.waitUntilFinished(15 * 1000);

		Log.info("CC3000", "All units are loaded.");

		// Wait up to a second until we have more than half the unit positions
		long start_time = System.currentTimeMillis();
		int target_count = 0;
		for(PowerUnit entry : assets.values()) {
			if(entry.isActive()) {
				target_count++;
			}
		}
		// Integer halving: 5 active units give 2, so 3 positioned units end the wait. With 0 or 1
		// active units the count can never exceed the target, and the loop spins for the full
		// second.
		target_count /= 2;

		Log.info("CC3000", "Waiting for unit positions.");
		
		// Busy-polls without sleeping until one second has passed or enough positions are known.
		while(start_time + 1000 > System.currentTimeMillis()) {
			int count = 0;
			for(PowerUnit entry : assets.values()) {
				if(entry.isActive() && entry.position != null) {
					count++;
				}
			}

			if(count > target_count) {
				break;
			}
		}
		
		Log.info("CC3000", "Have all the unit positions.");

		dialog.setProgress(3);
	}


}
